/*
 * Sends a completed case submission for one mole to the server and reports the outcome to the
 * activity that started it. Creating the object starts the work: startSubmission disables the
 * activity's submit controls and runs submitCase on a new thread. submitCase resolves the mole id,
 * requires a synced last checkup, builds the JSON payload from the CaseSubmission and posts it.
 * Once past its activity check, each path of submitCase ends in postResult, which runs
 * finishSubmission on the UI thread to re-enable controls or move on after success; error dialogs
 * are posted to the UI thread. When the server message shows an insurance payment with both card
 * images on file, a failure re-uploads the card images instead of showing an error.
 */
package com.wellelor;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.drmolescope.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SubmissionTask encodes and starts submitting a completed QuestionSet
 */
class SubmissionTask {
    private final Activity activity;
    /**
     * Supplies the doctor, policy, price, coupon, forms and policy type for the payload.
     */
    private final CaseSubmission checkout;
    private final float totalAmount;
    /**
     * Not final: when 0 or below, submitCase replaces it with the ssid of the mole found by
     * moleUuid.
     */
    private int moleId;
    private final String moleUuid;
    private String submissionJson;
    private String submissionUrl;
    /**
     * submitCase replaces this with a new list holding only the last checkup's ssid, so the
     * constructor's list is not sent.
     */
    private List<Integer> checkupIds;
    private final boolean useInsurance;
    private boolean insuranceSubmitted; // insurance payment with both card images on file

    /**
     * Starts the submission at once, so creating an instance sends the case; it must be created on
     * the UI thread because startSubmission changes views.
     */
    public SubmissionTask(Activity activity, CaseSubmission checkout, float totalAmount, int moleId, String moleUuid,
                          List<Integer> checkupIds, boolean useInsurance) {
        this.activity = activity;
        this.checkout = checkout;
        this.totalAmount = totalAmount;
        this.moleId = moleId;
        this.moleUuid = moleUuid;
        this.checkupIds = checkupIds;
        this.useInsurance = useInsurance;
        this.submissionJson = "";
        this.submissionUrl = "";
        startSubmission();
    }

    /**
     * Runs on the worker thread from startSubmission; blocks on the network post and touches the
     * UI only through runOnUiThread.
     */
    private void submitCase() {
        String payload;
        if (activity == null) { return; }

        FeatureFlags.sync();

        checkupIds = new ArrayList<>();
        // A mole without a positive id yet is looked up by its uuid column.
        if (moleId <=0) {
            Mole mole = MoleRepository.getInstance(activity).getMoleByColumn(activity.getString(R.string.uuid), moleUuid);
            moleId = mole.getSsid();
        }
        // checkupId is required
        boolean success = false;
        SyncedRecord checkup = CheckupDatabaseHandler.getInstance(activity).getLastCheckup(moleId);
        // The server needs a checkup id, so a missing or unsynced checkup (ssid 0 or below) ends
        // with a connection error and a failed result.
        if (checkup == null || checkup.getSsid() <= 0) {
            AppLogger.logInfo(activity, "Checkup not synced for mole " + moleId);
            showError(R.string.error_connection);
            postResult(false);
            return;
        }
        checkupIds.add(checkup.getSsid());
        try {
            JSONArray checkupIdsJson = new JSONArray(checkupIds);
            JSONObject jsonObject = new JSONObject();
            // accumulate on a new JSONObject stores a plain value here, since each key is added
            // only once.
            jsonObject.accumulate(activity.getString(R.string.checkup_ids), checkupIdsJson);
            Doctor doctor = checkout.getDoctor();
            // A doctor id of 0 or below is sent as JSON null.
            jsonObject.accumulate(activity.getString(R.string.doctor_id), (doctor.getId() > 0) ? doctor.getId() : JSONObject.NULL);
            jsonObject.accumulate(activity.getString(R.string.clinic_id), doctor.getClinic());
            jsonObject.accumulate(activity.getString(R.string.policy_id), checkout.getSsid());
            jsonObject.accumulate(activity.getString(R.string.price_item_id), checkout.getBundlePrice().getIndex());

            if (checkout.getCoupon() != null) {
                jsonObject.accumulate(activity.getString(R.string.coupon_id), checkout.getCoupon().getCount());
            } else {
                // zero stands for no coupon
                jsonObject.accumulate(activity.getString(R.string.coupon_id), 0);
            }
            // With insurance the total is sent as 0; without it, the constructor's amount, for
            // example 49.0, is sent.
            if (!useInsurance) {
                jsonObject.accumulate(activity.getString(R.string.total_amount), totalAmount);
            }
            else {
                jsonObject.accumulate(activity.getString(R.string.total_amount), 0);
            }
            // A null form gives no answers object, and its key is left out.
            JSONObject questionnaireAnswers = buildAnswersJson(checkout.getForm());
            if (questionnaireAnswers != null) {
                jsonObject.accumulate(activity.getString(R.string.questionnaire_answers), questionnaireAnswers);
            }
            JSONObject patientIntakeAnswers = buildAnswersJson(checkout.getIntakeForm());
            if (patientIntakeAnswers != null) {
                jsonObject.accumulate(activity.getString(R.string.patient_intake_answers), patientIntakeAnswers);
            }
            jsonObject.accumulate(activity.getString(R.string.use_medical_insurance), useInsurance);
            // The policy type is sent only when it is above 0.
            if (checkout.getPolicyType() > 0) {
                jsonObject.accumulate(activity.getString(R.string.policy_type), checkout.getPolicyType());
            }
            submissionJson = jsonObject.toString();
            payload = submissionJson;
        } catch (JSONException | NumberFormatException | NullPointerException e) {
            AppLogger.logWarning(activity, e, SubmissionActivity.class, activity.getString(R.string.error_submission) +
                    ". Caught exception at SubmissionTask. Exception is: " + e.getMessage(), -1, "",
                    AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            showError(R.string.error_submission);
            postResult(false);
            return;
        }

        AppLogger.logWithDetails(activity, "Submitting questionnaire",
                AppLogger.ActionType.create, SyncedRecord.EntityType.QUESTION, -1, "", "none",
                AppLogger.Severity.information, payload);

        // Blocking post on this worker thread; a null response counts as a connection error, and
        // the result stays failed.
        String response = HttpRequest.postRequest(activity, submissionUrl, submissionJson, null);
        if (response == null) {
            AppLogger.logWithDetails(activity, "SubmissionTask, connection error",
                    AppLogger.ActionType.create, SyncedRecord.EntityType.QUESTION, -1, "", "failure",
                    AppLogger.Severity.warning, submissionJson);
            showError(R.string.error_connection);
        } else {

            JSONObject jsonResult;
            JSONObject jsonResponse;
            try {
                jsonResult = new JSONObject(response);
                // Success needs a nested response object whose result string equals the success
                // string; a missing key throws into the catch below.
                jsonResponse = jsonResult.getJSONObject(activity.getString(R.string.response));
                String resultString = jsonResponse.getString(activity.getString(R.string.result));
                if (resultString.equals(activity.getString(R.string.success))) {
                    success = true;
                }
                String message = jsonResponse.optString(activity.getString(R.string.message));
                final Patient patient = SessionState.getPatient(activity);
                // Only in the skin app: when the lowercased server message contains the insurance
                // payment string, the submission counts as insurance if the session patient's card
                // has both images.
                if (WelleLorApplication.isSkinApp() && message.toLowerCase().contains(activity.getString(R.string.payment_method_insurance))) {
                    insuranceSubmitted = patient != null && patient.getInsuranceCard() != null
                            && patient.getInsuranceCard().hasBothImages();
                }
                // The wizard gets the flag even when it is false.
                if (activity instanceof SubmissionWizardActivity) {
                    ((SubmissionWizardActivity)activity).setInsuranceSubmitted(insuranceSubmitted);
                }
                if (success) {
                    // On success the whole parsed response, not just the nested object, goes to
                    // setDiagnosisList.
                    new WoundListTask(activity, new PatientDatabaseHandler(activity), SessionState.getPatient(activity)).setDiagnosisList(jsonResult);
                } else {
                    String errorCode = jsonResponse.optString(activity.getString(R.string.error_code), "");
                    AppLogger.logWithDetails(activity, "SubmissionTask, cannot submit the case. message: " + jsonResponse.toString(),
                            AppLogger.ActionType.create, SyncedRecord.EntityType.QUESTION, -1, "", "failure",
                            AppLogger.Severity.error, submissionJson);
                    boolean showMessage = jsonResponse.optBoolean(activity.getString(R.string.show_message));
                    // Only DermTech builds turn the total-amount mismatch code into the policy
                    // error, whose OK button makes SubmissionActivity refetch the policy.
                    boolean policyChanged = WelleLorApplication.isDermTech() && errorCode.equals(activity.getString(R.string.error_code_total_amount_mismatch));
                    int errorStringId = policyChanged ? R.string.error_submission_policy : R.string.error_submission;
                    // With insurance on file, the card images are uploaded again in the background
                    // instead of showing an error. Otherwise an error dialog appears only when the
                    // server leaves its show-message flag unset or false.
                    if (insuranceSubmitted) {
                        ThemeHelper.runInBackground(activity, "retrySendInsurance", () -> retrySendInsurance(patient));
                    } else if (!showMessage) {
                        showError(errorStringId);
                    }
                }
            } catch (JSONException e) {
                AppLogger.logFailure(activity, e, getClass(), "caught JSONException at doInBackground in SubmissionTask",
                        -1, "", AppLogger.ActionType.create, SyncedRecord.EntityType.QUESTION, submissionJson, submissionUrl);
                showError(R.string.error_submission);
            }
        }
        // Both the connection-error path and the parsed-response path reach finishSubmission from
        // here.
        postResult(success);
    }

    private void retrySendInsurance(Patient patient) {
        uploadInsuranceCards(patient);
    }

    /**
     * Returns a local file path for one side of the card. A path still waiting to sync under that
     * remote key is reused, so a retry does not write the image again; otherwise the front or back
     * bytes from the patient's card are written to a new image file.
     */
    private String getInsuranceCardPath(SnapItem.ImageType imageType, String imageRemoteKey, Patient patient) {
        File imageFile;
        SyncDatabaseHandler store = SyncDatabaseHandler.getInstance(activity); // check first in case of retry
        String cardFilePath = store.getNotSyncedCardPath(activity, patient, imageRemoteKey);
        if (cardFilePath != null) {
            return cardFilePath;
        }
        ImagePair card = patient.getInsuranceCard();
        imageFile = BitmapUtils.createImageFile(activity, SnapItem.ImageType.INSURANCE_CARD_FRONT.ordinal(), false);
        byte[] bytes = (imageType == SnapItem.ImageType.INSURANCE_CARD_FRONT) ? card.getPrimaryImage() : card.getSecondaryImage();
        BitmapUtils.writeBytes(activity, imageFile, bytes);
        return imageFile.getAbsolutePath();
    }

    /**
     * Returns null for a null form, which the caller treats as no answers. The meta object carries
     * the form id, the session patient's id and the resolved mole id, so it must run after moleId
     * is resolved.
     */
    private JSONObject buildAnswersJson(QuestionSet form) throws JSONException {
        JSONObject formJson = null;
        if (form != null) {
            formJson = form.buildAnswersJson(activity);
            JSONObject meta = new JSONObject();
            meta.accumulate(activity.getString(R.string.form_id), form.getId());
            meta.accumulate(activity.getString(R.string.patient_id), SessionState.getPatient(activity).getSsid());
            meta.accumulate(activity.getString(R.string.mole_id), moleId);
            formJson.accumulate(activity.getString(R.string.meta), meta);
        }
        return formJson;
    }

    /**
     * Runs on the UI thread via postResult. A failed SubmissionActivity order gets its progress
     * hidden and ordering re-enabled. The wizard stops loading and re-enables submit after any
     * result, unless insurance was submitted.
     */
    private void finishSubmission(boolean success) {
        if (activity instanceof SubmissionActivity && !success) {
            HttpRequest.setProgressVisible(activity.findViewById(R.id.progressBar), false);
            ((SubmissionActivity)activity).setOrderEnabled(true);
        } else if (activity instanceof SubmissionWizardActivity && !insuranceSubmitted) {
            ((SubmissionWizardActivity)activity).setLoading(false);
            ((SubmissionWizardActivity)activity).setSubmitEnabled(true);
        }

        // After success, marketing events are reported with -1 as the doctor id when there is no
        // doctor. DermTech builds then show the success screen with the doctor's email, or an
        // empty one, and other builds open the dashboard.
        if (success) {
            Doctor doctor = checkout.getDoctor();
            MarketingEvents.reportCheckoutStarted(activity, doctor != null ? doctor.getId() : -1);
            SpotNavigator.trackTeleDermCaseSubmitted();
            MarketingEvents.reportSubmitComplete(activity, isReadOnly(), moleId, totalAmount);
            if (WelleLorApplication.isDermTech() && (activity instanceof BaseActivity)) {
                String doctorEmail = (doctor == null) ? "" : doctor.getEmail();
                ((BaseActivity) activity).showFragment(SubmissionSuccessFragment.newInstance(moleId, doctorEmail), R.id.fragment_view_fullscreen);
            } else {
                ActivityNavigator.openDashboard(activity, true);
            }
        }
    }

    /**
     * True only for SubmissionActivity when it has eligible insurances (a retake).
     */
    private boolean isReadOnly() {
        return (activity instanceof SubmissionActivity) && ((SubmissionActivity) activity).isOrderIncompleteOrHasInsurance();
    }

    /**
     * Reads the message on the calling thread and shows the dialog on the UI thread, so the worker
     * can call it; the return value is always false.
     */
    private boolean showError(int stringId) {
        String message = activity.getString(stringId);
        activity.runOnUiThread(() -> showErrorDialog(message, stringId));
        return false;
    }

    /**
     * Only BaseActivity hosts get a dialog; for other activities nothing is shown.
     */
    private void showErrorDialog(String message, int stringId) {
        if (activity instanceof BaseActivity) {
            AlertDialog errorDialog = ((BaseActivity)activity)
                    .buildErrorDialog(message);
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok),
                    (dialog, which) -> onErrorDialogClick(stringId, dialog, which));
        }
    }

    /**
     * OK on the policy error makes SubmissionActivity refetch the policy; for any other error,
     * every host but the wizard is finished.
     */
    private void onErrorDialogClick(int stringId, DialogInterface dialog, int which) {
        boolean refetch = (activity instanceof SubmissionActivity) && stringId == R.string.error_submission_policy;
        if (refetch) {
            ((SubmissionActivity) activity).refetchPolicy();
        } else if (!(activity instanceof SubmissionWizardActivity)) {
            // the wizard stays open
            activity.finish();
        }
    }

    /**
     * Hands the outcome to the UI thread; does nothing without an activity.
     */
    private void postResult(boolean success) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> finishSubmission(success));
    }

    /**
     * Disables the order or submit controls before the worker starts; finishSubmission turns them
     * back on after a failure.
     */
    private void startSubmission() {
        if (activity instanceof SubmissionActivity) {
            ((SubmissionActivity)activity).setOrderEnabled(false);
            HttpRequest.showProgress(activity.findViewById(R.id.progressBar), true, activity.getString(R.string.submitting_case));
            (activity.findViewById(R.id.orderButton)).setEnabled(false);
        } else if (activity instanceof SubmissionWizardActivity) {
            ((SubmissionWizardActivity) activity).setSubmitEnabled(false);
            ((SubmissionWizardActivity) activity).setLoading(true);
        }
        // The URL is set before the thread starts, because submitCase reads it.
        submissionUrl = WelleLorApplication.baseUrl + activity.getString(R.string.url_submission);
        submissionJson = "";
        new Thread(this::submitCase).start();
    }

    /**
     * Builds one row of two local paths, front then back, and passes it to GroupLoadTask for
     * upload; does nothing without a patient.
     */
    private void uploadInsuranceCards(Patient patient) {
        if (patient == null) {
            return;
        }
        String[][] imageUrls = new String[1][2];
        imageUrls[0][0] = getInsuranceCardPath(SnapItem.ImageType.INSURANCE_CARD_FRONT, "insurance_card_front", patient);
        imageUrls[0][1] = getInsuranceCardPath(SnapItem.ImageType.INSURANCE_CARD_BACK, "insurance_card_back", patient);
        GroupLoadTask uploadImagesTask = new GroupLoadTask(activity, patient, imageUrls, null);
        uploadImagesTask.execute();
    }
}
