/*
 * Fetches the user's clinic list from the server on a background thread that the constructor
 * starts, so creating the object is enough to run the sync. Each clinic in the response is saved
 * through ClinicDao as a PrescriptionSettings record, then every clinic stored for the user whose
 * id the server no longer lists is deleted. Whatever the outcome, an ACTION_SYNC broadcast
 * follows, and the callback receives the user id on the UI thread when the context is an Activity.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets the list of clinics the user has access to from the server, stores them locally
 * and removes stored clinics that are no longer in the list.
 */
class ClinicSyncTask {
    private final Context context;
    private final FormCallback callback;
    private final int userId;

    ClinicSyncTask(Context context, int userId, FormCallback callback) {
        this.context = context;
        this.userId = userId;
        this.callback = callback;
        // Work starts immediately, so the fields above must already be set; fetchClinics reads
        // them on the new thread.
        new Thread(this::fetchClinics).start();
    }

    private void fetchClinics() {
        if (context == null) {
            return;
        }
        String uri = WelleLorApplication.baseUrl + context.getString(R.string.url_user_clinic_list);
        JSONObject responseJSON = HttpRequest.getJson(context, uri);
        ClinicDao clinicDao = null;
        try {
            // The success flag only sets the status text written to the log; processing continues
            // either way, and a null response or a missing key throws into the catch below, which
            // skips both saving and deleting.
            boolean success = responseJSON.getJSONObject(context.getString(R.string.response)).getString(context.getString(R.string.result)).equals(context.getString(R.string.success));

            String statusText = success ? "success" : "failure";
            String logMessage = "GetClinicData got result from server.";
            AppLogger.logRequestWithFlag(context, logMessage, responseJSON.toString(), uri, AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER, AppLogger.Severity.information, statusText, false);

            clinicDao = new ClinicDao(context);
            JSONArray responseData = responseJSON.getJSONObject(context.getString(R.string.object)).getJSONArray(context.getString(R.string.clinics));

            // Server ids are collected before saving so the cleanup step can tell which stored
            // clinics the server still lists.
            Set<Integer> idsFromServer = new HashSet<>();
            for(int i = 0; i<responseData.length(); i++){
                JSONObject clinicJson = responseData.getJSONObject(i);
                idsFromServer.add(clinicJson.getInt(context.getString(R.string.id)));
            }
            for(int  index = 0; index<responseData.length(); index++){
                JSONObject clinicJson = responseData.getJSONObject(index);
                // Clinic fields are stored in PrescriptionSettings: given name holds the name, family
                // name the logo, email-verified the joined flag, phone the joined date and email
                // the last login.
                PrescriptionSettings clinic = new PrescriptionSettings();
                clinic.setPatientId(userId);
                clinic.setClinicId(clinicJson.getInt(context.getString(R.string.id)));
                clinic.setGivenName(clinicJson.getString(context.getString(R.string.name))); //clinic name
                clinic.setFamilyName(clinicJson.optString(context.getString(R.string.logo), ""));
                clinic.setEmailVerified(clinicJson.getBoolean(context.getString(R.string.is_joined)));
                clinic.setPhone(clinicJson.optString(context.getString(R.string.joined_date)));
                clinic.setEmail(clinicJson.optString(context.getString(R.string.last_login), ""));

                // A logo thumbnail is fetched only when a logo value is present and the context is
                // a FragmentActivity; otherwise the clinic is saved without one.
                if(!clinic.getFamilyName().isEmpty() && context instanceof FragmentActivity) {
                    clinicDao.fetchLogoThumbnail((FragmentActivity) context, clinic);
                }
                clinicDao.saveClinic(clinic, userId);
            }
            ArrayList<PrescriptionSettings> clinicList = clinicDao.getClinicsForUser(userId);

            Set<Integer> idsFromDb = new HashSet<>();
            for(int index = 0; index<clinicList.size(); index++){
                PrescriptionSettings clinic = clinicList.get(index);
                idsFromDb.add(clinic.getClinicId());
            }

            // Set difference: for example stored {3, 5, 8} minus server {3, 8} leaves {5}, which
            // is deleted. An empty clinics array from the server deletes every stored clinic for
            // the user.
            idsFromDb.removeAll(idsFromServer);
            for(Integer oldClinicId: idsFromDb){
                clinicDao.deleteClinic(oldClinicId);
            }
        }
        catch (Exception e){
            AppLogger.logWarning(context, e, getClass(), "Exception: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
        }
        finally {
            // Closed after a parse failure as well; clinicDao is still null if the failure happens
            // before it is created.
            if (clinicDao != null) {
                clinicDao.close();
            }
        }
        // Runs after both success and failure, so listeners are told a sync finished either way.
        broadcastSync();
    }

    private void notifyCallback() {
        callback.onProgress(userId);
    }

    private void broadcastSync() {
        if (context == null) {
            return;
        }
        Intent intent = new Intent("com.wellelor.ACTION_SYNC");
        context.sendBroadcast(intent);

        // The callback runs only for an Activity context, on its UI thread; with any other context
        // only the broadcast is sent.
        if(context instanceof Activity && callback != null) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(this::notifyCallback);
        }
    }
}
