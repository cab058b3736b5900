/*
 * Fetches patients from the backend on a background thread and applies them to the local database
 * and, when run from PatientListActivity, to the visible list. A search shows its results as
 * search rows without storing them. An incremental sync from the stored last date stores new
 * patients, removes deleted ones, and archives or re-permissions revoked ones. onPreExecute and
 * onPostExecute drive the swipe-refresh spinner, and the context is released at the end.
 */
package com.wellelor;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask to get the patient list from backend
 */
class PatientListTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private PatientDatabaseHandler patientDB;
    private String searchText;
    private boolean updateManual;
    private int num_patients;

    /**
     * When run from the sync service, updateManual forces a fetch regardless of the
     * automatic-update schedule.
     */
    public PatientListTask(SyncPushService service, PatientDatabaseHandler patientDB) {
        this.context = service;
        this.patientDB = patientDB;
        updateManual = true;
    }

    public PatientListTask(PatientListActivity activity, PatientDatabaseHandler patientDB) {
        this.context = activity;
        this.patientDB = patientDB;
    }

    /**
     * A positive numRows is sent as num_patients to limit the response, and zero leaves it out.
     */
    public PatientListTask(PatientListActivity activity, PatientDatabaseHandler patientDB, int numRows) {
        this.context = activity;
        this.patientDB = patientDB;
        this.num_patients = numRows;
    }

    public PatientListTask(PatientListActivity activity, PatientDatabaseHandler patientDB,
            String text) {
        this.context = activity;
        this.patientDB = patientDB;
        searchText = text;
    }

    @Override
    protected void onPreExecute() {
        if (!(this.context instanceof PatientListActivity)) {
            return;
        }
        SwipeRefreshLayout refreshLayout = ((PatientListActivity) this.context)
                .findViewById(R.id.swipeRefreshLayout);

        // A refresh the user started by swiping also forces the fetch.
        if (refreshLayout.isRefreshing()) {
            updateManual = true;
        }
        HttpRequest.showProgress(refreshLayout, true);
    }

    /**
     * Connects to backend to get data to be displayed in the patient list
     *
     * @return True if successful
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        // The date is taken before the request, so the last date saved on success marks when this
        // sync began.
        String date = DateUtil.getDate(0);
        if (searchText != null) {

            String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_patient_search);
            url = url + "?q=" + Uri.encode(searchText);
            // Searches always include the current clinic's account id and never touch the stored
            // last date.
            url = url + "&" + context.getString(R.string.account_id) + "=" + ClinicSelectionFragment.getCurrentClinicId(context, PageChangeClickListener.Current.getUserId(context));

            return setPatientList(HttpRequest.get(this.context, url), date);
        }

        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_patient);

        String last_date = DateUtil.getLastDate(this.context, R.string.key_last_date_patient);
        url = url + "?last_date=" + last_date;
        url = url + "&user_id=" + PageChangeClickListener.Current.getUserId(this.context);

        // Only non-patient roles add the clinic's account_id to the sync request.
        if(LoginActivity.getRole() != User.Role.PATIENT){
            url = url + "&account_id=" + ClinicSelectionFragment.getCurrentClinicId(context, PageChangeClickListener.Current.getUserId(context));
        }

        if(num_patients > 0){
            url += "&" + "num_patients" + "=" + num_patients;
        }
        // When no automatic update is due and none was requested, no network call is made and the
        // task still reports success.
        if (DateUtil.updateAuto(DateUtil.getLastDate(context, R.string.key_last_date_patient)) || updateManual) {
            boolean success = setPatientList(HttpRequest.get(this.context, url), date);

            if (success) {
                DateUtil.setLastDatePatient(context, date);
            }
            return success;
        } else {
            if (this.context instanceof SyncPushService) {
                this.context = null;
            }
            return true;
        }
    }

    private boolean setPatientList(JSONObject response, String date) {
        PatientListItem patientListItem;
        if (response != null) {
            try {
                JSONArray resultArray = response.getJSONArray(context.getString(R.string.object));
                // The final setThumbnail argument is true only for the row at this index.
                int lastThumbnailUpdate = UserDatabaseUtil.getLastThumbnailUpdate(resultArray);

                for (int i = 0; i < resultArray.length(); i++) {
                    patientListItem = null;
                    Patient patient = new Patient();
                    JSONObject object = resultArray.getJSONObject(i);
                    patient.setSsid(object.optInt(context.getString(R.string.ssid)));
                    patient.setIs_deleted(object.optBoolean(context.getString(R.string.is_deleted)));
                    if (!patient.getIs_deleted()) {
                        GetUserTask userTask = new GetUserTask(context);
                        userTask.getUserInfo(patient, object);
                        userTask.getPatientInfo(patient, object);

                        if (patient.getProfile_picture_url() != null
                                && patient.getProfile_picture_url().length() > 0) {
                            UserDatabaseUtil.setThumbnail(context, this.patientDB, patient,
                                    (i == lastThumbnailUpdate));
                        }

                        // Only sync results get the check date, and search rows keep none.
                        if (searchText == null) {
                            patient.setLast_checked_date(date);
                        }

                        if (searchText != null) {
                            patientListItem = new PatientListSearchItem((PatientListActivity)this.context,
                                    patient);
                        } else {
                            // A row is added to the list only when addPatient returns true and an
                            // activity is attached.
                            if (patientDB.addPatient(patient) && this.context instanceof PatientListActivity) {
                                patientListItem = new PatientListItem(
                                        (PatientListActivity) this.context, patient);
                            }
                        }

                        if (patientListItem != null) {
                            ((PatientListActivity) this.context).addItem(patientListItem);
                        }
                    } else {
                        // A deleted patient leaves the list only if its database removal
                        // succeeded.
                        if(patientDB.removePatient(patient) && this.context instanceof PatientListActivity){
                            ((PatientListActivity) this.context).removeItem(patient);
                        }
                    }
                }
                // A missing revoked array throws JSONException, and the call then returns false
                // even though the rows above were already applied.
                resultArray = response.getJSONArray(this.context.getString(R.string.revoked));
                Patient patient;
                JSONObject jsonObject;

                for (int i = 0; i < resultArray.length(); i++) {
                    patient = new Patient();
                    jsonObject = resultArray.getJSONObject(i);
                    patient.setSsid(jsonObject.optInt(this.context.getString(R.string.ssid)));
                    patient.setPermission(jsonObject.optInt(this.context.getString(R.string.permission), PermissionsDatabaseHandler.no_permission));

                    // Patients that may be archived are archived. Otherwise only their new
                    // permission, defaulting to no_permission, is recorded, and either way the row
                    // leaves the list.
                    if (PermissionsDatabaseHandler.getInstance(this.context).canArchivePatient(patient)) {
                        this.patientDB.archivePatient(patient);
                    } else{
                        PermissionsDatabaseHandler.getInstance(this.context).addPermission(patient, SyncEntity.Type.PATIENT);
                    }

                    if (this.context instanceof PatientListActivity) {
                        ((PatientListActivity)this.context).removeItem(patient);
                    }
                }
            } catch (JSONException e) {
                // A malformed response and a null response from HttpRequest.get both yield false,
                // so no last date is saved.
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Only an activity has a spinner and a list to update, and the patient limit check runs
        // after every activity run, search or sync.
        if (this.context instanceof PatientListActivity) {
            HttpRequest.showProgress(((PatientListActivity) this.context).findViewById(R.id.
                    swipeRefreshLayout), false);
            if (searchText != null) {
                ((PatientListActivity) this.context).updateSearchList(searchText);
            }

            ((PatientListActivity)this.context).new CheckPatientLimitTask().execute();
        }
        // Dropping the reference lets the activity or service be garbage collected once the task
        // is done.
        this.context = null;
    }
}
