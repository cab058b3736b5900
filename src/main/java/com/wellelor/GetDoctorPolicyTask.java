package com.wellelor;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.drmolescope.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** AsyncTask to download doctor's policy for a patient to which the doctor is assigned. */
class GetDoctorPolicyTask extends AsyncTask<Void, Void, Boolean> {
    private Activity context;
    private ProgressBar progressBar;
    private int doctor_ssid, doctorAccountId;

    /** Constructor of GetDoctorPolicyTask.
     *  @param context App's current context to perform an HTTP request task and callback at onPostExecute
     *  @param progressBar View to show its loading status while updating content
     *  @param doctor_ssid SSID of the doctor to fetch from webserver
     *  @param doctorAccountId Account ID of the doctor the policy is being fetched from
     */
    GetDoctorPolicyTask(Activity context, ProgressBar progressBar, int doctor_ssid, int doctorAccountId) {
        this.context = context;
        this.progressBar = progressBar;
        this.doctor_ssid = doctor_ssid;
        this.doctorAccountId = doctorAccountId;
    }

    @Override
    protected void onPreExecute() {
        HttpRequest.showProgress(progressBar, true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        DoctorDatabaseHandler doctorDB = new DoctorDatabaseHandler(context);
        // Loaded once, and every policy entry below is applied to this same object.
        Doctor doctor = doctorDB.getDoctor(doctor_ssid, doctorAccountId);

        // Build the url with the doctor's ssid
        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_doctor_policy);
        String lastModified = DateUtil.getDate(1);

        // The ssids parameter is raw JSON text holding one entry, with this doctor's ssid and
        // last_modified value.
        url += "?user_id=" + PageChangeClickListener.Current.getUserId(context)
                + "&ssids=[{\"last_modified\":\"" + lastModified + "\",\"ssid\":" + doctor_ssid + "}]";

        // Get the doctor's policies using the server's API
        JSONObject jsonObject = HttpRequest.get(context, url);

        boolean result = false;
        if (jsonObject != null) {
            JSONObject object;
            try {
                object = jsonObject.getJSONObject(context.getString(R.string.object));
                JSONObject response = jsonObject.getJSONObject(context.getString(R.string.response));
                result = response.getString(context.getString(R.string.result)).equals(context.getString(R.string.success));
            } catch (JSONException e) {
                // A missing object or response key returns false before any database write.
                return result;
            }

            if (result) {
                try {
                    JSONArray array = object.getJSONArray(context.getString(R.string.policies));

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        // setDoctorClinic runs on every entry. Only entries after which the
                        // account id matches doctorAccountId are saved, and each save overwrites
                        // the policy, so the last matching entry wins.
                        SubmissionPolicy.setDoctorClinic(context, doctor, obj);
                        if (doctor.getAccount_id() == doctorAccountId) {
                            doctor.setPolicy(obj.toString());
                            doctorDB.addDoctor(doctor, doctor.getAccount_id());
                        }
                    }

                } catch (JSONException ignored) {}
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        HttpRequest.showProgress(progressBar, false);
        // Only DiagnosisActivity receives the result.
        if (context instanceof DiagnosisActivity) {
            ((DiagnosisActivity) context).setReferralDoctorPolicy(result);
        }
    }
}
