/*
 * Uploads one patient's details, with an optional image file, and mirrors the result into the
 * local patient database. onPreExecute shows the progress bar, marks the task as submitting and
 * serialises the patient through setJson. doInBackground posts that JSON and then does one of two
 * things: with no reply it queues the request for sync, and with a reply it reads the server's
 * result, ssid and username. onPostExecute stores the patient locally only when doInBackground
 * reported success. The ssid and email that the background step sets on the shared Patient object
 * are what addPatient later saves.
 */
package com.wellelor;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.drmolescope.R;

import org.json.JSONException;
import org.json.JSONObject;

class SavePatientInfoTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Set true just before the upload is prepared; the options menu is invalidated right after, so
     * it is rebuilt while this is true.
     */
    boolean submitting;
    private Activity context;
    private String json, url, path;
    private Patient patient;
    /**
     * Compared with newPatient to decide whether a server or queued ssid is assigned and whether
     * the patient is saved as new.
     */
    private UserInformationActivity.Task task;
    /**
     * Server message from the reply; it stays null when no reply arrives or the reply cannot be
     * parsed.
     */
    String message;
    View progressBar;

    public SavePatientInfoTask(Activity context, Patient patient, String imagePath, ProgressBar progressBar) {
        this.context = context;
        this.patient = patient;
        this.path = imagePath;
        this.progressBar = progressBar;
        submitting = false;
    }

    @Override
    protected void onPreExecute() {
        HttpRequest.showProgress(progressBar, true);
        try {
            submitting = true;
            context.invalidateOptionsMenu();
            // If setJson throws, the url assignment below is skipped, so doInBackground runs with
            // an empty json and a null url.
            json = "";
            JSONObject jsonObject = new JSONObject();
            setJson(jsonObject, patient);
            json = jsonObject.toString();

            url = WelleLorApplication.BASE_URL + context.getString(R.string.url_patient);

        } catch (JSONException ignored) {
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean isSuccess = true;
        ParseUtils.log(context, "file " + path);
        String reply = HttpRequest.post(context, url, json, path);

        // A null reply counts as success: the request is stored through SyncDatabaseHandler as a
        // NotSyncedObject, and a new patient takes that object's ssid.
        if (reply == null) {
            isSuccess = true;
            NotSyncedObject notSyncedObject = new NotSyncedObject(url, json, path, SyncEntity.Type.PATIENT);
            if (task == UserInformationActivity.Task.newPatient) {
                patient.setSsid(notSyncedObject.getSsid());
            }
            SyncDatabaseHandler.getInstance(context).addObject(notSyncedObject);
            // path is cleared in both branches once the post has been made.
            path = null;

        } else {
            isSuccess = false;
            path = null;
            JSONObject reply_json = null;
            JSONObject response = null;
            try {
                reply_json = new JSONObject(reply);
                response = reply_json.getJSONObject(context.getString(R.string.response));
                message = response.getString(context.getString(R.string.message));
                // Success means the response's result string equals the success resource string;
                // any other value returns false and skips the local save.
                isSuccess = response.getString(context.getString(R.string.result)).equals(context.getString(R.string.success));
                if (isSuccess) {
                    if (task == UserInformationActivity.Task.newPatient) {
                        patient.setSsid(response.getInt(context.getString(R.string.ssid)));
                    }
                }

            } catch (JSONException e) {
                // If parsing fails after the result was read, the value already computed is
                // returned; an earlier failure returns false.
                return isSuccess;
            }

            try {
                // When the reply has an object member with a username, that username replaces the
                // patient's email; its absence or a parse error leaves the email unchanged.
                if (reply_json.has(context.getString(R.string.object))) {
                    if (reply_json.getJSONObject(context.getString(R.string.object)).has(context.getString(R.string.username))) {
                        patient.setEmail(reply_json.getJSONObject(context.getString(R.string.object)).getString(context.getString(R.string.username)));
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        HttpRequest.showProgress(progressBar, false);
        if (success) {
            //add account id for doctor
            if (LoginActivity.getRole() == User.Role.DOCTOR && patient.getAccount_id() == -1) {
                patient.setAccount_id(ClinicSelectionFragment.getCurrentClinicId(context, PageChangeClickListener.Current.getUserId(context)));
            }
            PatientDatabaseHandler db = new PatientDatabaseHandler(context);
            boolean isNew = task == UserInformationActivity.Task.newPatient;
            // isNew tells the database handler whether to store the patient as a new record.
            db.addPatient(patient, isNew);
            db.close();

            // When the host is the push notification screen, that screen closes after a successful
            // save.
            if(context instanceof PushNotificationActivity){
                context.finish();
            }

        }
    }

    /**
     * Field names come from string resources, and each key is added once to a fresh object.
     */
    protected void setJson(JSONObject jsonObject, User patient) throws JSONException {
        // The email is sent only when it contains an @, and it is lowercased first.
        if (patient.getEmail() != null && patient.getEmail().contains("@")) {
            //add email only when filled in
            jsonObject.accumulate(context.getString(R.string.email), patient.getEmail().toLowerCase());
        }
        jsonObject.accumulate(context.getString(R.string.first_name), patient.getFirst_name());
        jsonObject.accumulate(context.getString(R.string.last_name), patient.getLast_name());
        jsonObject.accumulate(context.getString(R.string.last_modified), patient.getLast_modified());
        jsonObject.accumulate(context.getString(R.string.gender), patient.getGender());
        // A null dob or the literal text "null" is sent as an empty string; health_no on the next
        // line is treated the same way.
        jsonObject.accumulate(context.getString(R.string.dob), patient.getDob() == null || patient.getDob().equals("null") ? "" : patient.getDob());
        jsonObject.accumulate(context.getString(R.string.health_no), this.patient.getHealth_no() == null || this.patient.getHealth_no().equals("null") ? "" : this.patient.getHealth_no());
        jsonObject.accumulate(context.getString(R.string.ethnicity), this.patient.getEthnicity());
        // The free-text ethnicity field is included only for ethnicity code 8.
        if (this.patient.getEthnicity() == 8) { //8 is other
            jsonObject.accumulate(context.getString(R.string.ethnicity_other), this.patient.getEthnicity_other());
        }
        jsonObject.accumulate(context.getString(R.string.skin_type), this.patient.getSkin_type());
        jsonObject.accumulate(context.getString(R.string.cancer_history), this.patient.getCancer_history());
        jsonObject.accumulate(context.getString(R.string.family_cancer_history), this.patient.getFamily_cancer_history());
        jsonObject.accumulate(context.getString(R.string.non_melanoma_cancer_history), this.patient.getNon_melanoma_cancer_history());
        jsonObject.accumulate(context.getString(R.string.ssid), patient.getSsid());
        jsonObject.accumulate(context.getString(R.string.uuid), patient.getUuid());
        jsonObject.accumulate(context.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(context));
        jsonObject.accumulate(context.getString(R.string.account_id), patient.getAccount_id(context));
    }
}
