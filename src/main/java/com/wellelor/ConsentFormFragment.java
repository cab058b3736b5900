/*
 * Drives a doctor-side consent workflow on top of ConsentSignatureFragment. For a new patient it
 * first fetches and shows an intake questionnaire. It then lists the patient's available consent
 * forms, collects the patient's signature and then the doctor's, and submits. Network calls run
 * through ThemeHelper.runInBackground and hand their outcome back with activity.runOnUiThread, so
 * fields such as intakeForm are written on one thread and read on the other in that order. The
 * inherited step field, set from ConsentStep ordinals, selects what onSignatureConfirmed, onClick
 * and handleBackPressed do next, and submission runs as a chain: patient signature upload, then
 * onUploadFinished, the doctor signature upload if one was drawn, and finally submitConsent.
 */
package com.wellelor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsentFormFragment extends ConsentSignatureFragment
    implements GroupLoadTask.UploadCallback {

	/**
	 * Questionnaire parsed from the intake-form response. It is written by fetchIntakeForm on the
	 * background thread and read by onIntakeFormFetched and submitIntakeForm, and it stays null
	 * when the request or the parsing fails.
	 */
	private ExportableHolder intakeForm;
	/**
	 * File path of the doctor signature drawn in this session, from
	 * signatureView.saveAnnotatedImage. Null means none is captured. showDoctorSignatureScreen and
	 * a back press from the doctor confirmation clear it, and onUploadFinished uploads it only
	 * when it is set.
	 */
	private String doctorSignatureImage;
	/**
	 * Set only in onCreateView, when the session user is a Doctor. While it is null,
	 * uploadDoctorSignature and addExtraFields return without doing anything.
	 */
	private Doctor doctor;
	/**
	 * When true, onCreateView skips form loading and goes straight to onSignatureConfirmed, and
	 * onSignatureConfirmed skips the isFormSigned checks.
	 */
	private boolean pendingSignatureRefresh;

	/**
	 * Public no-argument constructor, which Android uses when it recreates a fragment.
	 */
	public ConsentFormFragment() {}

	/**
	 * Stores the patient and whether they are new on inherited fields; isNewPatient decides in
	 * onCreateView whether the intake form is fetched first.
	 */
	public ConsentFormFragment(Patient patient, boolean isNewPatient) {
		this.patient = patient;
		this.isNewPatient = isNewPatient;
	}

	/**
	 * Runs on the background thread started by startIntakeFormFetch. Every path ends in one
	 * runOnUiThread call to onIntakeFormFetched, which checks intakeForm to choose between the
	 * questionnaire and the consent list.
	 */
	private void fetchIntakeForm() {
		String urlString = WelleLorApplication.baseUrl + activity.getString(R.string.url_get_intake_form);
		// Declared outside the try so the catch can log the raw body that failed to parse. It
		// stays empty if the request itself threw.
		String rawResponse = "";

		try {
			JSONObject response = HttpRequest.getJson(activity, urlString);

			// With no response, control returns to the UI at once and intakeForm is left as it
			// was, so the consent list is shown instead.
			if (response == null) {
				activity.runOnUiThread(this::onIntakeFormFetched);
				return;
			}

			rawResponse = response.toString();

			// The form sits under the object key and then under the form key; a missing key throws
			// and is logged below.
			JSONObject jsonForm = response.getJSONObject(activity.getString(R.string.object))
					.getJSONObject(activity.getString(R.string.form));
			intakeForm = CaseSubmission.parseQuestionnaire(activity, jsonForm);
		} catch (Exception ex) {
			AppLogger.logException(activity, ex, getClass(), "Exception: " + ex.getMessage(),
					"", AppLogger.ActionType.read, rawResponse, urlString);
		}
		// Also reached after a caught exception, so the progress bar is hidden in that case too.
		activity.runOnUiThread(this::onIntakeFormFetched);
	}

	/**
	 * Falls back to the consent form list when there is no usable intake form, so a failed fetch
	 * still moves the flow on.
	 */
	private void onIntakeFormFetched() {
		HttpRequest.setProgressVisible(progressBar, false);

		if (intakeForm == null || intakeForm.getSource() == null) {
			loadConsentForms();
			return;
		}

		showIntakeForm();
	}

	/**
	 * Comparator for sortConsentForms. Forms whose obtained state differs are ordered by the
	 * negated flags. Two obtained forms compare by obtained date, and two forms that are not
	 * obtained compare by creation date, using DateFormatter.compareIsoDates.
	 */
	private static int compareConsentForms(ConsentForm form1, ConsentForm form2) {
		int compare = Boolean.compare(form1.isObtained(), form2.isObtained());

		// Example: form1 is obtained and form2 is not, so compare is 1. The negated flags then
		// give Boolean.compare(false, true) = -1, so form1 sorts first. After the reverse in
		// sortConsentForms, the forms that are not obtained lead the list.
		if (compare != 0)
			return Boolean.compare(!form1.isObtained(), !form2.isObtained());

		// Both flags are equal here: both true compares obtained dates, and both false falls
		// through to creation dates.
		if (form1.isObtained() && form2.isObtained())
			return DateFormatter.compareIsoDates(form1.getObtainedDate(),
					form2.getObtainedDate());

		return DateFormatter.compareIsoDates(form1.getCreationDate(), form2.getCreationDate());
	}

	private void onIntakeFormSubmitted(boolean success) {
		handleSubmitResult(success);
	}

	/**
	 * Both submit callbacks lead into handleSubmitResult; a caught exception in submitIntakeForm
	 * counts as a failure.
	 */
	private void onIntakeFormSubmitFailed() {
		handleSubmitResult(false);
	}

	/**
	 * Runs in the background from onUploadFinished. It scales the drawn doctor signature to the
	 * height_text_edit pixel height, wraps it as a base64 data string and posts it to the doctor's
	 * signature URL. It then loads the returned signature object into doctor and saves doctor
	 * through DoctorDatabase. Past the early return, the outcome is always sent to the UI through
	 * onDoctorSignatureUploaded.
	 */
	private void uploadDoctorSignature() {
		// Without an activity or a doctor there is no URL to build, and no callback is posted.
		if (activity == null || doctor == null) return;

		String signUrl = WelleLorApplication.baseUrl + activity.getString(
				R.string.url_doctor_signature, doctor.getSsid());

		boolean succeeded = false;

		try {
			JSONObject signature = new JSONObject();
			int height = activity.getResources().getDimensionPixelOffset(R.dimen.height_text_edit);
			byte[] imageBytes = BitmapUtils.loadScaledBytes(activity, doctorSignatureImage, height);
			String imageData = activity.getString(R.string.base64_string_data,
					Base64.encodeToString(imageBytes, Base64.DEFAULT));
			signature.accumulate(activity.getString(R.string.base64_image), imageData);

			String sigString = signature.toString();

			AppLogger.logInfo(activity, "Doctor signature length: " + sigString.length());

			String sigResponse = HttpRequest.postRequest(activity, signUrl, sigString, null);
			JSONObject sigJson = new JSONObject(sigResponse);

			JSONObject jsonResponse = sigJson.getJSONObject(activity.getString(R.string.response));

			String jsonResult = jsonResponse.getString(activity.getString(R.string.result));
			String okay = activity.getString(R.string.success);
			// succeeded is set before the signature object is read, so an exception while reading
			// it or saving the doctor is logged but leaves the result as already set.
			succeeded = jsonResult.equals(okay);

			JSONObject jsonObject = sigJson.getJSONObject(
					activity.getString(R.string.object));
			JSONObject jsonSignature = jsonObject.getJSONObject(
					activity.getString(R.string.signature));
			// Updates doctor from the returned signature object, passing R.string.link. The
			// updated doctor is then stored through DoctorDatabase.
			doctor.loadConsentSignature(activity, jsonSignature, R.string.link);

			DoctorDatabase accountStore = new DoctorDatabase(activity);
			accountStore.saveDoctor(doctor);
		} catch (Exception ex) {
			AppLogger.logWarning(activity, ex, getClass(), "Exception: " + ex.getMessage(),
					-1, "",
					AppLogger.ActionType.create,
					SyncedRecord.EntityType.OTHER);
		}

		// Copied into an effectively final local so the lambda can capture it.
		boolean finalSucceeded = succeeded;
		activity.runOnUiThread(() -> onDoctorSignatureUploaded(finalSucceeded));
	}

	private void onDoctorSignatureUploaded(boolean succeeded) {
		onDoctorSignatureSaved(succeeded);
	}

	/**
	 * Called after the delay in showDoctorSignatureScreen. It stops any animation still running on
	 * consentHeader, then shows the drawing view with the doctor's header and the provider
	 * signature title.
	 */
	private void resetSignatureView() {
		consentHeader.clearAnimation();
		consentHeader.animate().cancel();

		hideSignatureViews();
		showSignView();
		showHeader(doctor);
		setConsentListHeader(activity.getString(R.string.title_provider_signature));
	}

	/**
	 * First link of the submission chain, reached when no earlier branch of onSignatureConfirmed
	 * applies. With a patient signature path, it caches the scaled image bytes on a
	 * PatientInformationActivity host and on patient, then starts a GroupLoadTask with the path.
	 * With no path it goes straight to onUploadFinished.
	 */
	protected void uploadPatientSignature() {
		super.submitForm();

		// The base submit (which acts only inside the wizard) has already run, even when activity
		// is null.
		if (activity == null) return;
		if (signaturePath != null) {
			if (activity instanceof PatientInformationActivity) {
				int height = activity.getResources().
						getDimensionPixelOffset(R.dimen.height_text_edit);
				byte[] imageBytes = BitmapUtils.loadScaledBytes(activity, signaturePath, height);
				((PatientInformationActivity) activity).setConsentSignature(signaturePath,
						imageBytes);
				patient.setConsentSignature(imageBytes);
			}

			HttpRequest.executeTask(activity, new GroupLoadTask(activity, patient,
					signaturePath, progressBar));
		}
		else onUploadFinished();
	}

	/**
	 * UploadCallback method and the next link of the chain. A drawn doctor signature is uploaded
	 * in the background first, and its result later leads to submitConsent; with no drawing, the
	 * consent is submitted right away.
	 */
	@Override
	public void onUploadFinished() {
		if (activity == null) return;

		if (doctorSignatureImage != null) { // A doctor signature has been captured
			HttpRequest.setProgressVisible(progressBar, true);
			ThemeHelper.runInBackground(activity, this::uploadDoctorSignature);
			return;
		}

		submitConsent();
	}

	/**
	 * Both the patient drawing step and the doctor drawing step count as signature steps.
	 */
	@Override
	protected boolean isSignatureStep() {
		return step == ConsentStep.Signature.ordinal() ||
				step == ConsentStep.DoctorSignature.ordinal();
	}

	/**
	 * For the doctor, either a signature drawn now or one already stored counts as complete; the
	 * patient case keeps the base rule.
	 */
	@Override
	protected boolean isSignatureComplete(UserProfile user) {
		if (user instanceof Doctor)
			return doctorSignatureImage != null || user.hasConsentSignature();

		return super.isSignatureComplete(user);
	}

	/**
	 * onCreateView reads this flag to choose its start path, so it must be set before the view is
	 * created to affect start-up.
	 */
	protected void setPendingSignatureRefresh(boolean pending) {
		pendingSignatureRefresh = pending;
	}

	/**
	 * For the doctor, a form needs signing only when a form is selected and that form requires the
	 * doctor's signature.
	 */
	@Override
	protected boolean isFormSigned(UserProfile user) {
		if (user instanceof Doctor)
			return selectedForm != null && selectedForm.isRequiredToSignByDoctor();

		return super.isFormSigned(user);
	}

	/**
	 * Picks the next screen after a signature step. The checks run in order: patient drawing,
	 * patient confirmation, doctor drawing, doctor confirmation, then upload. Example: the patient
	 * has signed and step is SignConfirmation, and the doctor must sign but has neither a drawn
	 * nor a stored signature, so the third branch opens the doctor drawing screen.
	 */
	@Override
	protected void onSignatureConfirmed() {
		if (activity == null) return;

		boolean sigComplete = isSignatureComplete(patient);
		boolean doctorSigComplete = isSignatureComplete(doctor);
		boolean formSigned = true;
		boolean doctorFormSigned;

		// On a refresh with a patient, doctorFormSigned is false, so only the patient branches or
		// the upload can follow. With no patient, formSigned is false, and only the doctor
		// branches and the upload remain.
		if (!pendingSignatureRefresh) {
			formSigned = isFormSigned(patient);
			doctorFormSigned = isFormSigned(doctor);
		}
		else if (patient != null) {
			doctorFormSigned = false;
		}
		else { // Without a patient only the doctor signature is refreshed
			doctorFormSigned = true;
			formSigned = false;
		}

		// The step checks stop a confirmation from being shown again while the flow is already on
		// a confirmation screen. With both signatures complete, reaching DoctorSignConfirmation
		// leads to the upload.
		if (formSigned && !sigComplete)
			startSignature();
		else if (formSigned && step != ConsentStep.SignConfirmation.ordinal() &&
				step != ConsentStep.DoctorSignConfirmation.ordinal())
			showConfirmation(patient, signaturePath);
		else if (doctorFormSigned && !doctorSigComplete)
			showDoctorSignatureScreen();
		else if (doctorFormSigned && step != ConsentStep.DoctorSignConfirmation.ordinal())
			showConfirmation(doctor, doctorSignatureImage);
		else
			uploadPatientSignature();
	}

	/**
	 * On success the questionnaire is hidden and the step moves to the consent form list; on
	 * failure an error dialog asks the user to try again.
	 */
	protected void handleSubmitResult(boolean succeeded) {
		if (succeeded) {
			hideQuestionnaire();
			loadConsentForms();
		}
		else {
			showTryAgainError();
		}
	}

	/**
	 * Adds signing metadata to the submitted form JSON, with one timestamp shared by every date
	 * field added here. Nothing is added without a doctor, not even the patient field.
	 */
	@Override
	protected void addExtraFields(JSONObject formJson) {
		if (activity == null || formJson == null || doctor == null) return;

		try {
			String curDate = DateFormatter.isoTimestamp(0);

			// The patient date is sent only when the selected form needs the patient's signature
			// and the patient has one.
			if (selectedForm != null && selectedForm.isRequiredToSign() && patient != null &&
					patient.hasConsentSignature())
				formJson.accumulate(activity.getString(R.string.signed_by_patient_on), curDate);

			// The doctor id and the doctor date are sent only together, when the form needs the
			// doctor's signature and the doctor has one stored.
			if (selectedForm != null && selectedForm.isRequiredToSignByDoctor() &&
					doctor.hasConsentSignature()) {
				formJson.accumulate(activity.getString(R.string.signed_by_doctor_id), doctor.getSsid());
				formJson.accumulate(activity.getString(R.string.signed_by_doctor_on), curDate);
			}
		} catch (Exception ex) {
			AppLogger.logWarning(activity, ex, getClass(), "Exception: " + ex.getMessage(),
					-1, "", AppLogger.ActionType.update,
					SyncedRecord.EntityType.OTHER);
		}
	}

    /**
     * Returns the step to stay on after a back press, undoing one screen of the doctor flow before
     * handing over to the base class. Order matters: leaving DoctorSignConfirmation falls through
     * into the DoctorSignature handling below.
     */
    @Override
	public int handleBackPressed() {
	    AppLogger.logInfo(activity, "DermEnginePatientFormsFragment onBackPressed");
    	 // Inside the intake questionnaire, the child fragment consumes back and the step is kept,
    	 // either when it is past its first section or when it is a QuestionnaireFragment.
    	 if (step == ConsentStep.IntakeForm.ordinal()) {
             if (questionnaireFragment instanceof BaseQuestionFragment &&
					 ((BaseQuestionFragment)questionnaireFragment).currentSection > 0) {
                 ((BaseQuestionFragment)questionnaireFragment).isItemEnabled(-1);
                 return step;
             }
             if (questionnaireFragment instanceof QuestionnaireFragment) {
                 ((BaseQuestionFragment)questionnaireFragment).isItemEnabled(-1);
                 return step;
             }
         }

         // Drops the drawn doctor image. If the doctor has no stored signature, the drawing screen
         // opens again; otherwise handling continues as if at DoctorSignature.
         if (step == ConsentStep.DoctorSignConfirmation.ordinal()) {
        	 doctorSignatureImage = null;

        	 if (!isSignatureComplete(doctor)) {
        		 showDoctorSignatureScreen();
        		 return step;
        	 }

        	 step = ConsentStep.DoctorSignature.ordinal();
        }

        if (step == ConsentStep.DoctorSignature.ordinal()) {
            resetTransform(toolbar);

            // If the patient's part is done, back returns to the patient confirmation. Otherwise
            // the step is set to Signature before the base class handles the press.
            if (isFormSigned(patient) && isSignatureComplete(patient)) {
            	showHeader(patient);
            	showConfirmation(patient, signaturePath);
            	return step;
            }

            step = ConsentStep.Signature.ordinal();
            return super.handleBackPressed();
        }

		return super.handleBackPressed();
	}

	/**
	 * Only a session user who is a Doctor starts any flow; for any other user the view is returned
	 * with nothing loaded.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		View fragView = super.onCreateView(inflater, container, savedState);

		if (fragView == null || activity == null) return fragView;

		UserProfile user = SessionState.getUser(activity);

		if (!(user instanceof Doctor)) return fragView;

		doctor = (Doctor)user;

		// Three start paths. A pending refresh posts onSignatureConfirmed to a later pass of the
		// UI thread, after this view is returned. A new patient gets the intake form first, and
		// any other patient goes straight to the consent list.
		if (pendingSignatureRefresh)
			fragView.post(this::onSignatureConfirmed);
		else if (isNewPatient)
			startIntakeFormFetch();
		else
			loadConsentForms();

		return fragView;
	}

	/**
	 * Runs in the background from loadConsentForms. It appends each available consent form of the
	 * patient to the inherited consentForms list, sorts the list and hands back to the UI. A parse
	 * error stops the loop, leaves the forms added so far unsorted, and still calls
	 * onConsentsLoaded; without an activity or a patient, nothing is posted back.
	 */
	private void fetchAvailableConsents() {
		if (activity == null || patient == null) return;

		String urlString = WelleLorApplication.baseUrl + activity.getString(
				R.string.url_available_consents, patient.getSsid());

		JSONObject response = HttpRequest.getJson(activity, urlString);

		if (response == null) {
			activity.runOnUiThread(this::onConsentsLoaded);
			return;
		}

		try {
			JSONObject jsonObject = response.getJSONObject(activity.getString(R.string.object));
			JSONArray jsonForms = jsonObject.getJSONArray(
					activity.getString(R.string.available_consent_forms));

			for (int i = 0; i < jsonForms.length(); ++i) {
				JSONObject jsonForm = jsonForms.getJSONObject(i);
				ConsentForm consentForm = ConsentForm.fromJson(activity, jsonForm);
				consentForms.add(consentForm);
			}

			sortConsentForms();
		} catch (Exception ex) {
			AppLogger.logWarning(activity, ex, getClass(), "Exception: " + ex.getMessage(),
					patient.getId(), "", AppLogger.ActionType.read,
					SyncedRecord.EntityType.OTHER);
		}

		activity.runOnUiThread(this::onConsentsLoaded);
	}

	/**
	 * For a new patient with no forms, a SkipListener host is told that loading changed, and no
	 * list is shown. Otherwise the list is shown, even when it is empty.
	 */
	private void onConsentsLoaded() {
		HttpRequest.setProgressVisible(progressBar, false);

		if (consentForms.size() <= 0 && isNewPatient) {
			if (activity instanceof SkipListener)
				((SkipListener)activity).onLoadingChanged(true);
		}
		else
			showFormList(consentForms);
	}

	/**
	 * Handles the doctor steps. Save while drawing stores the annotated image path and shows the
	 * doctor confirmation, and reobtain on that confirmation opens a fresh drawing screen. Every
	 * other click goes to the base class.
	 */
	@Override
	public void onClick(View button) {
    	 if (button.getId() == R.id.buttonSave &&
    			 step == ConsentStep.DoctorSignature.ordinal()) {
    		 doctorSignatureImage = signatureView.saveAnnotatedImage();
    		 showConfirmation(doctor, doctorSignatureImage);
    	 }
    	 else if (button.getId() == R.id.reobtainButton &&
    			 step == ConsentStep.DoctorSignConfirmation.ordinal()) {
    		 showDoctorSignatureScreen();
    	 }
    	 else
    		 super.onClick(button);
	}

	@Override
	public void onUploadError(String error) {

	}

	/**
	 * The step is set first, so the fragment is already at the list step while the fetch runs.
	 */
	private void loadConsentForms() {
		step = ConsentStep.ConsentFormList.ordinal();
		HttpRequest.setProgressVisible(progressBar, true);
		ThemeHelper.runInBackground(activity, this::fetchAvailableConsents);
    }

	/**
	 * Shows the intake questionnaire in the questionnaire_layout container with a Next label.
	 * onQuestionnaireSubmitted recognises its submission by the IntakeForm step set here.
	 */
	private void showIntakeForm() {
		hideSignatureViews();

		step = ConsentStep.IntakeForm.ordinal();
		questionnaireFragment = new BaseQuestionFragment(intakeForm.getSource(), getString(R.string.next), BaseQuestionFragment.FormType.IntakeForm);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.questionnaire_layout, questionnaireFragment)
                .commit();
	}

	/**
	 * The error dialog appears only when the host is a BaseActivity; the progress bar is hidden in
	 * either case.
	 */
	private void showTryAgainError() {
		HttpRequest.setProgressVisible(progressBar, false);
		if (!(activity instanceof BaseActivity)) return;
		((BaseActivity)activity).buildErrorDialog(getString(R.string.error_try_again));
	}

	/**
	 * If the doctor signature was saved, the flow continues to submitConsent; if not, the retry
	 * error is shown and the step is left unchanged.
	 */
	private void onDoctorSignatureSaved(boolean succeeded) {
		HttpRequest.setProgressVisible(progressBar, false);

		if (succeeded)
			submitConsent();
		else
			showTryAgainError();
	}

	/**
	 * Opens the doctor drawing step. Coming from a confirmation screen, the header views hide with
	 * animation and resetSignatureView runs after duration_animation_progress. From any other step
	 * they hide without animation, and the reset is posted with zero delay.
	 */
	private void showDoctorSignatureScreen() {
		if (activity == null || consentHeader == null) return;

    	// Evaluated before step is reassigned on the next line.
    	final boolean animated = isConfirmationStep();

    	step = ConsentStep.DoctorSignature.ordinal();
    	// Each new drawing starts empty, so isSignatureComplete(doctor) rests on the stored
    	// signature until Save is pressed.
    	doctorSignatureImage = null;

		animateVisibility(consentHeader, false, animated);
		animateVisibility(activity.findViewById(R.id.
				background_header_confirmation), false, animated);
		animateVisibility(activity.findViewById(R.id.consentImageView), false, animated);
		int animDuration = animated ?
				activity.getResources().getInteger(R.integer.duration_animation_progress) : 0;

		consentHeader.postDelayed(this::resetSignatureView, animDuration);
	}

	/**
	 * Sorts with compareConsentForms and then reverses. The result is the comparator's order
	 * flipped: forms that are not obtained come first, and the date order within each group is
	 * reversed.
	 */
	private void sortConsentForms() {
		if (consentForms == null || consentForms.size() == 0) return;
		Collections.sort(consentForms, ConsentFormFragment::compareConsentForms);
		Collections.reverse(consentForms);
	}

	private void startIntakeFormFetch() {
    	HttpRequest.setProgressVisible(progressBar, true);
        ThemeHelper.runInBackground(activity, this::fetchIntakeForm);
	}

	@Override
	void showFormList(ArrayList<ConsentForm> consentForms) {
		setConsentListHeader(activity.getString(R.string.consent_forms));
		super.showFormList(consentForms);
	}

	/**
	 * For the doctor, this marks the DoctorSignConfirmation step and retitles the header. A null
	 * from the base class means nothing was shown, and the step is left unchanged.
	 */
	@Override
	protected View showConfirmation(UserProfile user, String imageFilePath) {
		View header = super.showConfirmation(user, imageFilePath);

		if (header == null) return null;

		if (user instanceof Doctor) {
			step = ConsentStep.DoctorSignConfirmation.ordinal();
			((TextView)header.findViewById(R.id.toolbar_title)).
					setText(R.string.title_provider_signature);
		}

		return header;
	}

	/**
	 * Titles the PDF page with the selected form's name, or with an empty title when no form is
	 * selected.
	 */
	@Override
	void showPdfView(Bitmap imageFromPDF, int pageNumber, int pageCount) {
		String title = selectedForm != null ? selectedForm.getName() : "";
		setConsentListHeader(title);
		super.showPdfView(imageFromPDF, pageNumber, pageCount);
	}

	/**
	 * At the intake step, the answers are posted in the background by submitIntakeForm;
	 * questionnaires at any other step go to the base class.
	 */
	@Override
	protected void onQuestionnaireSubmitted(QuestionSet questionSet) {
		if (step == ConsentStep.IntakeForm.ordinal()) {
			HttpRequest.setProgressVisible(progressBar, true);
			ThemeHelper.runInBackground(activity, this::submitIntakeForm);
		}
		else
			super.onQuestionnaireSubmitted(questionSet);
	}

    /**
     * Posts the intake answers with form_id and patient_id added, and reports whether the server's
     * result string equals success. Any exception, including a missing response key, is logged and
     * reported as a failure through onIntakeFormSubmitFailed.
     */
    private void submitIntakeForm() {
		String urlString = WelleLorApplication.baseUrl + activity.getString(R.string.url_post_intake_form);

		try {
			JSONObject jsonObject = intakeForm.toJson(activity);
			jsonObject.accumulate(activity.getString(R.string.form_id), intakeForm.getSource().getId());
			jsonObject.accumulate(activity.getString(R.string.patient_id), patient.getSsid());
			String json = jsonObject.toString();
			String result = HttpRequest.postRequest(activity, urlString, json, null);
			JSONObject jsonResponse = new JSONObject(result);

			jsonResponse = jsonResponse.getJSONObject(activity.getString(R.string.response));

			String jsonResult = jsonResponse.getString(activity.getString(R.string.result));
			String okay = activity.getString(R.string.success);
			boolean succeeded = jsonResult.equals(okay);

			// Completion is tracked only when the server reports success.
			if (succeeded)
				SpotNavigator.trackIntakeFormCompleted(activity);

			activity.runOnUiThread(() -> onIntakeFormSubmitted(succeeded));
		} catch (Exception ex) {
			AppLogger.logWarning(activity, ex, getClass(), "Exception: " + ex.getMessage(),
					-1, "",
					AppLogger.ActionType.create,
					SyncedRecord.EntityType.OTHER);
			activity.runOnUiThread(this::onIntakeFormSubmitFailed);
		}
    }

}
