package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** AsyncTask to download patient's information from the web server to database. */
class GetPatientTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private Intent intent;

    /**
     * Holds one SSID for every constructor except the list constructor, and onPostExecute reads
     * index 0.
     */
    private List<Integer> patientSsids;
    private PatientDatabaseHandler patientDB; // database handler
    private View progressBar;

    /**
     * Package-visible, so callers can set it after construction.
     */
    boolean isConsentForm;
    private boolean updateContent;
    /**
     * Set only by the five-argument PushNotificationActivity constructor. Elsewhere it stays null
     * and no serial imaging sync runs.
     */
    private String lesionDataUrl;
    private List<BodyPartMole> listLesions;

    /* ----- Constructors for PushNotificationActivity ----- */

    /** Constructor of GetPatientTask, which directs to sync serial imaging data for a particular
     * patient.
     *
     * @param context App's current context to perform an HTTP request task
     * @param patientSsid SSID of the patient to fetch from webserver
     * @param patientDB Database handler for PatientDatabaseHandler
     * @param progressBar View to show its loading status while updating content
     * @param lesionDataUrl String of lesion data url
     */
    public GetPatientTask(PushNotificationActivity context, int patientSsid, PatientDatabaseHandler patientDB, ProgressBar progressBar, String lesionDataUrl) {
        this.context = context;
        patientSsids = new ArrayList<>();
        patientSsids.add(patientSsid);
        this.patientDB = patientDB;
        this.progressBar = progressBar;
        this.listLesions = listLesions;
        isConsentForm = false;

        this.lesionDataUrl = lesionDataUrl;
    }

    /** Constructor of GetPatientTask for a particular patient.
     *
     * @param context App's current context to perform an HTTP request task
     * @param patientSsid SSID of the patient to fetch from webserver
     * @param patientDB Database handler for PatientDatabaseHandler
     * @param progressBar View to show its loading status while updating content
     */
    public GetPatientTask(PushNotificationActivity context, int patientSsid, PatientDatabaseHandler patientDB, ProgressBar progressBar) {
        this.context = context;
        patientSsids = new ArrayList<>();
        patientSsids.add(patientSsid);
        this.patientDB = patientDB;
        this.progressBar = progressBar;
        isConsentForm = false;
    }

    /** Constructor of GetPatientTask that creates its own database handler.
     *
     * @param context App's current context to perform an HTTP request task
     * @param intent Intent passed on to WoundListTask after syncing the patient data
     * @param patientSsid SSID of the patient to fetch from webserver
     * @param progressBar view to show its loading status while updating content
     */
    public GetPatientTask(Activity context, Intent intent, int patientSsid, View progressBar) {
        this.context = context;
        this.intent = intent;
        patientSsids = new ArrayList<>();
        patientSsids.add(patientSsid);
        // This constructor owns its database handler instead of receiving one.
        patientDB = new PatientDatabaseHandler(context);
        this.progressBar = progressBar;
        isConsentForm = false;
    }

    /** Constructor of GetPatientTask.
     *
     * @param context App's current context to perform an HTTP request task
     * @param patientSsid SSID of the patient to fetch from webserver
     * @param patientDB Database handler for PatientDatabaseHandler
     * @param isConsentForm Flag to check whether the activity will be leading to consent form signature
     */
    public GetPatientTask(Activity context, int patientSsid, PatientDatabaseHandler patientDB, boolean isConsentForm) {
        this.context = context;
        patientSsids = new ArrayList<>();
        patientSsids.add(patientSsid);
        this.patientDB = patientDB;
        this.isConsentForm = isConsentForm;
    }

    /* ----- Constructor for SyncPushService ----- */

    /** Constructor of GetPatientTask used for Sync Push Service. This task gets a particular account
     * based on the patient ssid.
     *
     * @param context App's current context to perform an HTTP request task
     * @param patientSsid SSID of the patient to fetch from webserver
     * @param patientDB Database handler for PatientDatabaseHandler
     */
    public GetPatientTask(SyncPushService context, int patientSsid, PatientDatabaseHandler patientDB) {
        this.context = context;
        patientSsids = new ArrayList<>();
        patientSsids.add(patientSsid);
        this.patientDB = patientDB;
        isConsentForm = false;
    }

    /* ----- Constructor for PatientListActivity ----- */

    /** Constructor of GetPatientTask that gets the patients with the given SSIDs from server to database.
     *
     * @param context App's current context to perform an HTTP request task and callback at onPostExecute
     * @param patientSsids List of SSIDs of patients to fetch from webserver
     * @param patientDB Database handler for PatientDatabaseHandler
     */
    public GetPatientTask(Context context, List<Integer> patientSsids, PatientDatabaseHandler patientDB) {
        this.context = context;
        this.patientSsids = patientSsids;
        this.patientDB = patientDB;
        isConsentForm = false;
    }

    /** Constructor of GetPatientTask.
     *
     * @param context App's current context to perform an HTTP request task and callback at onPostExecute
     * @param patientDB Database handler for PatientDatabaseHandler
     * @param patientSsid SSID of the patient to fetch from webserver
     * @param updateContent Flag to check whether fetched content will be updated to the list
     */
    GetPatientTask(Context context, PatientDatabaseHandler patientDB, int patientSsid, boolean updateContent) {
        this.context = context;
        this.patientDB = patientDB;
        this.patientSsids = new ArrayList<>();
        this.patientSsids.add(patientSsid);
        this.updateContent = updateContent;
    }

    @Override
    protected void onPreExecute() {
        HttpRequest.showProgress(progressBar, true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A patient requesting only their own record succeeds without a network call. Any other
        // patient request fails.
        if(LoginActivity.getRole() == User.Role.PATIENT && patientSsids.size() == 1 &&
                PageChangeClickListener.Current.getUserId(context) == patientSsids.get(0))
            return true;

        if(LoginActivity.getRole() == User.Role.PATIENT)
            return false;

        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_patient);

        url += "?user_id=" + PageChangeClickListener.Current.getUserId(context);

        // Always true here, since patient roles have already returned above.
        if(LoginActivity.getRole() != User.Role.PATIENT)
            url += "&account_id=" + ClinicSelectionFragment.getCurrentClinicId(context, PageChangeClickListener.Current.getUserId(context));

        boolean result = false;
        JSONArray ssids = new JSONArray();

        for (int ssid : patientSsids) {
            // Zero and negative SSIDs are left out. If none remain, the request is still sent with
            // an empty array.
            if (ssid > 0) {
                try {
                    JSONObject json = new JSONObject();
                    json.accumulate(context.getString(R.string.ssid), ssid);
                    json.accumulate(context.getString(R.string.last_modified), DateUtil.getDate(1));
                    ssids.put(json);
                } catch (JSONException ignored) {
                }
            }
        }

        // The array goes into the query as its raw JSON text.
        url += "&ssids=" + ssids;

        // Get patient information using the server's API
        JSONObject jsonObject = HttpRequest.get(context, url);

        if (jsonObject != null) {
            try {
                JSONArray userArray = jsonObject.getJSONArray(context.getString(R.string.object));
                // One GetUserTask is reused as the parser for every returned entry.
                GetUserTask getUserTask = new GetUserTask(context);
                for (int i = 0; i < userArray.length(); i++) {
                    Patient patient = new Patient();
                    JSONObject object = userArray.getJSONObject(i);
                    // Deleted patients are removed locally and never count toward the result. The
                    // result is true only once at least one patient is stored.
                    if (object.has(context.getString(R.string.is_deleted)) &&
                            object.getBoolean(context.getString(R.string.is_deleted))) {
                        patient.setSsid(object.optInt(context.getString(R.string.ssid)));
                        patientDB.removePatient(patient);
                        if (!result)
                            result = false;
                        continue;
                    }
                    getUserTask.getUserInfo(patient, object); // get user information
                    getUserTask.getPatientInfo(patient, object); // get patient account information
                    patient.setLast_checked_date(DateUtil.getDate(0));
                    if (patient.getProfile_picture_url() != null && patient.getProfile_picture_url().length() > 0)
                        UserDatabaseUtil.setThumbnail(context, patientDB, patient, false); // set thumbnail of the profile picture of patients
                    patientDB.addPatient(patient); // insert or update a patient into the database
                    if (LoginActivity.getRole() == User.Role.PATIENT)
                        PageChangeClickListener.Current.setPatient(context, patient);
                    result = true;
                }
            } catch (JSONException ignored) {
            }
        }
        if(context instanceof SyncPushService) {
            // The service is told to hide its spinner whether or not the fetch succeeded.
            Intent broadcast = new Intent("com.wellelor.SHOW_SPINNER");
            broadcast.putExtra("com.wellelor.SHOULD_SHOW_SPINNER", false);
            context.sendBroadcast(broadcast);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        HttpRequest.showProgress(progressBar, false);

        // The consent path proceeds and closes the database regardless of the result.
        if (context instanceof PushNotificationActivity && isConsentForm) {
            ((PushNotificationActivity) context).getConsentSignature();
            patientDB.close();

        } else if ((context instanceof PushNotificationActivity) || (context instanceof HomePageActivity)) {
            if (result) {
                try {
                    // lesionDataUrl is non-null only through the PushNotificationActivity
                    // constructor, so the inner-class cast holds here.
                    if(patientSsids.size() == 1 && lesionDataUrl != null) {
                        HttpRequest.connectServer(context, ((PushNotificationActivity) context).new GetSerialImagingData(context, progressBar, lesionDataUrl, patientSsids.get(0), patientDB));
                    }
                    // Only the first SSID is used. intent is null unless the Intent constructor
                    // was used.
                    Patient patient = patientDB.getPatient(patientSsids.get(0));
                    HttpRequest.connectServer(context, new WoundListTask((Activity) context, intent, progressBar, patientDB, patient));
                } catch (Exception e) {
                    ParseUtils.log(context, e, getClass(), "caught exception at onPostExecute of GetPatientTask.",
                            patientSsids.get(0), "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
                }
            } else {
                // On failure, HomePageActivity closes the database and shows a toast.
                // PushNotificationActivity just finishes.
                if (context instanceof HomePageActivity && patientDB != null)
                    patientDB.close();
                if (context instanceof PushNotificationActivity)
                    ((BaseActivity) context).finish();
                else {
                    Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();
                }
            }
        } else if ((context instanceof PatientListActivity) && updateContent) {
            // The list refresh is broadcast only on success, and the database is closed either
            // way.
            if (result)
                context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
            patientDB.close();
        }
    }
}
