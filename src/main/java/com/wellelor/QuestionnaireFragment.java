/*
 * Shows a questionnaire web page inside the inherited web view and sends its outcome to the
 * hosting activity. When the activity intent names a condition, a background request first asks
 * the server whether questions exist. With none, the server's pre-answers are submitted at once
 * and a wizard host advances; otherwise the page loads. Page messages either cancel, going back,
 * or submit answers, which are stored in the QuestionSet and, by form type, in the CaseSubmission
 * before onSubmitted dispatches by activity class. File inputs open a system chooser, whose result
 * comes back through onActivityResult.
 */
package com.wellelor;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.drmolescope.R;
import com.wellelor.BaseQuestionFragment.FormType;
import com.wellelor.DiagnosisSubmitter.DiagnosisListener;

import org.json.JSONObject;

/**
 * This class is responsible for processing the webview for questionnaire
 */
public class QuestionnaireFragment extends PasswordPolicyFragment implements ContentView {

	/**
	 * Flag set when the questionnaire has at least one question.
	 * If there are no questions, then the activity can go to the next step.
	 */
	private boolean hasMoreQuestions;
	/**
	 * Registered in onCreate and launched from the file chooser hook when camera permission is
	 * missing and the explanatory alert has not yet been shown.
	 */
	private ActivityResultLauncher<String> cameraPermissionCallback;
	/**
	 * Pending web file callback, kept from openFileChooser until onActivityResult and cleared
	 * after it receives a value, so the page is answered once per chooser.
	 */
	private ValueCallback<Uri[]> filePathCallback;
	protected QuestionSet answers;
	/**
	 * Set only when the activity implements DiagnosisListener; used as the last fallback in
	 * onSubmitted.
	 */
	private DiagnosisListener resultCallback;
	private ProgressBar activityProgressBar;
	/**
	 * Chooses which CaseSubmission setter receives the answers and which wizard callback runs;
	 * ConsentForm only passes the answers as the consent signature.
	 */
	protected FormType submissionType;
	/**
	 * Null when built from a QuestionSet alone; submitAnswers then only updates the answers.
	 */
	private CaseSubmission submissionRecord;
	private Toolbar toolbar;

	/**
	 * Leaves answers, type and record null, so loadPageUrl returns early without loading a page.
	 */
	public QuestionnaireFragment() {}

	QuestionnaireFragment(CaseSubmission record, FormType type) {
		submissionType = type;
		submissionRecord = record;
		// Answers start as the submission's existing form.
		answers = record.getForm();
	}

	QuestionnaireFragment(QuestionSet record, FormType type) {
		submissionType = type;
		answers = record;
	}

	QuestionnaireFragment(CaseSubmission record, QuestionSet answers, FormType type) {
		submissionType = type;
		submissionRecord = record;
		this.answers = answers;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// The mode is set before the null check, so it applies even when there is no activity.
		mode = PasswordPolicyFragment.PasswordMode.QUESTIONNAIRE;
		if (activity == null) return;

		if (activity instanceof DiagnosisListener)
			resultCallback = (DiagnosisListener)activity;

		activityProgressBar = activity.findViewById(R.id.progressBar);

		// Registration happens in onCreate because the Activity Result API requires it before the
		// fragment starts.
		cameraPermissionCallback = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onCameraPermissionResult);
	}

	/**
	 * Handle messages sent from webpage javascript.
	 * Navigation operations are posted to the ui thread.
	 */
	@Override
	protected void handleJsMessage(JSONObject msg) {
		// Missing keys give an empty type and null data, so unknown or malformed messages fall
		// through with no effect.
		String type = msg.optString(activity.getString(R.string.type));
		JSONObject data = msg.optJSONObject(activity.getString(R.string.data));

		if (type.equals(activity.getString(R.string.webview_cancel_questionnaire))) {
			activity.runOnUiThread(this::exitQuestionnaire);

		} else if (type.equals(activity.getString(R.string.webview_submit_questionnaire_success))) {
			// The submit branch posts its own UI work from inside submitAnswers.
			submitAnswers(data);
			return;
		}
	}

	/**
	 * Associates saved answers with submission, then forwards the result on the ui thread.
	 */
	private void submitAnswers(final JSONObject data) {
		final JSONObject reportedData;
		// A null payload, such as a pre-check response without pre-answers, becomes an empty
		// object, so setAnswers always receives an object.
		if (data == null) {
			reportedData = new JSONObject();
		} else {
			reportedData = data;
		}

		// Runs on the calling thread, which is a background thread when reached from
		// loadQuestionnaire.
		answers.setAnswers(reportedData);

		// Other form types, such as ConsentForm, leave the record untouched; their answers reach
		// the activity in onSubmitted.
		if (submissionRecord != null && submissionType == FormType.SpotSubmission) {
			submissionRecord.setForm(answers);

		} else if (submissionRecord != null && submissionType == FormType.IntakeForm) {
			submissionRecord.setIntakeForm(answers);
		}

		activity.runOnUiThread(this::onSubmitted);
	}

	@Override
	protected void loadPageUrl() {
		if (activity == null || answers == null || webView == null) return;

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(
				WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
				// Returning true tells the web view this client handles the chooser, even when
				// nothing is opened.
				if (callback == null) return true;

				// Once the alert has been shown, the chooser opens even without camera permission,
				// so files can still be picked.
				if (hasCameraPermission() || hasShownPermissionAlert()) {
					QuestionnaireFragment.this.openFileChooser(callback, fileChooserParams);

				} else {
					// The callback is answered at once with an empty array, so this tap uploads
					// nothing and the user taps the input again after granting.
					callback.onReceiveValue(new Uri[0]);
					cameraPermissionCallback.launch(Manifest.permission.CAMERA);
				}

				return true;
			}
		});

		String slug = answers.getSlug();
		String name = activity.getIntent().getStringExtra(activity.getString(R.string.selectedConditionKey));
		String otherCondition = activity.getIntent().getStringExtra(activity.getString(R.string.selectedConditionValue));

		// Page 1 of the questionnaire for this slug.
		String url = String.format(activity.getString(R.string.url_questionnaire), slug, 1);
		// Without both condition extras there is nothing to pre-check, so the page loads directly
		// and is counted as having questions.
		if (StringUtils.isBlank(name) || StringUtils.isBlank(otherCondition)) {
			hasMoreQuestions = true;
			loadTokenUrl(url);
			return;
		}

		url = buildUrl(url, name, otherCondition);
		HttpRequest.setProgressVisible(activityProgressBar, true);

		// The toolbar stays hidden during the check; loadTokenUrl shows it again.
		toolbar.setVisibility(View.GONE);

		String checker = activity.getString(R.string.url_questionnaire_has_questions, slug);
		String checkQuestionUrl = WelleLorApplication.baseUrl + checker;
		checkQuestionUrl = buildUrl(checkQuestionUrl, name, otherCondition);

		// Effectively final copies for the background lambda.
		String finalUrl = url;
		String finalCheckQuestionUrl = checkQuestionUrl;
		// The network check runs off the UI thread.
		ThemeHelper.runInBackground(activity, () -> loadQuestionnaire(finalCheckQuestionUrl, finalUrl));
	}

	@Override
	protected void loadTokenUrl(String url) {
		// Every page load, direct or after the pre-check, makes the toolbar visible again.
		toolbar.setVisibility(View.VISIBLE);
		super.loadTokenUrl(url);
	}

	protected void exitQuestionnaire() {
		if (webView == null || activity == null) return;

		// Clearing history makes canGoBack false, so isItemEnabled no longer steps back inside the
		// page.
		webView.clearHistory();

		activity.onBackPressed();
	}

	@Override
	protected void setupCancelButton() {
		// Stores the toolbar that loadPageUrl hides and loadTokenUrl shows.
		toolbar = webViewContainer.findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_icon_appointment_cancel);
		toolbar.setNavigationOnClickListener(this::onNavigationClicked);
		ThemeHelper.styleToolbar(activity, toolbar);
	}

	@Override
	public FormType getViewType() {
		return submissionType;
	}

	/**
	 * Delivers the chooser result to the pending web callback: one Uri through parseResult,
	 * several through ClipData, for example three picked files giving a three-element array, and
	 * an empty array on cancel or null data.
	 */
	public void onActivityResult(int resultCode, Intent data) {
		if (filePathCallback == null) return;

		if (resultCode == Activity.RESULT_OK) {
			if (data == null) {
				filePathCallback.onReceiveValue(new Uri[]{});
			} else if (data.getClipData() == null && data.getData() != null) {
				filePathCallback.onReceiveValue(
					WebChromeClient.FileChooserParams.parseResult(resultCode, data));
			} else if (data.getClipData() != null) {
				ClipData clipData = data.getClipData();
				Uri[] uris = new Uri[clipData.getItemCount()];
				for (int i = 0; i < clipData.getItemCount(); i++) {
					uris[i] = clipData.getItemAt(i).getUri();
				}
				filePathCallback.onReceiveValue(uris);
			}
		} else {
			filePathCallback.onReceiveValue(new Uri[]{});
			filePathCallback = null;
			return;
		}

		filePathCallback = null;
	}

	@Override
	public void onLoadStart() {}

	@Override
	public void onLoadEnd() {}

	@Override
	public void setLoading(boolean visible) {
		HttpRequest.setProgressVisible(activityProgressBar, visible);
	}

	public void openFileChooser(ValueCallback<Uri[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {
		filePathCallback = uploadMsg;

		// Only the name of the callback is logged.
		AppLogger.logInfo(activity, "onShowFileChooser");

		Intent intent = fileChooserParams.createIntent();
		// Started from the activity, so the result is delivered to the activity's
		// onActivityResult, not to this fragment.
		activity.startActivityForResult(intent, 300);
	}

	@Override
	public boolean isItemEnabled(int index) {
		// Only index -1 is handled: it steps the web view back one page and returns true when it
		// has history, and returns false otherwise so the caller can act.
		if (index != -1) return false;

		final WebView webView = rootView.findViewById(R.id.webView);
		if (!webView.canGoBack()) return false;

		webView.goBack();
		return true;
	}

	private boolean hasCameraPermission() {
		if (activity == null) return false;

		return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	private boolean hasShownPermissionAlert() {
		if (activity == null) return false;

		SharedPreferences sharedPref = activity.getSharedPreferences(
			activity.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
		// The flag defaults to false until showCameraPermissionAlert stores true.
		return sharedPref.getBoolean(activity.getString(R.string.key_has_shown_file_upload_permission_alert), false);
	}

	/**
	 * Called with the camera permission result. If the permission is still missing, an alert is displayed
	 */
	private void onCameraPermissionResult(Boolean isGranted) {
		// Checks the live permission state instead of using isGranted.
		if (hasCameraPermission()) return;

		showCameraPermissionAlert();
	}

	public boolean isQuestionnaireLoaded() {
		return hasMoreQuestions;
	}

	private void showCameraPermissionAlert() {
		if (!(activity instanceof BaseActivity)) return;

		// The alert needs the BaseActivity dialog builder; the positive button's text is replaced
		// after the dialog is built.
		DialogInterface.OnClickListener onOpenSettings = this::onOpenSettingsClicked;
		DialogInterface.OnClickListener onCancel = QuestionnaireFragment::onCancelPermissionClicked;

		((BaseActivity)activity).buildTwoButtonDialog(
			activity.getString(R.string.alert_permission_file_upload),
			activity.getString(R.string.alert_title_permission_file_upload),
			onOpenSettings, onCancel)
			.getButton(DialogInterface.BUTTON_POSITIVE)
			.setText(R.string.alert_action_allow_camera);

		// The flag is stored when the alert is shown, so later file inputs open the chooser
		// directly.
		SharedPreferences sharedPref = activity.getSharedPreferences(
			activity.getString(R.string.shared_preferences),
			Context.MODE_PRIVATE);
		sharedPref.edit()
			.putBoolean(activity.getString(R.string.key_has_shown_file_upload_permission_alert), true)
			.apply();
	}

	/**
	 * Called on questionnaire webview completion. Forwards result to submission activity.
	 */
	private void onSubmitted() {
		// Returns quietly when the fragment is detached, since this runs from a posted UI task.
		Context context = getContext();
		if (context == null) return;

		// The first matching host wins: DiagnosisActivity gets the referral,
		// SubmissionWizardActivity a per-type update, PatientInformationActivity the answers if
		// its form fragment is added, and any other DiagnosisListener host is told it finished.
		if (context instanceof DiagnosisActivity) {
			((DiagnosisActivity)context).setDoctorReferral(submissionRecord);

		} else if (context instanceof SubmissionWizardActivity) {
			if (submissionType == FormType.SpotSubmission) {
				((SubmissionWizardActivity)context).onPolicyUpdated(submissionRecord);
				SpotNavigator.trackSpotQuestionnaireCompleted();
				MarketingEvents.reportQuestionsComplete(context);

			} else if (submissionType == FormType.IntakeForm) {
				((SubmissionWizardActivity)context).onPolicyUpdated(submissionRecord);
				SpotNavigator.trackIntakeFormCompleted(context);

			} else if (submissionType == FormType.ConsentForm) {
				((SubmissionWizardActivity)context).setConsentSignature(answers);
			}

		} else if (context instanceof PatientInformationActivity &&
				   ((PatientInformationActivity)context).questionnaireFormFragment.isAdded()) {
			((PatientInformationActivity)context).questionnaireFormFragment.onQuestionnaireSubmitted(answers);

		} else if (resultCallback != null) {
			resultCallback.onFinished();
		}
	}

	// region click
	private void onNavigationClicked(View v) {
		exitQuestionnaire();
	}

	/**
	 * Static because it only dismisses the dialog.
	 */
	private static void onCancelPermissionClicked(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private void onOpenSettingsClicked(DialogInterface dialog, int which) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// Opens this app's details page in system settings, where camera access can be allowed.
		Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
		intent.setData(uri);
		activity.startActivity(intent);
	}

	private void onRetryClicked(DialogInterface dialog, int which) {
		// Retry leaves the questionnaire rather than repeating the request.
		exitQuestionnaire();
	}
	// endregion

	// region question retrieval
	/**
	 * Check if the server returns questions for the current endpoint.
	 * If there are questions, continue; otherwise, skip the webview.
	 */
	private void loadQuestionnaire(String preExamUrl, final String questionnaireUrl) {
		// A null response counts as no connection. When the server reports no more questions, the
		// pre-answers are submitted first, so onSubmitted is posted to the UI thread ahead of
		// onConnectionResult.
		JSONObject json = HttpRequest.getJsonWithSuccessReport(activity, preExamUrl);
		boolean isConnected = json != null;
		if (isConnected) {
			// A missing key reads as false, which skips the page.
			hasMoreQuestions = json.optBoolean(activity.getString(R.string.has_more_questions));

			if (!hasMoreQuestions) {
				submitAnswers(json.optJSONObject(activity.getString(R.string.pre_answers)));
			}
		}

		activity.runOnUiThread(() -> onConnectionResult(isConnected, questionnaireUrl));
	}

	/**
	 * Called when server indicates whether there is a questionnaire.
	 * If there are no questions, the next step is shown. The webview is updated only if there are questions.
	 */
	private void onConnectionResult(boolean isConnected, String questionnaireUrl) {
		showQuestionnaire(isConnected, questionnaireUrl);
	}

	private void showQuestionnaire(boolean isConnected, String questionnaireUrl) {
		// Connected with questions loads the page; connected without questions advances a wizard
		// host; disconnected shows a retry dialog. Connected without questions in another host
		// does nothing beyond the earlier submission.
		HttpRequest.setProgressVisible(activityProgressBar, false);

		if (isConnected && isQuestionnaireLoaded()) {
			loadTokenUrl(questionnaireUrl);

		} else if (isConnected && activity instanceof SubmissionWizardActivity) {
			((SubmissionWizardActivity)activity).goToNextStep();

		} else if (!isConnected && activity instanceof BaseActivity) {
			DialogInterface.OnClickListener onRetry = this::onRetryClicked;
			((BaseActivity)activity).buildClickDialog(activity.getString(R.string.warning_retry_connection), "", onRetry);
		}
	}
	// endregion

	/**
	 * Build a url with a field and value appended as a query.
	 */
	private String buildUrl(String baseUrl, String field, String value) {
		// Returns the URL unchanged if either part is null. For example, field equal to the other
		// option with value Freckle appends the condition field, the name set to the other-form
		// label, and the other-condition set to Freckle; any other field appends the field and the
		// name set to the value.
		if (field == null || value == null) return baseUrl;

		Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
		builder.appendQueryParameter(activity.getString(R.string.mole_skin_condition), field);

		if (field.equals(activity.getString(R.string.field_option_other))) {
			// handle server question
			builder.appendQueryParameter(activity.getString(R.string.skin_condition_name), activity.getString(R.string.form_other));
			builder.appendQueryParameter(activity.getString(R.string.other_skin_condition), value);
		} else {
			builder.appendQueryParameter(activity.getString(R.string.skin_condition_name), value);
		}

		return builder.build().toString();
	}
}
