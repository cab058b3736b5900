package com.wellelor;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.drmolescope.R;

import org.json.JSONObject;

/**
 * Shows the clinical-study questionnaire after the DermDx study capture of one spot. The form is
 * loaded from the intake form service, answered in a BaseQuestionFragment of type
 * ClinicalStudyForm, and its answers are posted with the form, patient and spot ids.
 */
public class ClinicalStudyFormActivity extends BaseActivity implements DiagnosisSubmitter.DiagnosisListener {

    private ExportableHolder studyForm;
    private int moleId;
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinical_study_form);
        progressView = findViewById(R.id.progressBar);

        moleId = getIntent().getIntExtra(getString(R.string.mole_ssid), -1);
        // An unknown ssid is looked up by the uuid extra, as the capture screen passes both.
        if (moleId <= 0) {
            Mole mole = MoleRepository.getInstance(this).getMoleByColumn(getString(R.string.uuid),
                    getIntent().getStringExtra(getString(R.string.mole_uuid)));
            if (mole != null) {
                moleId = mole.getSsid();
            }
        }

        HttpRequest.setProgressVisible(progressView, true);
        ThemeHelper.runInBackground(this, this::fetchStudyForm);
    }

    /**
     * Runs in the background and always posts onStudyFormFetched. A null response or a parse
     * failure leaves studyForm unset.
     */
    private void fetchStudyForm() {
        String urlString = WelleLorApplication.baseUrl + getString(R.string.url_get_intake_form);
        try {
            JSONObject response = HttpRequest.getJson(this, urlString);
            if (response != null) {
                JSONObject jsonForm = response.getJSONObject(getString(R.string.object))
                        .getJSONObject(getString(R.string.form));
                studyForm = CaseSubmission.parseQuestionnaire(this, jsonForm);
            }
        } catch (Exception ex) {
            AppLogger.logException(this, ex, getClass(), "Exception: " + ex.getMessage(),
                    "", AppLogger.ActionType.read, "", urlString);
        }
        runOnUiThread(this::onStudyFormFetched);
    }

    private void onStudyFormFetched() {
        HttpRequest.setProgressVisible(progressView, false);
        // Without a form there is nothing to answer, so the screen closes.
        if (studyForm == null || studyForm.getSource() == null) {
            Toast.makeText(this, R.string.error_questionnaire, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        showFragment(new BaseQuestionFragment(studyForm.getSource(), getString(R.string.done),
                BaseQuestionFragment.FormType.ClinicalStudyForm), R.id.fragment_container);
    }

    /**
     * Runs in the background and always reports through onSubmitResult on the UI thread.
     */
    private void postStudyAnswers() {
        String urlString = WelleLorApplication.baseUrl + getString(R.string.url_post_intake_form);
        boolean succeeded = false;
        String result = null;
        try {
            JSONObject jsonObject = studyForm.toJson(this);
            // The form, patient and spot ids are sent alongside the answers.
            jsonObject.accumulate(getString(R.string.form_id), studyForm.getSource().getId());
            jsonObject.accumulate(getString(R.string.patient_id), SessionState.getPatient(this).getSsid());
            jsonObject.accumulate(getString(R.string.mole_id), moleId);
            result = HttpRequest.postRequest(this, urlString, jsonObject.toString(), null);
            JSONObject jsonResponse = new JSONObject(result).getJSONObject(getString(R.string.response));
            succeeded = jsonResponse.getString(getString(R.string.result)).equals(getString(R.string.success));
        } catch (Exception ex) {
            AppLogger.logWarning(this, ex, getClass(), "Exception: " + ex.getMessage(), moleId, "",
                    AppLogger.ActionType.create, SyncedRecord.EntityType.OTHER);
        }
        final boolean success = succeeded;
        final String message = result;
        runOnUiThread(() -> onSubmitResult(message, null, success));
    }

    @Override
    public void onClickSubmitButton(View view) {
        HttpRequest.setProgressVisible(progressView, true);
        ThemeHelper.runInBackground(this, this::postStudyAnswers);
    }

    /**
     * Called by the questionnaire once its last section is answered.
     */
    @Override
    public void onFinished() {
        onClickSubmitButton(null);
    }

    @Override
    public void onSubmitResult(String result, Diagnosis diagnosis, boolean success) {
        HttpRequest.setProgressVisible(progressView, false);
        if (success) {
            finish();
        } else {
            buildErrorDialog(getString(R.string.error_connection));
        }
    }

    @Override
    public void onDiagnosisCreated(Diagnosis diagnosis) {
        SessionState.setDiagnosis(this, diagnosis);
    }
}
