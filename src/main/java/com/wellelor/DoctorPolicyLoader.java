/*
 * Fetches a doctor's policy over HTTP and carries over the clinic object from the doctor's
 * currently stored policy. It then upserts the doctor into the local database and reports success
 * or failure to a callback on the UI thread. Construction starts everything at once: it shows the
 * progress bar and queues loadPolicy through ThemeHelper.runInBackground. Every path through
 * loadPolicy ends in exactly one finishOnUiThread call, and that call hides the progress bar
 * before invoking the callback.
 */
package com.wellelor;

import android.app.Activity;
import android.view.View;

import com.drmolescope.R;

import org.json.JSONObject;

public class DoctorPolicyLoader {
    public interface LoadCallback {
        void onResult(boolean success);
    }

    private final Activity activity;
    private final LoadCallback callback;
    private final View progressBar;

    public DoctorPolicyLoader(Activity activity, Doctor doctor, LoadCallback callback) {
        this.activity = activity;
        this.callback = callback;
        progressBar = activity.findViewById(R.id.progressBar);
        HttpRequest.setProgressVisible(progressBar, true);
        ThemeHelper.runInBackground(activity, () -> onDoctorLoaded(doctor));
    }

    private void loadPolicy(Doctor from) {
        if(from == null) {
            AppLogger.logResult(activity, "Missing doctor", AppLogger.ActionType.read, SyncedRecord.EntityType.DOCTOR, -1, "", "", AppLogger.Severity.error);
            finishOnUiThread(false);
            return;
        }
        // Without a doctor id the policy is loaded for the referral clinic
        boolean isReferralClinic = from.getId() == 0;
        // The selected clinic id is passed to upsertDoctor for both doctors and referral clinics.
        int referralClinicId = from.getSelectedClinicId();
        String doctorPolicyUrl = isReferralClinic
                ? WelleLorApplication.baseUrl + activity.getString(R.string.url_referral_clinic_policy, from.getSelectedClinicId())
                : WelleLorApplication.baseUrl + activity.getString(R.string.url_doctor_policy, from.getAccountUserId());

        JSONObject clinic = null;
        try {
            // The clinic entry is taken from the stored policy so it survives the replacement
            // below; unparseable stored policy is logged and leaves clinic null.
            JSONObject oldPolicyData = from.getPolicy() != null ? new JSONObject(from.getPolicy()) : new JSONObject();
            clinic = oldPolicyData.optJSONObject(activity.getString(R.string.clinic));
        }
        catch (Exception e) {
            AppLogger.logException(activity, e,  getClass(), "Exception: "+e.getMessage(), "", AppLogger.ActionType.connect, from.getPolicy(), doctorPolicyUrl);
        }
        JSONObject response = HttpRequest.getJsonWithSuccessReport(activity, doctorPolicyUrl);
        // A null response reports failure without touching the database.
        if(response == null) {
            finishOnUiThread(false);
            return;
        }

        boolean success = false;
        try {
            JSONObject policyData = response.optJSONObject(activity.getString(R.string.policy_data));
            // Without policy_data in the response, the old policy is kept, yet the doctor is still
            // upserted and success is reported.
            if(policyData != null) {
                // Reinserting the saved clinic object overwrites any clinic entry that came in the
                // fetched policy.
                if(clinic != null) { policyData.put(activity.getString(R.string.clinic), clinic); }
                from.setPolicy(policyData.toString());
            }
            DoctorDatabase accountStore = new DoctorDatabase(activity);
            accountStore.upsertDoctor(from, referralClinicId);
            success = true;
        }
        catch (Exception e) {
            AppLogger.logException(activity, e,  getClass(), "Exception: "+e.getMessage(), "", AppLogger.ActionType.connect, response.toString(), doctorPolicyUrl);
        }
        finishOnUiThread(success);
    }

    private void onDoctorLoaded(Doctor doctor) {
        loadPolicy(doctor);
    }

    private void notifyCallback(boolean result) {
        HttpRequest.setProgressVisible(progressBar, false);
        callback.onResult(result);
    }

    private void finishOnUiThread(boolean result) {
        // Without an activity or a callback nothing is posted, so the progress bar stays as it is.
        if(activity != null && callback != null) {
            activity.runOnUiThread(() -> notifyCallback(result));
        }
    }

}
