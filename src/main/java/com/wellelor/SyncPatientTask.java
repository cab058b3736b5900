/*
 * Fetches one or more patients by ssid from the server, writes them into the local patient
 * database, then acts on the calling screen. Each constructor records the context and the ssid
 * list, plus whatever that screen needs: a progress view, an intent, a source tag, or the
 * openOnSuccess or refreshOnSuccess flag. doInBackground returns true without a request when a
 * patient asks for their own record and false for any other patient request. For other roles it
 * returns whether at least one patient was saved. onPostExecute chooses its action by the
 * context's type, may chain a WoundListTask and a SerialImagingTask, and closes the database on
 * several paths.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class SyncPatientTask extends AsyncTask<Void, Void, Boolean> {
    private List<Integer> ssids;
    private Context context;
    private PatientDatabaseHandler database;
    private View progressView;
    /**
     * Only the constructor that takes an Activity and a boolean can set this to true.
     * onPostExecute then opens the patient on a PushNotificationActivity whatever the result.
     */
    boolean openOnSuccess;
    /**
     * Set only by the first constructor; on other paths the WoundListTask started on success
     * receives null.
     */
    private Intent intent;
    private String sourceTag;
    private boolean refreshOnSuccess;

    public SyncPatientTask(Activity activity, Intent intent, int ssid, View progressView,
                           PatientDatabaseHandler tempDatabase) {
        context = activity;
        this.intent = intent;
        this.ssids = new ArrayList<>();
        ssids.add(ssid);
        this.database = tempDatabase;
        this.progressView = progressView;
        this.openOnSuccess = false;
    }

    /**
     * Used by the push sync service. No progress view is set, and doInBackground broadcasts a
     * hide-spinner intent when the context is this service.
     */
    public SyncPatientTask(SyncPushService syncPushService, int ssid,
                           PatientDatabaseHandler tempDatabase) {
        context = syncPushService;
        this.ssids = new ArrayList<>();
        ssids.add(ssid);
        this.database = tempDatabase;
        this.openOnSuccess = false;
    }


    public SyncPatientTask(PushNotificationActivity activity, int ssid, PatientDatabaseHandler tempDatabase,
                           View progressView, String sourceTag) {
        context = activity;
        this.ssids = new ArrayList<>();
        ssids.add(ssid);
        this.database = tempDatabase;
        this.progressView = progressView;
        this.openOnSuccess = false;
        this.sourceTag = sourceTag;
    }

    /**
     * refreshOnSuccess matters only when the context is a PatientListActivity.
     */
    SyncPatientTask(Context context, PatientDatabaseHandler tempDatabase, int ssid, boolean refreshOnSuccess) {
        this.context = context;
        this.database = tempDatabase;
        this.ssids = new ArrayList<>();
        ssids.add(ssid);
        this.refreshOnSuccess = refreshOnSuccess;
    }

    public SyncPatientTask(Activity activity, int ssid, PatientDatabaseHandler tempDatabase, boolean openOnSuccess) {
        context = activity;
        this.ssids = new ArrayList<>();
        ssids.add(ssid);
        this.database = tempDatabase;
        this.openOnSuccess = openOnSuccess;
    }

    /**
     * Stores the given list as is, and it may hold several ssids. onPostExecute looks up only the
     * first one, and starts the imaging follow-up only for a single ssid.
     */
    public SyncPatientTask(Context activity, List<Integer> ssids, PatientDatabaseHandler tempDatabase) {
        context = activity;
        this.ssids = ssids;
        this.database = tempDatabase;
        this.openOnSuccess = false;
    }

    @Override
    protected void onPreExecute() {
        HttpRequest.setProgressVisible(progressView, true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A patient syncing exactly their own id needs no fetch and reports success straight away.
        if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT &&
                ssids.size() == 1 && SessionState.getUserId(context) == ssids.get(0)) {
            return true;
        }

        if (LoginActivity.getUserRole() != UserProfile.UserRole.PATIENT) {
            String getPatientUrl = WelleLorApplication.baseUrl + context.getString(R.string.url_patient);
            // The query carries user_id from the session and account_id of the selected clinic,
            // with ssids appended below.
            getPatientUrl = getPatientUrl + "?user_id=" + SessionState.getUserId(context);
            if (LoginActivity.getUserRole() != UserProfile.UserRole.PATIENT) {
                int selectedClinic = ClinicSelectionDialog.getSelectedClinicId(context, SessionState.getUserId(context));
                String accountUrlSegment = "&account_id=" + (selectedClinic);
                getPatientUrl = getPatientUrl + accountUrlSegment;
            }
            JSONArray ssidArray = new JSONArray();

            for (Integer ssid : ssids) {
                int localSsid = ssid;
                try {
                    // Non-positive ssids are skipped: [12, 0, 7] gives entries for 12 and 7 only,
                    // and a list where every ssid is skipped still sends an empty array. Each
                    // entry sets last_modified to DateFormatter.isoTimestamp(1).
                    if (localSsid > 0) {
                        JSONObject ssidJson = new JSONObject();
                        ssidJson.accumulate(context.getString(R.string.ssid), localSsid);
                        ssidJson.accumulate(context.getString(R.string.last_modified), DateFormatter.isoTimestamp(1));
                        ssidArray.put(ssidJson);
                    }
                } catch (Exception e) {
                    AppLogger.logWarning(context, e, getClass(), "Exception: " + e.getMessage(), -1,
                            "", AppLogger.ActionType.update,
                            SyncedRecord.EntityType.PATIENT);
                }
            }

            // The array is appended as its JSON text.
            String arrayUrl = getPatientUrl + "&ssids=" + ssidArray;
            JSONObject response = HttpRequest.getJson(context, arrayUrl);
            boolean patientsSynced = false;
            if (response != null) {
                try {
                    JSONArray patientArray = response.getJSONArray(context.getString(R.string.object));
                    GroupSyncTask userTask = new GroupSyncTask(context);
                    for (int i = 0; i < patientArray.length(); i++) {
                        Patient patient = new Patient();
                        JSONObject responseObject = patientArray.getJSONObject(i);
                        // An entry flagged as deleted is used only for its ssid, which removes the
                        // local copy.
                        boolean isDeleted = responseObject.has(context.getString(R.string.is_deleted)) &&
                                responseObject.getBoolean(context.getString(R.string.is_deleted));
                        if (isDeleted) {
                            int ssid = responseObject.optInt(context.getString(R.string.ssid));
                            patient.setSsid(ssid);
                            database.removePatient(patient);
                        } else {
                            userTask.populateUserFields(patient, responseObject);
                            userTask.populatePatient(patient, responseObject);
                            // Records the time of this check on each stored patient, using
                            // DateFormatter.isoTimestamp(0).
                            patient.setLastCheckedDate(DateFormatter.isoTimestamp(0));
                            boolean hasPhotoUrl = (patient.getProfilePictureUrl() != null) && (patient.getProfilePictureUrl().length() > 0);
                            if (hasPhotoUrl) {
                                // Saves the profile picture alongside the patient, only when a URL
                                // is present.
                                StringUtils.saveProfileImageAsync(context, database, patient, false);
                            }
                            database.addPatient(patient);
                            if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
                                SessionState.setPatient(context, patient);
                            }
                            // Only saved patients set the flag, so a response holding only
                            // deletions returns false. If parsing fails midway, the patients
                            // already added stay, and the flag reflects them.
                            patientsSynced = true;
                        }
                    }

                } catch (Exception e) {
                    AppLogger.logWarning(context, e, getClass(), "Exception: " + e.getMessage(), -1,
                            "", AppLogger.ActionType.update,
                            SyncedRecord.EntityType.PATIENT);
                }

            }
            // Tells listeners to hide the sync spinner when a service-driven fetch ends, whether
            // or not it succeeded.
            if (context instanceof SyncPushService) {
                Intent showSpinnerIntent = new Intent("com.wellelor.SHOW_SPINNER");
                showSpinnerIntent.putExtra("com.wellelor.SHOULD_SHOW_SPINNER", false);
                context.sendBroadcast(showSpinnerIntent);
            }
            return patientsSynced;
        } else {
            return false;
        }
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        HttpRequest.setProgressVisible(progressView, false);

        if (context instanceof PushNotificationActivity && openOnSuccess) {
            // Runs without checking success and uses whatever getPatientBySsid returns for the
            // first ssid.
            Patient patient = database.getPatientBySsid(ssids.get(0));
            ((PushNotificationActivity) context).showFragment(patient);
            database.close();
        } else if (context instanceof PushNotificationActivity || context instanceof HomePageActivity) {
            if (success) {
                try {
                    Patient patient = database.getPatientBySsid(ssids.get(0));
                    //now that the patient is fetched, do the WoundListTask
                    WoundListTask woundListTask = new WoundListTask((Activity) context, intent, progressView, database, patient);
                    HttpRequest.executeTask(context, woundListTask);

                    // The imaging follow-up needs a single ssid and a source tag, and only the
                    // PushNotificationActivity constructor supplies a tag.
                    if (ssids.size() == 1 && sourceTag != null && context instanceof PushNotificationActivity) {
                        PushNotificationActivity.SerialImagingTask patientFetchTask = ((PushNotificationActivity) context).new SerialImagingTask(context,
                                progressView, sourceTag, ssids.get(0), database);
                        HttpRequest.executeTask(context, patientFetchTask);
                    }

                } catch (Exception e) {
                    AppLogger.logWarning(context, e, getClass(), "caught exception at onPostExecute of GetPatientTask.", ssids.get(0),
                            "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
                }
            } else {
                // On failure a home screen closes the database and shows a toast, while a push
                // screen is finished instead.
                if (context instanceof HomePageActivity && database != null) {
                    database.close();
                }

                if (context instanceof PushNotificationActivity) {
                    ((PushNotificationActivity) context).finish();
                } else {
                    Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (context instanceof PatientListActivity && refreshOnSuccess) {
            // Only a list screen built with refreshOnSuccess asks for a refresh broadcast, and it
            // closes the database either way. Other contexts, such as the service, do nothing
            // here.
            if (success) {
                context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
            }
            database.close();
        }
    }

}
