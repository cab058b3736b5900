/*
 * Builds a diagnosis for a checkup, posts it as JSON to the server and reports the outcome to a
 * listener. The constructor either reuses the id of the current user's status -1 diagnosis on the
 * checkup or starts a new one, fills in doctor, dates and clinic name, then hands submitDiagnosis
 * to ThemeHelper.runInBackground. submitDiagnosis builds the JSON through the put helpers, posts
 * it or queues it for later sync, saves the diagnosis and its mole locally, and passes the result
 * to the listener on the UI thread. A status of 4 leads to a second, follow-up diagnosis for the
 * referred doctor, sent through the same path.
 */
package com.wellelor;

import android.app.Activity;
import android.view.View;

import com.drmolescope.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosisSubmitter {

    private final Checkup checkup;
    private final Activity activity;
    private Diagnosis diagnosis;
    private final DiagnosisListener listener;
    private DiagnosisShortcut shortcut;
    /**
     * Holds the case order whose questionnaire is sent with the first submission; it is cleared
     * before a follow-up so the questionnaire is not sent again.
     */
    private CaseSubmission order;

    /**
     * With a null activity, checkup or listener the fields are stored but no diagnosis is built
     * and nothing is submitted.
     */
    DiagnosisSubmitter(Activity activity, CaseSubmission order, Checkup checkup, DiagnosisListener listener) {
        this.activity = activity;
        this.order = order;
        this.checkup = checkup;
        this.listener = listener;
        if (activity == null || checkup == null || listener == null)
            return;
        List<Diagnosis> diagnosisList = DiagnosisRepository.getInstance(activity).getDiagnosisList(checkup);
        UserProfile user = SessionState.getUser(activity);
        boolean newDiagnosis = true;
        diagnosis = new Diagnosis();
        // The listener receives the diagnosis object before any of its fields are set, so it sees
        // the values only as they are filled in later.
        listener.onDiagnosisCreated(diagnosis);
        diagnosis.setCheckupId(checkup.getSsid());
        diagnosis.loadAccountId(activity);
        // Without a break, if several diagnoses match status -1 and the current user, the last one
        // in the list supplies the id, ssid and parent id.
        for (Diagnosis item : diagnosisList) {
            if (item.getStatusId() == -1 && item.getDoctorId() == SessionState.getUserId(activity)) {
                diagnosis.setId(item.getId());
                diagnosis.setSsid(item.getSsid());
                newDiagnosis = false;
                diagnosis.setParentDiagnosisId(item.getParentDiagnosisId());
            }
        }
        // An ssid of -1 marks a diagnosis the server has not assigned yet; submitDiagnosis
        // replaces it with the server ssid or the queued record id.
        if (newDiagnosis) {
            diagnosis.setSsid(-1);
            diagnosis.setUuid(diagnosis.generateUuid());
        }
        diagnosis.setDoctorId(user.getSsid());
        diagnosis.setDoctor(user.getEmail());
        diagnosis.setDate(DateFormatter.isoTimestamp(0));
        diagnosis.setLastModified(DateFormatter.isoTimestamp(0));
        PrescriptionSettings userDoc = ClinicSelectionDialog.getClinicById(activity, SessionState.getUserId(activity));
        if (userDoc != null) {
            diagnosis.setAccountName(userDoc.getGivenName());
        }
        ThemeHelper.runInBackground(activity, this::submitDiagnosis);
    }

    /**
     * The follow-up is sent on the calling thread, then a referral row is stored whatever the
     * outcome of that send. It has status -1, so its own successful submission never reaches the
     * status 4 branch again and the chain stops after one follow-up.
     */
    private void createFollowUpDiagnosis() {
        order = null;
        Diagnosis followUpDiagnosis = new Diagnosis();
        followUpDiagnosis.setSsid(-1);
        followUpDiagnosis.setUuid(followUpDiagnosis.generateUuid());
        followUpDiagnosis.setStatusId(-1);
        followUpDiagnosis.setCheckupId(diagnosis.getCheckupId());
        if (diagnosis.getReferredDoctorId() > 0) {
            followUpDiagnosis.setDoctorId(diagnosis.getReferredDoctorId());
            followUpDiagnosis.setDoctor(
                    new DoctorDatabase(activity)
                            .getDoctor(followUpDiagnosis.getDoctorId())
                            .getEmail());
        }
        // The parent id is the ssid the first submission just received, either from the server or
        // from the queued upload record.
        followUpDiagnosis.setParentDiagnosisId(diagnosis.getSsid());
        followUpDiagnosis.setDate(diagnosis.getDate());
        followUpDiagnosis.setLastModified(diagnosis.getLastModified());
        followUpDiagnosis.setAccountId(diagnosis.getReferredClinicId());
        Doctor referredDoc = new DoctorDatabase(activity).queryDoctor(followUpDiagnosis.getDoctorId(), followUpDiagnosis.getAccountId());
        CaseSubmission.applyDoctorClinic(activity, referredDoc);
        followUpDiagnosis.setAccountName(referredDoc.getClinic());
        diagnosis = followUpDiagnosis;
        submitDiagnosis();
        ItemStatus itemStatus = new ItemStatus();
        itemStatus.setIndex(SessionState.getUser(activity).ssid);
        itemStatus.setCount(followUpDiagnosis.getDoctorId());
        itemStatus.setLabel(DateFormatter.isoTimestamp(0));
        itemStatus.setTotal(followUpDiagnosis.getAccountId());
        new ProfileTableSql(activity).addReferral(itemStatus);
    }

    /**
     * Both entry points end with diagnosis holding whichever diagnosis was last sent, so after a
     * status 4 submission the listener receives the follow-up.
     */
    private void postResult(String error, boolean success) {
        notifyListener(error, success);
    }

    private void notifyListener(String error, boolean success) {
        if (listener == null) {
            return;
        }
        listener.onSubmitResult(error, diagnosis, success);
    }

    private void updateMole(Mole mole) {
        if (mole == null) {
            return;
        }
        // A colour is copied only from a shortcut passed to setShortcut with a non-blank custom colour.
        // The update is queued for sync and saved locally; failures are only logged.
        if (this.shortcut != null && !StringUtils.isBlank(this.shortcut.getCustomSpotColor())) {
            String url = WelleLorApplication.baseUrl + activity.getString(R.string.url_mole);
            String content = "";
            try {
                mole.setCustomColor(this.shortcut.isCustomSpotColorEnabled());
                mole.setColor(this.shortcut.getCustomSpotColor());
                content = mole.toJson(this.activity, BodyMapActivity.bodyMapMode);
                AppLogger.logRequestWithFlag(activity, "Updating mole", content, url, AppLogger.ActionType.create, SyncedRecord.EntityType.MOLE, AppLogger.Severity.information, "none", true);
                UploadRequest record = new UploadRequest(url, content, null, SyncedRecord.EntityType.MOLE);
                SyncDatabaseHandler.getInstance(activity).addToNotSynced(record);
                FeatureFlags.restart(false);
                MoleRepository.getInstance(activity).saveMole(mole);
            } catch (Exception ex) {
                AppLogger.logFailure(activity, ex, getClass(), "Exception " + ex.getMessage(), mole.getSsid(), mole.getUuid(), AppLogger.ActionType.update, SyncedRecord.EntityType.MOLE, content, url);
            }
        }
    }

    /**
     * Zero values and a null activity both leave the key out of the JSON entirely.
     */
    private void putNonZero(JSONObject json, int key, int value) throws JSONException {
        if (activity != null && value != 0) {
            json.put(activity.getString(key), value);
        }
    }

    /**
     * A missing diagnosis level is still sent, as a JSON null name with id 0; accumulate turns a
     * key that is already set into an array.
     */
    private void putTypeEntry(JSONObject json, NamedItem item, int nameKey, int idKey) throws JSONException {
        if (item != null) {
            json.accumulate(activity.getString(nameKey), item.getName());
            json.accumulate(activity.getString(idKey), item.getId());
        } else {
            json.put(activity.getString(nameKey), JSONObject.NULL);
            json.put(activity.getString(idKey), 0);
        }
    }

    /**
     * From DiagnosisActivity the dates and notes are left as Diagnosis.toJson wrote them; from any
     * other activity result and biopsy dates are nulled, the custom date key is removed and notes
     * is kept as null if absent.
     */
    private void putDefaultDates(JSONObject json) throws JSONException {
        if (activity instanceof DiagnosisActivity) {
            return;
        }
        json.put(activity.getString(R.string.result_date), JSONObject.NULL);
        json.put(activity.getString(R.string.biopsy_date), JSONObject.NULL);
        json.remove(activity.getString(R.string.custom_date_key));
        if (!json.has(activity.getString(R.string.notes))) {
            json.put(activity.getString(R.string.notes), JSONObject.NULL);
        }
    }

    /**
     * Only runs when an order with a form is present, adding policy, price and coupon ids plus the
     * form answers with a meta object holding the form id and, when known, the patient ssid.
     */
    private void putQuestionnaire(JSONObject json) throws JSONException {
        if (order != null && order.getForm() != null) {
            final QuestionSet form = order.getForm();
            json.put(activity.getString(R.string.policy_id), order.getPolicyType());
            if (order.getBundlePrice() != null) {
                json.put(activity.getString(R.string.price_item_id), order.getBundlePrice().getIndex());
            }
            if (order.getCoupon() != null) {
                json.put(activity.getString(R.string.coupon_id), order.getCoupon().getCount());
            }
            JSONObject questionnaire = form.buildAnswersJson(activity);
            JSONObject meta = new JSONObject();
            meta.put(activity.getString(R.string.form_id), form.getId());
            SyncedRecord user = SessionState.getPatient(activity);
            if (user != null) {
                meta.put(activity.getString(R.string.patient_id), user.getSsid());
            }
            questionnaire.put(activity.getString(R.string.meta), meta);
            json.put(activity.getString(R.string.questionnaire_answers), questionnaire);
        }
    }
    /**
     * The real office-visit flag is sent only from DiagnosisActivity with status 4 or -1; every
     * other case sends JSON null.
     */
    private void putDoctorInfo(JSONObject json) throws JSONException {
        putNonZero(json, R.string.doctor_id, diagnosis.getDoctorId());
        putNonZero(json, R.string.referred_doctor_id, diagnosis.getReferredDoctorId());
        putNonZero(json, R.string.referred_clinic_id, diagnosis.getReferredClinicId());
        putNonZero(json, R.string.parent_diagnosis_id, diagnosis.getParentDiagnosisId());
        if (activity instanceof DiagnosisActivity &&
                (diagnosis.getStatusId() == 4 || diagnosis.getStatusId() == -1)) {
            json.put(activity.getString(R.string.is_office_visit), diagnosis.isOfficeVisit());
        } else {
            json.put(activity.getString(R.string.is_office_visit), JSONObject.NULL);
        }
    }

    /**
     * Runs the network request itself and ends with runOnUiThread, so it is expected off the UI
     * thread. A server reply counts as success when its result equals the success string. With no
     * reply the diagnosis is queued for sync and still treated as a success, with a not-submitted
     * message only when the network is down. An exception sets the connection error text.
     */
    protected void submitDiagnosis() {
        String responseText = null;
        boolean success = false;
        if (diagnosis == null) {
            return;
        }
        String url = WelleLorApplication.baseUrl + activity.getString(R.string.url_diagnosis);
        String content = "";
        try {
            JSONObject diagnosisObject = new JSONObject(diagnosis.toJson());
            putNonZero(diagnosisObject, R.string.user_id, SessionState.getUserId(activity));
            putNonZero(diagnosisObject, R.string.account_id, diagnosis.getAccountId());
            JSONObject diagnosisType = new JSONObject();
            putTypeEntry(diagnosisType, diagnosis.getPrimaryDiagnosis(), R.string.primary, R.string.primary_id);
            putTypeEntry(diagnosisType, diagnosis.getSecondaryDiagnosis(), R.string.secondary, R.string.secondary_id);
            putTypeEntry(diagnosisType, diagnosis.getTertiaryDiagnosis(), R.string.tertiary, R.string.tertiary_id);
            diagnosisObject.put(activity.getString(R.string.diagnosis_type), diagnosisType);
            diagnosisObject.put(activity.getString(R.string.diagnosis_visit_type), diagnosis.getDiagnosisType());
            putDefaultDates(diagnosisObject);
            putDoctorInfo(diagnosisObject);
            putQuestionnaire(diagnosisObject);
            content = diagnosisObject.toString();
            AppLogger.logRequestWithFlag(activity, "AddDiagnosisTask",
                    content, url,
                    AppLogger.ActionType.create, SyncedRecord.EntityType.DIAGNOSIS, AppLogger.Severity.information, "success", false);
            String response = HttpRequest.postRequest(activity, url, content, null);
            if (response != null) {
                JSONObject object = new JSONObject(response);
                object = object.getJSONObject(activity.getString(R.string.response));
                success = object.getString(activity.getString(R.string.result)).equals(activity.getString(R.string.success));
                String result = object.getString(activity.getString(R.string.result));
                String message = object.getString(activity.getString(R.string.message));
                if (!success) {
                    responseText = message;
                } else {
                    diagnosis.setSsid(object.optInt(activity.getString(R.string.ssid)));
                }
                AppLogger.logRequestWithFlag(activity, message, content, url,
                        AppLogger.ActionType.create, SyncedRecord.EntityType.DIAGNOSIS, AppLogger.Severity.information, result, true);
            } else {
                if (!HttpRequest.isNetworkAvailable(activity, false)) {
                    responseText = activity.getString(R.string.diagnosis_not_submitted);
                }
                // A missing response is treated as a deferred success, so the diagnosis and mole
                // are still saved locally below.
                success = true;
                UploadRequest record = new UploadRequest(url, content, null, SyncedRecord.EntityType.DIAGNOSIS);
                if (diagnosis.getSsid() == -1) {
                    diagnosis.setSsid(record.getId());
                }
                SyncDatabaseHandler.getInstance(activity).addToNotSynced(record);
                AppLogger.logRequestWithFlag(activity, responseText, content, url, AppLogger.ActionType.create, SyncedRecord.EntityType.DIAGNOSIS, AppLogger.Severity.warning, "failure", true);
            }
        } catch (Exception e) {
            responseText = activity.getString(R.string.error_connection);
            AppLogger.logFailure(activity, e, getClass(), "Exception " + e.getMessage(), diagnosis.getSsid(), diagnosis.getUuid(), AppLogger.ActionType.create, SyncedRecord.EntityType.DIAGNOSIS, content, url);
        }
        if (success) {
            SpotNavigator.trackDiagnosisAdded(activity, diagnosis.getDiagnosisType());
            DiagnosisRepository.getInstance(activity).saveDiagnosis(diagnosis);
            MoleRepository moleRepository = MoleRepository.getInstance(activity);
            final Mole mole = moleRepository.getMoleBySsid(checkup.getMoleId());
            updateMole(mole);
            // Status -1 leaves the mole's diagnosis unchanged; any other status is written to the
            // mole from its index.
            if (diagnosis.getStatusId() != -1 && mole != null) {
                mole.setDiagnosisFromIndex(activity, diagnosis.getStatusId());
                moleRepository.saveMole(mole);
            }
            // The early return skips the listener callback for this submission; the follow-up's
            // own submitDiagnosis call delivers the single result.
            if (diagnosis.getStatusId() == 4) {
                createFollowUpDiagnosis();
                return;
            }
        }
        final boolean finalSuccess = success;
        final String finalResponse = responseText;
        activity.runOnUiThread(() -> postResult(finalResponse,finalSuccess));
    }

    public void setShortcut(DiagnosisShortcut shortcut) {
        this.shortcut = shortcut;
    }

    /**
     * onDiagnosisCreated is called from the constructor and onSubmitResult on the UI thread, with
     * a null message on a plain success.
     */
    public interface DiagnosisListener {
        void onDiagnosisCreated(Diagnosis diagnosis);
        void onSubmitResult(String result, Diagnosis diagnosis, boolean success);
        void onFinished();
        void onClickSubmitButton(View view);
    }
}
