/*
 * Runs, on the JobIntentService work queue, the sync that matches a push type carried in an intent
 * and its optional JSON payload. submitWork enqueues an intent under one fixed job id.
 * onHandleWork reads the type and the patient and clinic ids from the extras and lets the payload
 * override them. It stores the type in a static field for isCurrentPushType, picks one sync task
 * by type and user role, broadcasts the sync action and then clears the field.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;

import com.drmolescope.R;

import org.json.JSONObject;

/**
 * Handles push notifications in the background by running the sync that matches the push type.
 */
public class SyncPushService extends JobIntentService {

    /**
     * Static so other components can ask, through isCurrentPushType, which type the worker is
     * handling; it is set before dispatch and set to an empty string when onHandleWork ends, also
     * after a caught exception.
     */
    private static String currentPushType;

    /** Enqueues the given work for this service. */
    public static void submitWork(Context context, Intent work) {
        // JobIntentService expects every enqueue for one service class to use the same job id, so
        // this number must not vary between calls.
        JobIntentService.enqueueWork(context, SyncPushService.class, 917842971, work);
    }

    /** Returns whether the given push type is the one currently being handled. */
    public static boolean isCurrentPushType(String pushType) {
        // The null check keeps this false before any work has been handled.
        return currentPushType != null && currentPushType.equals(pushType);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String pushType = intent.getStringExtra(getString(R.string.pull_entity));
        // -1 marks an absent id; the mole, image and update-patient branches only use patientId
        // when it is above 0.
        int patientId = intent.getIntExtra(getString(R.string.patient_ssid), -1);
        int clinicId = intent.getIntExtra(getString(R.string.account_id), -1);
        // Stays empty unless the payload carries an empty type; only the clinic branch reads it.
        String clinicGroupMethod = "";
        // Only the payload can set this; -1 means no cover was given.
        int coverId = -1;

        // Override the values from the intent with those of the JSON payload, if present.
        try {
            String pushDataJson = intent.getExtras().getString(getString(R.string.push_data));
            JSONObject jsonPayload = new JSONObject(pushDataJson);
            // The intent's type is the fallback, so it survives when the payload has no type key.
            pushType = jsonPayload.optString(getString(R.string.pull_entity), pushType);
            // An empty type in the payload is treated as a clinic push, and the payload's action
            // string then decides between adding and deleting a clinic.
            if (pushType.equals("")) {
                pushType = getString(R.string.clinic);
                clinicGroupMethod = jsonPayload.optString(getString(R.string.action));
            }
            patientId = jsonPayload.optInt(getString(R.string.patient_ssid), patientId);
            coverId = jsonPayload.optInt(getString(R.string.image_ssid), -1);
            clinicId = jsonPayload.optInt(getString(R.string.account_id), clinicId);
        } catch (Exception e) {
            String error = e.getMessage();
            // A failure here (no extras, unparsable JSON) is only logged; values assigned before
            // the failing step are kept, so if parsing fails all intent values stay and coverId
            // stays -1.
            AppLogger.logWarning(SyncPushService.this, e, SyncPushService.class, "caught exception at onHandleWork in SyncPushService. Exception is: " + error,
                    patientId, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }

        // A group push is handled by the update-patient branch below.
        if (pushType != null && pushType.equals(getString(R.string.push_type_group))) {
            pushType = getString(R.string.update_patient);
        }
        currentPushType = pushType;

        try {
            // Give the encryption key time to become available
            if (StringUtils.getEncryptionKey(this) == null) {
                // The wait happens once; the sync goes on after five seconds whether or not a key
                // has appeared by then.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    AppLogger.logWarning(this, e, SyncPushService.class, "caught InterruptedException while calling Thread.sleep(5000) in onHandleWork in SyncPushService. Exception " +
                            "is: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
                }
            }
            SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            String email = sharedPreferences.getString(getString(R.string.username), null);

            // Without a type and a usable, valid session nothing is synced and nothing is
            // broadcast.
            if (pushType != null && HttpRequest.isSessionUsable(this) && HttpRequest.hasValidSession()) {
                // Created before the branches so the clinic branch can add the archived flag; it
                // is broadcast after any branch, even when none matched.
                Intent syncIntent = new Intent("com.wellelor.ACTION_SYNC");
                // The patient case also needs a stored username, because GroupSyncTask is given
                // that email.
                if ((pushType.equals(getString(R.string.type_doctor)) && LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) ||
                        (pushType.equals(getString(R.string.type_patient)) && LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT && email != null)) {
                    // Tells listeners to show a progress spinner before the longer group sync
                    // starts.
                    Intent spinnerIntent = new Intent("com.wellelor.SHOW_SPINNER");
                    spinnerIntent.putExtra("com.wellelor.SHOULD_SHOW_SPINNER", true);
                    sendBroadcast(spinnerIntent);

                    GroupSyncTask syncTask = new GroupSyncTask(SyncPushService.this, email);
                    // Called directly, so the task runs synchronously on this service's worker
                    // thread and has finished before the broadcast below.
                    syncTask.doInBackground();

                } else if (pushType.equals(getString(R.string.type_patient)) && LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
                    PatientDatabaseHandler db = new PatientDatabaseHandler(SyncPushService.this);
                    PatientSyncTask sync = new PatientSyncTask(SyncPushService.this, db);
                    sync.doInBackground();
                    // The handler is opened per branch and closed once its task has returned.
                    db.close();

                } else if (patientId > 0 && (pushType.equals(getString(R.string.type_mole)) || pushType.equals(getString(R.string.type_image)))) {

                    PatientDatabaseHandler db = new PatientDatabaseHandler(SyncPushService.this);
                    Patient patient = db.getPatientBySsid(patientId);
                    // A patient not yet stored locally is fetched first and read again; if it is
                    // still missing, the wound list sync is skipped.
                    if (patient == null) {
                        new SyncPatientTask(SyncPushService.this, patientId, db).doInBackground();
                        patient = db.getPatientBySsid(patientId);
                    }
                    if (patient != null) {
                        WoundListTask sync = new WoundListTask(SyncPushService.this, db, patient);
                        sync.doInBackground();
                        // If doctor, also fetch quick snaps
                        if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR && pushType.equals(getString(R.string.type_image))) {
                            QuickSnapFetchTask quickSnapFetchTask = new QuickSnapFetchTask(SyncPushService.this);
                            quickSnapFetchTask.doInBackground();
                        }
                    }
                    // Closed in both outcomes, after any fetch that used it.
                    db.close();

                } else if (pushType.equals(getString(R.string.type_quicksnap)) && LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
                    QuickSnapFetchTask quickSnapFetchTask = new QuickSnapFetchTask(SyncPushService.this);
                    quickSnapFetchTask.doInBackground();
                } else if (pushType.equals(getString(R.string.lesion))) {
                    TotalBodyGetLesionsTask totalBodyGetLesionsTask = new TotalBodyGetLesionsTask(SyncPushService.this, coverId);
                } else if (pushType.equals(getString(R.string.fetch_tbpsettings))) {
                    int userId = SessionState.getUserId(SyncPushService.this);
                    TbpTemplateFetcher tbpTemplateFetcher = new TbpTemplateFetcher(SyncPushService.this, null, userId);
                    tbpTemplateFetcher.fetchTemplates();
                } else if (pushType.equals(getString(R.string.fetch_tbpimages)) || pushType.equals(getString(R.string.fbi_image))) {
                    PatientDatabaseHandler db = new PatientDatabaseHandler(SyncPushService.this);
                    Patient patient = db.getPatientBySsid(patientId);
                    if (patient != null) {
                        ImageTask manager = new ImageTask(SyncPushService.this, patient);
                    }
                    db.close();
                } else if (pushType.equals(getString(R.string.update_patient)) && patientId > 0) {
                    PatientDatabaseHandler db = new PatientDatabaseHandler(SyncPushService.this);
                    // A patient user is refreshed through a group sync keyed by the stored
                    // record's email; any other role syncs just this one patient record.
                    if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
                        UserProfile self = db.getPatientBySsid(patientId);
                        if (self != null) {
                            if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT && SessionState.getUserId(SyncPushService.this) == patientId ||
                                    LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
                                Intent spinnerIntent = new Intent("com.wellelor.SHOW_SPINNER");
                                spinnerIntent.putExtra("com.wellelor.SHOULD_SHOW_SPINNER", true);
                                sendBroadcast(spinnerIntent);
                            }
                            GroupSyncTask syncTask = new GroupSyncTask(SyncPushService.this, self.getEmailAddress());
                            syncTask.doInBackground();
                        }
                    } else {
                        SyncPatientTask syncTask = new SyncPatientTask(SyncPushService.this, patientId, db);
                        syncTask.doInBackground();
                    }
                    db.close();

                } else if (pushType.equals(getString(R.string.clinic)) && LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
                    // The action string from the payload selects a new clinic; any other value is
                    // treated as a removal of clinicId.
                    if (clinicGroupMethod.equals(getString(R.string.new_clinic))) {
                        new ClinicSyncTask(SyncPushService.this, SessionState.getUserId(SyncPushService.this), null);
                    } else {
                        ClinicDao deleteDao = new ClinicDao(SyncPushService.this);
                        // The clinic is deleted locally first; if it was the selected clinic, the
                        // user is logged out of the app, Google and Facebook, and the sync
                        // broadcast carries archived set to true.
                        deleteDao.deleteClinic(clinicId);
                        int currentClinic = ClinicSelectionDialog.getSelectedClinicId(SyncPushService.this, SessionState.getUserId(SyncPushService.this));
                        if (currentClinic == clinicId) {
                            HttpRequest.logout(SyncPushService.this);
                            GoogleLoginFragment.signOutGoogle(SyncPushService.this);
                            FacebookLoginFragment.logoutFacebook(SyncPushService.this, true);
                            syncIntent.putExtra(getString(R.string.archived), true);
                        }
                    }
                }
                // Sent after whichever branch ran, so receivers can refresh once the work is done.
                sendBroadcast(syncIntent);
            }

        } catch (Exception e) {
            // Catching everything keeps a failing sync from aborting the job, so the reset of
            // currentPushType below still runs.
            AppLogger.logWarning(this, e, getClass(), "caught exception at onHandleWork in SyncPushService. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }

        // Cleared here so isCurrentPushType stops matching the type that has just been handled.
        currentPushType = ""; // reset to empty string
    }
}
