/*
 * Uploads a patient record, and optionally up to three image sets, to the patient endpoint in one
 * multipart request, then saves the outcome locally. onPreExecute runs first on the main thread:
 * it shows progress and builds the JSON body and URL that doInBackground posts. onPostExecute
 * clears progress and, on success, attaches image pairs to the Patient, stores it in the local
 * patient database and routes the host activity by its type. A request that gets no response is
 * queued in the sync database and still counts as success, so local saving happens either way.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.drmolescope.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Uploads the patient's details and optional card image sets to the server.
 *
 * <p>When the request cannot be sent it is queued as a {@link UploadRequest} for a later sync.
 * After a successful upload the image sets are stored on the {@link Patient} record and the
 * local patient database is updated.</p>
 */
class GroupLoadTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Holds the string passed as data by the first two constructors; it is sent with the request
     * and cleared once the post is made.
     */
    private String patientId;

    /**
     * Indexed by set in onPostExecute: 0 is the insurance card, 1 the secondary card, 2 the
     * government photo id. Elements [0][0] and [0][1] are returned to CameraXActivity as card
     * front and back.
     */
    private String[][] imageSets;

    private Activity activity;

    private Patient patientRecord;

    View progressView;

    private String requestBody;

    private String uploadUrl;

    private List<FormValue> drugAllergies;

    private List<CurrentMedication> currentMedications;

    /**
     * Read only when a skin app host is an EPrescriptionActivity.
     */
    private boolean returnToDashboard;

    private CameraCaptureFragment progressDialog;

    /**
     * Filled from the server's response message and handed to onUploadError on failure.
     */
    String serverMessage;

    /**
     * True from onPreExecute until onPostExecute; each change is followed by invalidateOptionsMenu
     * so the host can rebuild its menu.
     */
    boolean uploading;

    public GroupLoadTask(Activity act, Patient patient, String data, ProgressBar progress) {
        activity = act;
        patientRecord = patient;
        patientId = data;
        progressView = progress;
        uploading = false;
    }

    public GroupLoadTask(Activity act, Patient patient, String data, ProgressBar progress,
                  List<FormValue> allergies, List<CurrentMedication> medications,
                  boolean fromAppointment, boolean returnToDash) {
        activity = act;
        patientRecord = patient;
        patientId = data;
        progressView = progress;
        uploading = false;
        drugAllergies = allergies;
        currentMedications = medications;
        returnToDashboard = returnToDash;
    }

    /**
     * Image constructor: no progress bar and no patient id string; progress is shown through the
     * camera fragment instead.
     */
    public GroupLoadTask(Activity act, Patient patient, String[][] data,
                  CameraCaptureFragment cameraProgressDialog) {
        activity = act;
        patientRecord = patient;
        imageSets = data;
        uploading = false;
        progressDialog = cameraProgressDialog;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = false;
        String result;

        AppLogger.logInfo(activity, requestBody + " file " + patientId);
        result = HttpRequest.postMultipart(activity, uploadUrl, requestBody, patientId, imageSets);
        // A null result means nothing came back, so the request is saved as an UploadRequest for a
        // later sync. success is set true so the patient is still stored locally.
        if (result == null) {
            success = true;
            UploadRequest formRecord = new UploadRequest(uploadUrl, requestBody, patientId, imageSets, SyncedRecord.EntityType.PATIENT);
            SyncDatabaseHandler database = SyncDatabaseHandler.getInstance(activity);
            database.addToNotSynced(formRecord);
        }
        else {
            try {
                JSONObject object = new JSONObject(result);
                // Expects a response object with message and result keys. A missing key throws
                // JSONException, which is caught below and leaves success false.
                JSONObject response = object.getJSONObject(activity.getString(R.string.response));
                serverMessage = response.getString(activity.getString(R.string.message));
                String resultString = response.getString(activity.getString(R.string.result));
                success = resultString.equals(activity.getString(R.string.success));
                if (object.has(activity.getString(R.string.object))) {
                    JSONObject objectData = object.getJSONObject(activity.getString(R.string.object));
                    // A username returned by the server is kept on the patient record.
                    if (objectData.has(activity.getString(R.string.username)))
                        patientRecord.setUsername(objectData.getString(activity.getString(R.string.username)));
                }
            }
            catch (Exception e) {
                AppLogger.logWarning(activity, e, getClass(), "Exception: " + e.getMessage(),
                    -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.PATIENT);
            }
        }
        patientId = null;
        return success;
    }

    @Override
    protected void onPreExecute() {
        HttpRequest.setProgressVisible(progressView, true);
        if (progressDialog != null)
            progressDialog.showProgressMessage(true, activity.getString(R.string.uploading_images));
        try {
            uploading = true;
            activity.invalidateOptionsMenu();
            // Reset first, so a failure while building leaves an empty body rather than an earlier
            // one.
            requestBody = "";
            JSONObject requestJson = new JSONObject();
            // Stamps the record's modification time before its fields are copied into the request.
            patientRecord.setLastModified(DateFormatter.isoTimestamp(0));
            addPatientFields(requestJson, patientRecord);
            requestBody = requestJson.toString();
            uploadUrl = WelleLorApplication.baseUrl + activity.getString(R.string.url_patient);
        } catch (Exception e) {
            AppLogger.logWarning(activity, e, getClass(), "Exception: " + e.getMessage(),
                -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.PATIENT);
        }
    }

    /**
     * Reset UI state after upload completion and trigger optional host callbacks based on source activity contract.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        uploading = false;
        activity.invalidateOptionsMenu();
        HttpRequest.setProgressVisible(progressView, false);
        if (progressDialog != null)
            progressDialog.showProgressMessage(false, activity.getString(R.string.uploading_images));
        // On failure the progress indicators are reset and a callback host is told of the error.
        // Nothing is stored and no navigation happens.
        if (success) {
            // A pair with no primary image is skipped. Sets 0 and 1 normally need both images,
            // while set 2 needs only the primary. For example, set 1 with only a front image is
            // dropped, but set 2 with only a front is stored as the government photo id.
            if (imageSets != null) {
                for (int set = 0; set < imageSets.length; set++) {
                    ImagePair imagePair = new ImagePair(activity, imageSets[set]);
                    if (imagePair.hasPrimaryImage()) {
                        if (set == 0 && (WelleLorApplication.isDermTech() || imagePair.hasBothImages()))
                            patientRecord.setInsuranceCard(imagePair);
                        else if (set == 1 && imagePair.hasBothImages())
                            patientRecord.setSecondaryCard(imagePair);
                        else if (set == 2)
                            patientRecord.setGovernmentPhotoId(imagePair);
                    }
                }
            }
            // A doctor's new patient (account id -1) takes the selected clinic's id; a patient
            // user's own record is put into the session.
            if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR && patientRecord.getAccountId() == -1)
                patientRecord.setAccountId(ClinicSelectionDialog.getSelectedClinicId(activity, SessionState.getUserId(activity)));
            else if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT)
                SessionState.setPatient(activity, patientRecord);
            PatientDatabaseHandler patientDatabase = new PatientDatabaseHandler(activity);
            patientDatabase.addPatient(patientRecord);
            patientDatabase.close();
            // Host routing: a skin app EPrescriptionActivity may open the dashboard, a
            // CameraXActivity returns its card images, and any other UploadCallback host is told
            // the upload finished.
            if (WelleLorApplication.isSkinApp() && activity instanceof EPrescriptionActivity) {
                if (returnToDashboard) {
                    Intent intent = new Intent(activity, PatientDashboardActivity.class);
                    activity.startActivity(intent);
                }
            }
            else if (activity instanceof CameraXActivity) {
                // Returns the first image pair's two strings as the card_front and card_back
                // extras and closes the camera screen.
                Intent intent = new Intent();
                intent.putExtra(activity.getString(R.string.card_front), imageSets[0][0]);
                intent.putExtra(activity.getString(R.string.card_back), imageSets[0][1]);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
            else if (activity instanceof GroupLoadTask.UploadCallback) {
            ((GroupLoadTask.UploadCallback) activity).onUploadFinished();
        }
            // Applied after the routing above, whichever branch ran.
            if (activity instanceof PushNotificationActivity)
                activity.finish();
        }
        else if (activity instanceof GroupLoadTask.UploadCallback)
            ((GroupLoadTask.UploadCallback) activity).onUploadError(serverMessage);
    }

    /**
     * Populate the upload payload with the patient's personal, address and pharmacy details.
     */
    protected void addPatientFields(JSONObject patientJson, UserProfile patient) {
        // Keys come from string resources. accumulate stores a value, and a repeated key becomes
        // an array of values.
        try {
            StringUtils.putPersonalInfo(activity, patientJson, patient);
            StringUtils.putDemographics(activity, patientJson, patientRecord);
            StringUtils.putAddressInfo(activity, patientJson, patientRecord);
            patientJson.accumulate(activity.getString(R.string.ssid), patient.getSsid());
            patientJson.accumulate(activity.getString(R.string.uuid), patient.getUuid());
            patientJson.accumulate(activity.getString(R.string.user_id), SessionState.getUserId(activity));
            patientJson.accumulate(activity.getString(R.string.account_id), patient.resolveAccountId(activity));
            if (WelleLorApplication.isSkinApp()) {
                StringUtils.putAllergiesAndMedications(activity, patientJson, patientRecord, drugAllergies, currentMedications);
                String pharmacyString = patientRecord.getPharmacyString();
                // The stored pharmacy JSON is parsed, and each listed key is read and re-put as a
                // string; getString throws if any key is missing. The whole object is then sent as
                // a JSON string, not as a nested object.
                if (pharmacyString != null && !StringUtils.isBlank(pharmacyString)) {
                    JSONObject pharmacyJson = new JSONObject(pharmacyString);
                    pharmacyJson.put(activity.getString(R.string.address1), pharmacyJson.getString(activity.getString(R.string.address1)));
                    pharmacyJson.put(activity.getString(R.string.city_name), pharmacyJson.getString(activity.getString(R.string.city_name)));
                    pharmacyJson.put(activity.getString(R.string.pharmacy_latitude), pharmacyJson.getString(activity.getString(R.string.pharmacy_latitude)));
                    pharmacyJson.put(activity.getString(R.string.pharmacy_longitude), pharmacyJson.getString(activity.getString(R.string.pharmacy_longitude)));
                    pharmacyJson.put(activity.getString(R.string.pharmacyID), pharmacyJson.getString(activity.getString(R.string.pharmacyID)));
                    pharmacyJson.put(activity.getString(R.string.pharmacyPrimaryPhone), pharmacyJson.getString(activity.getString(R.string.pharmacyPrimaryPhone)));
                    pharmacyJson.put(activity.getString(R.string.state_name), pharmacyJson.getString(activity.getString(R.string.state_name)));
                    pharmacyJson.put(activity.getString(R.string.store_name), pharmacyJson.getString(activity.getString(R.string.store_name)));
                    pharmacyJson.put(activity.getString(R.string.zip_code), pharmacyJson.getString(activity.getString(R.string.zip_code)));
                    patientJson.accumulate(activity.getString(R.string.pharmacy), pharmacyJson.toString());
                }
                else if (!StringUtils.isBlank(patientRecord.getPharmacyString()))
                    patientJson.accumulate(activity.getString(R.string.pharmacy), patientRecord.getPharmacyString());
            }
        } catch (Throwable th) {
            // Lets a checked JSONException leave the method unchecked; onPreExecute's catch block
            // logs it.
            throw sneakyThrow(th);
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the throwable is thrown as it is and no checked exception
        // needs declaring. The method never returns; its RuntimeException return type lets callers
        // write throw.
        throw (T) thrown;
    }

    /**
     * Callback contract for hosts that need explicit completion and error notifications.
     */
    public interface UploadCallback {
        /**
         * Called on a successful upload when no more specific host branch applied.
         */
        void onUploadFinished();
        /**
         * Receives the server message, or null when the response could not be read.
         */
        void onUploadError(String message);
    }

}
