/*
 * Drives a step-by-step consent flow inside one fragment, tracking the current screen as the
 * ordinal of ConsentStep in the step field. A form is chosen from a list and its PDF page is
 * shown; the sign button then either loads a questionnaire in the background or goes straight on
 * to signing. A rotated signature pad, a confirmation screen and finally a background POST of the
 * consent follow, with the result handed back to the host activity. Each screen is built by
 * clearing and refilling the shared annotationView container, and handleBackPressed walks the same
 * steps in reverse using the PDF page cached by showPdfView.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.drmolescope.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ConsentSignatureFragment extends Fragment implements View.OnClickListener {

    /**
     * File path of the signature drawn on the pad; null until the save button is pressed, and
     * cleared again whenever a new signature is started or the confirmation screen is backed out
     * of.
     */
    protected String signaturePath;
    protected Activity activity;
    protected Patient patient;
    protected String formName;
    protected ConsentForm selectedForm;
    private Button signButton;
    private RelativeLayout signButtonContainer;
    private ViewGroup annotationView;
    private View placeholderView;
    private View drawSignatureText;
    private View saveButton;
    private View clearButton;
    protected ProgressBar progressBar;
    protected ViewGroup consentHeader;
    protected View bodyMapView;
    private View line;
    protected ImageView profileImage;
    protected TextView headerName;
    protected TextView headerHealthId;
    protected TextView headerAge;
    protected TextView headerDob;
    protected ImageView headerGenderIcon;
    protected Toolbar toolbar;
    /**
     * The drawing pad created by showSignView; the clear and save clicks act on whichever instance
     * was created last.
     */
    protected MappingOverlay signatureView;
    private Button skipButton;
    private RelativeLayout questionnaireLayout;
    protected Fragment questionnaireFragment;
    protected ArrayList<ConsentForm> consentForms;
    protected boolean isNewPatient;
    /**
     * The page, page count and current page from the last showPdfView call, kept so back
     * navigation can redraw the PDF without downloading it again.
     */
    private Bitmap pdfPage;
    private int pageCount;
    /**
     * Stored as the ordinal of ConsentStep rather than the enum, which is why handleBackPressed
     * can switch on plain numbers.
     */
    protected int step = ConsentStep.ConsentFormList.ordinal();
    /**
     * Loaded by loadQuestionnaire and replaced by onQuestionnaireSubmitted; its answers go into
     * the consent POST when it is set.
     */
    private QuestionSet questionnaire;
    private int currentPage;

    /**
     * Screens of the flow in order; only the first five are set by this class, and the ordinals
     * are compared directly against step.
     */
    enum ConsentStep {
        ConsentFormList,
        ConsentFormPdf,
        Questionnaire,
        Signature,
        SignConfirmation,
        IntakeForm,
        DoctorSignature,
        DoctorSignConfirmation
    }

    /**
     * No-argument constructor for fragment recreation; in that case consentForms stays null until
     * onCreate swaps in an empty list.
     */
    public ConsentSignatureFragment() {
    }

    ConsentSignatureFragment(Patient patient, String formName, ArrayList<ConsentForm> consentForms) {
        this.formName = formName;
        this.patient = patient;
        this.consentForms = consentForms;
        step = ConsentStep.ConsentFormList.ordinal();
    }

    /**
     * Hook that lets subclasses add keys to the consent POST body; it runs after the id, patient
     * and questionnaire fields are put and before the body is serialized.
     */
    protected void addExtraFields(JSONObject postData) { }

    /**
     * Runs on a background thread via ThemeHelper.runInBackground. Any failure is only logged,
     * leaving questionnaire at its earlier value, possibly null.
     */
    private void loadQuestionnaire() {
        int selectedFormId = -1;
        try {
            selectedFormId = selectedForm.getQuestionnaireId();
            String url = WelleLorApplication.baseUrl +
                    activity.getString(R.string.url_consent_forms, selectedFormId);
            JSONObject response = HttpRequest.getJson(activity, url);
            questionnaire = QuestionSet.fromJson(
                    activity, response.getJSONObject(activity.getString(R.string.object)));

        } catch (Exception e) {
            AppLogger.logWarning(activity, e, getClass(),
                    "Exception: " + e.getMessage(), selectedFormId, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
        }
        // Always posted back to the UI thread, even after a failure; showQuestionnaire then
        // handles a null questionnaire by showing an error and finishing the activity.
        activity.runOnUiThread(this::onQuestionnaireLoaded);
    }

    /**
     * Produces an empty object when no questionnaire was loaded, so the POST always carries a
     * questionnaire_data key. Otherwise it returns the answers with the questionnaire id added
     * under form_id.
     */
    private JSONObject buildQuestionnaireJson() {
        if (questionnaire == null) {
            return new JSONObject();
        } else {
            JSONObject data = questionnaire.buildAnswersJson(activity);
            try {
                data.put(activity.getString(R.string.form_id), questionnaire.getId());
            } catch (Exception e) {
                AppLogger.logWarning(activity, e, getClass(),
                        "Exception: " + e.getMessage(), questionnaire.getId(), null, AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
            }
            return data;
        }
    }

    private void onQuestionnaireLoaded() {
        setProgressVisible(false);
        showQuestionnaire();
    }

    private void onConsentObtained(boolean status) {
        notifyResult(status);
    }

    private void onToolbarBackClicked(View view) {
        activity.onBackPressed();
    }

    private void onConfirmationBackClicked(View view) {
        handleBackPressed();
    }

    private void onFormItemClicked(
            ArrayList<ConsentForm> forms, AdapterView<?> parent, View view, int position, long id) {
        selectForm(forms, position);
    }

    /**
     * Background half of submitConsent: it builds the POST body, sends it, and treats the upload
     * as successful only when the response text contains the success string. Any exception,
     * including a null response, leaves the result false.
     */
    private void obtainConsentInBackground() {
        AppLogger.logInfo(activity, "In ConsentSignatureFragment, ObtainConsentTask: doInBackground");
        String url = WelleLorApplication.baseUrl + activity.getString(R.string.url_obtain_consent);
        JSONObject postData = new JSONObject();
        boolean uploadSuccessful = false;
        try {
            postData.accumulate(activity.getString(R.string.id), selectedForm.getId());
            postData.accumulate(activity.getString(R.string.patient_id), patient.getSsid());
            JSONObject questionnaireData = buildQuestionnaireJson();
            postData.accumulate(activity.getString(R.string.questionnaire_data), questionnaireData);
            addExtraFields(postData);
            String postContent = postData.toString();
            String response = HttpRequest.postRequest(activity, url, postContent, null);
            uploadSuccessful = response.contains(activity.getString(R.string.success));
            if (uploadSuccessful) {
                SpotNavigator.trackConsentFormCompleted(activity);
            }
        } catch (Exception e) {
            AppLogger.logWarning(activity, e, getClass(),
                    "Exception: " + e.getMessage(), -1, "", AppLogger.ActionType.create, SyncedRecord.EntityType.OTHER);
        }
        // Copied into a final local because the lambda below may only capture effectively final
        // variables.
        boolean uploadStatus = uploadSuccessful;
        activity.runOnUiThread(() -> onConsentObtained(uploadStatus));
    }

    /**
     * SkipListener is checked first, so a host that is also a SubmissionWizardActivity only gets
     * onLoadingChanged. Any other host gets only the progress bar hidden.
     */
    private void notifyResult(Boolean status) {
        setProgressVisible(false);
        if (activity instanceof SkipListener) {
            ((SkipListener) activity).onLoadingChanged(status);
        } else if (activity instanceof SubmissionWizardActivity) {
            ((SubmissionWizardActivity) activity).onPaymentResult(status);
        }
    }

    /**
     * Forms already marked obtained are ignored, so tapping a signed row does nothing and
     * selectedForm keeps its earlier value.
     */
    private void selectForm(ArrayList<ConsentForm> forms, int position) {
        ConsentForm form = forms.get(position);
        if (!form.isObtained()) {
            setProgressVisible(true);
            selectedForm = form;
            // The download is asynchronous; the progress bar stays visible until a later
            // showPdfView or notifyResult call hides it.
            ConsentFormDownloader.downloadConsentFormAsync(activity, form);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers recreation through the no-argument constructor, where no list was passed in.
        if (consentForms == null) {
            consentForms = new ArrayList<>();
        }
    }

    /**
     * Reverses one step of the flow and returns the step now shown, or -1 when this fragment had
     * no earlier screen to go back to. For example, from Signature (3) on a form with
     * questionnaire id 5 it shows the questionnaire and returns 2.
     */
    public int handleBackPressed() {
        AppLogger.logInfo(activity, "In ConsentSignatureFragment, back button pressed");
        // Leaving the confirmation screen discards the drawn signature. If the patient has no
        // stored signature either, the pad is reopened and the Signature ordinal is returned;
        // otherwise the step drops to Signature and falls through to case 3 below.
        if (step == ConsentStep.SignConfirmation.ordinal()) {
            signaturePath = null;
            if (!isSignatureComplete(patient)) {
                startSignature();
                return step;
            } else {
                step = ConsentStep.Signature.ordinal();
            }
        }
        // Step ordinals: 1 = ConsentFormPdf, 2 = Questionnaire, 3 = Signature
        switch (step) {
            case 3:
                // Undoes the 90-degree rotation and offsets that showSignView applied to the
                // toolbar before the previous screen is shown.
                setToolbarVisible(true);
                resetTransform(toolbar);
                // Here a questionnaire id of 0 or more counts as having a questionnaire, matching
                // the sign-button branch in onClick.
                if (selectedForm != null && selectedForm.getQuestionnaireId() >= 0) {
                    showQuestionnaire();
                } else {
                    showPdfView(pdfPage, pageCount, currentPage);
                }
                break;
            case 2:
                Fragment fragment = questionnaireFragment;
                // A navigator that still reports item -1 as enabled keeps the questionnaire on
                // screen, and the step is returned unchanged. A questionnaire fragment that is not
                // a ContentView never leaves this step through back.
                if (fragment instanceof ContentView
                        && !((ContentView) fragment).isItemEnabled(-1)) {
                    hideQuestionnaire();
                    showPdfView(pdfPage, pageCount, currentPage);
                }
                break;
            case 1:
                // Going back from the PDF clears it from the container before the list is added
                // again at index 0, and drops the cached page so it is not redrawn later.
                annotationView.removeAllViews();
                signButtonContainer.setVisibility(View.GONE);
                showFormList(consentForms);
                pdfPage = null;
                break;
            default:
                // Covers the form list and any step not listed above; step itself is left
                // unchanged.
                return -1;
        }
        return step;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout parameters are replaced so the root fills the width but only wraps its content in
        // height.
        View view = inflater.inflate(R.layout.activity_patient_information_consent, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity = getActivity();
        // Without an attached activity, the view is returned with every field still null, so none
        // of the flow methods can run.
        if (activity == null) {
            return view;
        }
        progressBar = view.findViewById(R.id.progressBar);
        // Both sign buttons exist in the layout; only the one for the current app flavour is kept
        // and the other is hidden, and onClick accepts either id.
        if (WelleLorApplication.isSkinApp()) {
            signButton = view.findViewById(R.id.buttonSign_skin_app);
            view.findViewById(R.id.buttonSign).setVisibility(View.GONE);
        } else {
            signButton = view.findViewById(R.id.buttonSign);
            view.findViewById(R.id.buttonSign_skin_app).setVisibility(View.GONE);
        }
        signButtonContainer = view.findViewById(R.id.buttonSignContainer);
        annotationView = view.findViewById(R.id.annotationView);
        placeholderView = view.findViewById(R.id.placeholderConsent);
        drawSignatureText = view.findViewById(R.id.drawSignatureText);
        saveButton = view.findViewById(R.id.buttonSave);
        clearButton = view.findViewById(R.id.buttonClear);
        consentHeader = view.findViewById(R.id.consentHeader);
        bodyMapView = view.findViewById(R.id.bodyMapView);
        line = view.findViewById(R.id.line);
        profileImage = view.findViewById(R.id.consentSignatureProfileImage);
        headerName = view.findViewById(R.id.headerName);
        headerHealthId = view.findViewById(R.id.headerHealthID);
        headerAge = view.findViewById(R.id.headerAgeField);
        headerDob = view.findViewById(R.id.headerDobField);
        headerGenderIcon = view.findViewById(R.id.headerGenderIcon);
        skipButton = view.findViewById(R.id.skip_btn);
        questionnaireLayout = view.findViewById(R.id.questionnaire_layout);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onToolbarBackClicked);
        clearButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // A SubmissionWizardActivity host skips the list and starts downloading the first form
        // right away, so consentForms must hold at least one form there. Other hosts show the list
        // only when it is non-empty.
        if (activity instanceof SubmissionWizardActivity) {
            setProgressVisible(true);
            selectedForm = consentForms.get(0);
            ConsentFormDownloader.downloadConsentFormAsync(activity, selectedForm);
        } else if (consentForms.size() > 0) {
            showFormList(consentForms);
        }
        ThemeHelper.applyAppTheme(activity, view);
        ThemeHelper.styleToolbar(activity, view.findViewById(R.id.toolbar));
        return view;
    }

    /**
     * Clears rotation and translation so a view moved by showSignView returns to its laid-out
     * position; a null view is ignored.
     */
    protected void resetTransform(View view) {
        if (view == null) {
            return;
        }
        view.setRotation(0);
        view.setTranslationX(0);
        view.setTranslationY(0);
    }

    /**
     * Acts on the host activity's own toolbar, not this fragment's toolbar field, and only when
     * the host is a SubmissionWizardActivity.
     */
    protected void setToolbarVisible(boolean visible) {
        if (!(activity instanceof SubmissionWizardActivity)) {
            return;
        }
        View toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each MappingOverlay still in the container is released when the fragment is destroyed.
        for (int i = 0; i < annotationView.getChildCount(); i++) {
            View view = annotationView.getChildAt(i);
            if (view instanceof MappingOverlay) {
                ((MappingOverlay) view).release();
            }
        }
        // On a PatientInformationActivity host, the container that held this fragment is also
        // hidden.
        if (getContext() instanceof PatientInformationActivity) {
            ((PatientInformationActivity) getContext()).findViewById(R.id.consentFragmentLayout)
                    .setVisibility(View.GONE);
        }
    }

    protected void showHeader(UserProfile userInfo) {
        showHeaderInfo(userInfo, false);
    }

    /**
     * Fills the header from a Patient's name, health number, age, date of birth and gender icon;
     * any other profile shows only its email and has those fields cleared. The string "null" is
     * handled the same way as a missing value, so it is shown as "-".
     */
    protected void showHeaderInfo(UserProfile userInfo, boolean animate) {
        Context context = getActivity();
        if (context == null || userInfo == null) {
            return;
        }
        View headerCalendar = consentHeader.findViewById(R.id.icon_view_calendar);
        if (userInfo instanceof Patient) {
            Patient patient = (Patient) userInfo;
            String fullName = patient.getFirstName() + " " + patient.last_name;
            String healthNumber = context.getString(R.string.form_health_no) + " ";
            if (patient.getHealthNo() == null || patient.getHealthNo().equals("null")) {
                healthNumber += "-";
            } else {
                healthNumber += patient.getHealthNo();
            }
            headerName.setText(fullName);
            headerHealthId.setText(healthNumber);
            // An age of 0 is shown as "-"; for example, age 42 shows "42".
            headerAge.setText(String.valueOf(patient.getAge() == 0 ? "-" : patient.getAge()));
            headerDob.setText((patient.getDob() == null || patient.getDob().equals("null"))
                    ? "-" : patient.getDob());
            headerGenderIcon.setImageResource(patient.getGenderIconRes());
            headerCalendar.setVisibility(View.VISIBLE);
        } else {
            headerName.setText(userInfo.getEmail());
            headerHealthId.setText(null);
            headerAge.setText(null);
            headerDob.setText(null);
            headerGenderIcon.setImageBitmap(null);
            headerCalendar.setVisibility(View.GONE);
        }
        // A profile without an image gets a resource bitmap encoded as PNG stored on it, so the
        // byte-array decode below always has data.
        if (!userInfo.hasProfileImage()) {
            byte[] pictureData = BitmapUtils.bitmapToBytes(
                    BitmapFactory.decodeResource(getResources(), 2131231439),
                    Bitmap.CompressFormat.PNG);
            userInfo.setProfilePicture(pictureData);
        }
        Bitmap profilePicture = BitmapFactory.decodeByteArray(
                userInfo.getProfilePicture(), 0, userInfo.getProfilePicture().length);
        profileImage.setImageBitmap(profilePicture);
        animateVisibility(consentHeader, true, animate);
        animateVisibility(bodyMapView, true, animate);
    }

    protected void setConsentListHeader(String headerName) {
        if (toolbar == null) {
            return;
        }
        toolbar.setVisibility(View.VISIBLE);
        TextView header = toolbar.findViewById(R.id.consent_list_header);
        header.setText(headerName);
    }

    /**
     * Without animation the view is set to full alpha and its final visibility at once. With
     * animation it fades between 0 and 1; on a hide the view stays VISIBLE at alpha 0 because no
     * end listener changes it.
     */
    protected void animateVisibility(View view, boolean visible, boolean animate) {
        if (view == null || activity == null) {
            return;
        }
        int endVisibility = visible ? View.VISIBLE : View.GONE;
        if (!animate) {
            view.setAlpha(1);
            view.setVisibility(endVisibility);
            return;
        }
        view.setAlpha(visible ? 0 : 1);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(visible ? 1 : 0)
                .setDuration(activity.getResources().getInteger(R.integer.duration_animation_progress))
                .setListener(null);
    }

    /**
     * Builds the confirmation screen inside annotationView and returns it, or returns null when
     * there is no context, no profile or no signature to show. A newly drawn signature file takes
     * priority over the profile's stored signature.
     */
    protected View showConfirmation(UserProfile userInfo, String signaturePath) {
        Context context = getContext();
        if (context == null || userInfo == null) {
            return null;
        }
        AppLogger.logInfo(context, "In ConsentSignatureFragment, in function showConfirmationView.");
        int imageWidth = context.getResources().getDimensionPixelOffset(R.dimen.consent_signature_size);
        byte[] signatureImage;
        if (!StringUtils.isBlank(signaturePath)) {
            signatureImage = BitmapUtils.loadScaledBytes(context, signaturePath, imageWidth);
        } else if (userInfo.hasConsentSignature()) {
            signatureImage = userInfo.getConsentSignature();
        } else {
            return null;
        }
        Bitmap signatureBmp = BitmapFactory.decodeByteArray(signatureImage, 0, signatureImage.length);
        // Header and signature fade in only when a Doctor profile is confirmed while already on
        // the confirmation step; every other case shows them at once.
        boolean animate = userInfo instanceof Doctor && isConfirmationStep();
        showHeaderInfo(userInfo, animate);
        hideSignatureViews();
        // The step is set after hideSignatureViews, which still needs to see the Signature step in
        // order to undo the pad layout.
        step = ConsentStep.SignConfirmation.ordinal();

        toolbar.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        drawSignatureText.setVisibility(View.GONE);
        bodyMapView.setVisibility(View.GONE);
        line.setVisibility(View.GONE);

        resetTransform(consentHeader);
        consentHeader.setVisibility(View.VISIBLE);
        // The header is placed just below where the toolbar would sit; before the toolbar is
        // measured, that is the fallback height from getToolbarHeight.
        consentHeader.setTranslationY(getToolbarHeight());
        RelativeLayout.LayoutParams parentLp =
                (RelativeLayout.LayoutParams) annotationView.getLayoutParams();
        parentLp.leftMargin = 0;
        parentLp.rightMargin = 0;
        // The confirmation layout is inflated straight into the cleared container, so the returned
        // view is annotationView itself.
        annotationView.removeAllViews();
        View confirmationView = LayoutInflater.from(context)
                .inflate(R.layout.activity_patient_information_consent_confirmation, annotationView);
        Toolbar toolbar = confirmationView.findViewById(R.id.toolbar);
        ThemeHelper.styleToolbar(context, toolbar);
        toolbar.setNavigationOnClickListener(this::onConfirmationBackClicked);
        setToolbarVisible(false);
        ImageView signatureView =  confirmationView.findViewById(R.id.consentImageView);
        signatureView.setImageBitmap(signatureBmp);

        TextView dateText = confirmationView.findViewById(R.id.consentDateText);
        // The date and time are formatted from one timestamp so the two parts agree.
        String isoTimestamp = DateFormatter.isoTimestamp(0);
        String date = DateFormatter.formatLocalDate(isoTimestamp);
        String time = DateFormatter.formatIsoWithPattern(isoTimestamp, "h:mm a");
        dateText.setText(String.format("%s - %s", date, time));
        confirmationView.findViewById(R.id.reobtainButton).setOnClickListener(this);
        confirmationView.findViewById(R.id.confirmButton).setOnClickListener(this);
        animateVisibility(confirmationView.findViewById(R.id.background_header_confirmation), true, animate);
        animateVisibility(signatureView, true, animate);
        ThemeHelper.applyAppTheme(context, confirmationView);
        return confirmationView;
    }

    /**
     * Resets the step to the form list, shows the skip button only for a new patient, and adds a
     * fresh ListView at index 0; an empty list shows the placeholder instead.
     */
    void showFormList(ArrayList<ConsentForm> forms) {
        AppLogger.logInfo(getContext(), "In ConsentSignatureFragment, in function showListOfAvailableForms. "
                + "Available forms: " + forms.size() + ", isNewPatient: " + isNewPatient);
        step = ConsentStep.ConsentFormList.ordinal();
        if (isNewPatient) {
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(this);
        } else {
            skipButton.setVisibility(View.GONE);
        }
        consentForms = forms;
        if (forms.size() > 0) {
            ListView listView = new ListView(getActivity());
            listView.setAdapter(new ConsentFormAdapter(forms, getActivity()));
            // Passes the list this view was built with, so each tap resolves against the same
            // forms the adapter shows.
            listView.setOnItemClickListener((parent, view, position, id) ->
                    onFormItemClicked(forms, parent, view, position, id));
            annotationView.addView(listView, 0);
            annotationView.setVisibility(View.VISIBLE);
            annotationView.setClickable(false);
            annotationView.setFocusable(false);
        } else {
            placeholderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows one PDF page and caches the arguments for back navigation. Coming from the Signature
     * step, it first hides the pad controls and resets the container margins to the zero_margin
     * dimension.
     */
    void showPdfView(Bitmap pdfPage, int pageCount, int currentPage) {
        AppLogger.logInfo(getContext(), "In ConsentSignatureFragment, in function showPdfView. "
                + "pageCount: " + pageCount + ", currentPage: " + currentPage);
        if (isSignatureStep()) {
            consentHeader.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            drawSignatureText.setVisibility(View.GONE);
            bodyMapView.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            RelativeLayout.LayoutParams parentLp =
                    (RelativeLayout.LayoutParams) annotationView.getLayoutParams();
            parentLp.leftMargin = getResources().getDimensionPixelSize(R.dimen.zero_margin);
            parentLp.rightMargin = getResources().getDimensionPixelSize(R.dimen.zero_margin);
        }
        step = ConsentStep.ConsentFormPdf.ordinal();
        this.pdfPage = pdfPage;
        this.pageCount = pageCount;
        this.currentPage = currentPage;
        skipButton.setVisibility(View.GONE);
        setProgressVisible(false);
        // Only on these two hosts does the page come with the sign button; on other hosts a page
        // is shown alone, and with no page the placeholder appears only when the sign button is
        // already visible.
        if (pdfPage != null && (getActivity() instanceof SubmissionWizardActivity
                || getActivity() instanceof PatientInformationActivity)) {
            annotationView.removeAllViews();
            annotationView.setVisibility(View.VISIBLE);
            MappingOverlay pdfView = new MappingOverlay(getActivity(), pdfPage, pageCount, currentPage);
            annotationView.addView(pdfView, 0);
            signButtonContainer.setVisibility(View.VISIBLE);
            // Button label: with no selected form or a questionnaire id above 0 it reads next. A
            // form that must be signed offers the patient's previous signature when one exists,
            // and next otherwise. Any other form reads agree.
            if (selectedForm == null || selectedForm.getQuestionnaireId() > 0) {
                signButton.setText(getString(R.string.next));
            } else if (selectedForm.isRequiredToSign()) {
                if (patient.hasConsentSignature()) {
                    signButton.setText(getString(R.string.use_previous_signature));
                } else {
                    signButton.setText(getString(R.string.next));
                }
            } else {
                signButton.setText(getString(R.string.agree));
            }
            signButton.setOnClickListener(this);
        } else if (pdfPage != null &&
                (!(getActivity() instanceof PatientInformationActivity) || signButton.getVisibility() == View.VISIBLE)) {
            annotationView.removeAllViews();
            MappingOverlay pdfView = new MappingOverlay(getActivity(), pdfPage, pageCount, currentPage);
            annotationView.addView(pdfView, 0);
        } else if (signButton.getVisibility() == View.VISIBLE) {
            placeholderView.setVisibility(View.VISIBLE);
        }
        if (questionnaireFragment instanceof QuestionnaireFragment) {
            setToolbarVisible(true);
        }
    }

    void setProgressVisible(boolean visible) {
        HttpRequest.setProgressVisible(progressBar, visible);
    }

    protected boolean isSignatureStep() { return step == ConsentStep.Signature.ordinal(); }
    protected boolean isConfirmationStep() { return step == ConsentStep.SignConfirmation.ordinal(); }

    /**
     * Uses the toolbar's measured height once it has been laid out. Before then it falls back to
     * the sum of two dimensions, and to 0 when there is no activity.
     */
    protected int getToolbarHeight() {
        if (toolbar != null && toolbar.getHeight() > 0) {
            return toolbar.getHeight();
        } else if (activity == null) {
            return 0;
        } else {
            return activity.getResources().getDimensionPixelOffset(R.dimen.height_text_edit)
                    + activity.getResources().getDimensionPixelOffset(R.dimen.text_margin);
        }
    }

    /**
     * A BaseQuestionFragment is removed and forgotten, so showQuestionnaire builds a new one next
     * time. A QuestionnaireFragment is kept and only its layouts are hidden, so it can be shown
     * again as it was.
     */
    protected void hideQuestionnaire() {
        if (questionnaireLayout == null) {
            return;
        }
        if (questionnaireFragment instanceof BaseQuestionFragment) {
            ((BaseQuestionFragment) questionnaireFragment).hideLayout();
            getChildFragmentManager().beginTransaction()
                    .remove(questionnaireFragment)
                    .commit();
            questionnaireFragment = null;
        } else if (questionnaireFragment instanceof QuestionnaireFragment) {
            questionnaireLayout.setVisibility(View.GONE);
            View toolbar = activity.findViewById(R.id.web_view_container);
            if (toolbar == null) {
                return;
            }
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the container and sign button before a questionnaire or confirmation screen is shown.
     * When the pad is showing, it also hides the pad controls and resets the margins that
     * showSignView widened.
     */
    protected void hideSignatureViews() {
        if (isSignatureStep()) {
            consentHeader.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            drawSignatureText.setVisibility(View.GONE);
            bodyMapView.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            RelativeLayout.LayoutParams parentLp =
                    (RelativeLayout.LayoutParams) annotationView.getLayoutParams();
            parentLp.leftMargin = getResources().getDimensionPixelSize(R.dimen.zero_margin);
            parentLp.rightMargin = getResources().getDimensionPixelSize(R.dimen.zero_margin);
        }
        annotationView.removeAllViews();
        signButtonContainer.setVisibility(View.GONE);
        // The questionnaire area is made visible here even when a confirmation screen follows.
        questionnaireLayout.setVisibility(View.VISIBLE);
        if (questionnaireFragment instanceof QuestionnaireFragment) {
            setToolbarVisible(false);
        }
        toolbar.setVisibility(View.GONE);
    }

    /**
     * True when there is no profile, when a signature was just drawn, or when the profile already
     * has a stored signature.
     */
    protected boolean isSignatureComplete(UserProfile userInfo) {
        return userInfo == null || signaturePath != null || userInfo.hasConsentSignature();
    }

    protected boolean isFormSigned(UserProfile userInfo) {
        // Depends only on the selected form requiring a signature; a null selection means no
        // signature is needed.
        return selectedForm != null && selectedForm.isRequiredToSign();
    }

    /**
     * With no selected form the host activity is finished; otherwise the upload runs in the
     * background and its result arrives through notifyResult.
     */
    protected void submitConsent() {
        if (activity == null) {
            return;
        } else if (selectedForm == null) {
            activity.finish();
            return;
        }
        setProgressVisible(true);
        ThemeHelper.runInBackground(activity, this::obtainConsentInBackground);
    }

    void setSignEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
    }

    /**
     * A finished signature stroke on the pad enables saving it.
     */
    void setConsentEnabled(boolean enabled) {
        setSignEnabled(enabled);
    }

    /**
     * Acts only on a SubmissionWizardActivity host. The patient is first replaced by the matching
     * stored record, and a newly drawn signature is scaled, stored on it and passed to a
     * GroupLoadTask before the consent is sent.
     */
    protected void submitForm() {
        AppLogger.logInfo(getContext(), "In ConsentSignatureFragment, submitForm: Questionnaire submitted.");
        Context context = getActivity();
        if (context instanceof SubmissionWizardActivity) {
            PatientDatabaseHandler groupLookup = new PatientDatabaseHandler(context);
            patient = groupLookup.findExistingPatient(patient);

            if (signaturePath != null) {
                int imageWidth = context.getResources()
                        .getDimensionPixelOffset(R.dimen.height_text_edit);
                byte[] signatureImage = BitmapUtils.loadScaledBytes(context, signaturePath, imageWidth);
                patient.setConsentSignature(signatureImage);
                HttpRequest.executeTask(
                        context,
                        new GroupLoadTask(getActivity(), patient, signaturePath, progressBar));
                submitConsent();
            } else {
                submitConsent();
            }
        }
    }

    /**
     * Switches to the signature pad: it hides the keyboard and the PDF controls, shows the save,
     * clear and hint views, and turns the header and toolbar 90 degrees so they run along the side
     * of the pad.
     */
    protected void showSignView() {
        if (activity == null) {
            return;
        }
        AppLogger.logInfo(activity, "In ConsentSignatureFragment, in function showSignView.");
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        setProgressVisible(false);
        signButtonContainer.setVisibility(View.GONE);
        placeholderView.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.VISIBLE);
        drawSignatureText.setVisibility(View.VISIBLE);
        line.setVisibility(View.VISIBLE);

        int toolbarHeight = getToolbarHeight();
        int offset = activity.getResources().getDimensionPixelSize(R.dimen.header_offset);
        consentHeader.setRotation(90);
        // For example, a container 1000 px wide and a header 120 px tall give 880 px for the pad;
        // with a toolbar 150 px tall, the header shifts 440 - 150 = 290 px to the right.
        int availableWidth = annotationView.getWidth() - consentHeader.getHeight();
        consentHeader.setTranslationX(availableWidth / 2f - toolbarHeight);
        // The view turns around its centre, so shifting it down by half of width minus height
        // moves its rotated edge back into place; for example, 800 by 120 gives a 340 px shift.
        consentHeader.setTranslationY((consentHeader.getWidth() - consentHeader.getHeight()) / 2f);
        RelativeLayout.LayoutParams parentLp =
                (RelativeLayout.LayoutParams) annotationView.getLayoutParams();
        parentLp.leftMargin = offset;
        // The right margin keeps the pad clear of both the rotated header and the rotated toolbar.
        parentLp.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.consent_header_size) + toolbarHeight;
        annotationView.setVisibility(View.VISIBLE);
        annotationView.removeAllViews();
        signatureView = new MappingOverlay(activity, availableWidth, screenHeight);
        annotationView.addView(signatureView, 0);
        // Saving stays off until setConsentEnabled reports a finished stroke.
        setSignEnabled(false);
        toolbar.setRotation(90);
        // On a screen 1080 px wide with a toolbar 150 px tall, both offsets are (1080 - 150) / 2 =
        // 465 px.
        toolbar.setTranslationX((displayMetrics.widthPixels - toolbarHeight) / 2f);
        toolbar.setTranslationY((displayMetrics.widthPixels - toolbarHeight) / 2f);
        if (!(bodyMapView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) bodyMapView.getLayoutParams();
        marginParams.rightMargin = toolbarHeight;
    }

    /**
     * Decides the next step after the PDF, the questionnaire or the confirm button. A form that
     * needs a signature opens the pad when none is available, and shows the confirmation once one
     * is; any other case submits.
     */
    protected void onSignatureConfirmed() {
        if (patient == null) {
            return;
        }
        boolean isSigned = isFormSigned(patient);
        boolean isSignatureComplete = isSignatureComplete(patient);

        if (isSigned && !isSignatureComplete) {
            startSignature();
        } else if (isSigned && step != ConsentStep.SignConfirmation.ordinal()) {
            showConfirmation(patient, signaturePath);
        } else {
            submitForm();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.confirmButton) {
            onSignatureConfirmed();
        } else if (view.getId() == R.id.buttonClear) {
            setSignEnabled(false);
            // Clearing the pad also disables save until a new stroke is drawn.
            signatureView.resetImage();
        } else if (view.getId() == R.id.buttonSave) {
            // The path is kept so that isSignatureComplete and submitForm use the drawing just
            // made.
            signaturePath = signatureView.saveAnnotatedImage();
            showConfirmation(patient, signaturePath);
        } else if (view.getId() == R.id.reobtainButton) {
            startSignature();
        } else if (view.getId() == R.id.buttonSign ||
                view.getId() == R.id.buttonSign_skin_app) {
            // A questionnaire id of 0 or more loads the questionnaire first; otherwise the flow
            // goes straight to the signature decision.
            if (selectedForm != null && selectedForm.getQuestionnaireId() >= 0) {
                setProgressVisible(true);
                ThemeHelper.runInBackground(activity, this::loadQuestionnaire);
            } else {
                onSignatureConfirmed();
            }
        } else if (view.getId() == R.id.skip_btn && getActivity() instanceof PatientInformationActivity) {
            ((PatientInformationActivity) getActivity()).finishRegistration();
        }
    }

    /**
     * The step is set before the pad is built so back handling and hideSignatureViews see
     * Signature. Clearing signaturePath means only a stored signature counts as complete until the
     * new one is saved.
     */
    protected void startSignature() {
        step = ConsentStep.Signature.ordinal();
        signaturePath = null;
        showSignView();
        showHeader(patient);
        setConsentListHeader(activity.getString(R.string.title_patient_signature));
        setToolbarVisible(false);
    }

    /**
     * Keeps the submitted answers for the consent POST, removes the questionnaire screen, then
     * continues with the same signature decision used after the PDF.
     */
    protected void onQuestionnaireSubmitted(QuestionSet questionnaire) {
        AppLogger.logInfo(getContext(), "In ConsentSignatureFragment, submitForm: Questionnaire submitted.");
        this.questionnaire = questionnaire;
        hideQuestionnaire();
        onSignatureConfirmed();
    }

    /**
     * Shows the loaded questionnaire, finishing the activity with an error toast when none was
     * loaded. An existing ContentView fragment of the ConsentForm type is only made visible again;
     * otherwise a new fragment is created for the app flavour and placed in questionnaire_layout.
     */
    private void showQuestionnaire() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AppLogger.logInfo(activity, "In ConsentSignatureFragment, in function showQuestionnaire.");
        hideSignatureViews();
        step = ConsentStep.Questionnaire.ordinal();
        View webView = activity.findViewById(R.id.web_view_container);
        BaseQuestionFragment.FormType viewType = null;
        if (questionnaireFragment instanceof ContentView) {
            ContentView navigator = (ContentView) questionnaireFragment;
            viewType = navigator.getViewType();
        }
        if (questionnaire == null) {
            Toast.makeText(activity, R.string.error_questionnaire, Toast.LENGTH_LONG).show();
            activity.finish();
        } else if (questionnaireFragment == null || viewType != BaseQuestionFragment.FormType.ConsentForm) {
            if (WelleLorApplication.isSkinApp()) {
                questionnaireFragment =
                        new QuestionnaireFragment(questionnaire, BaseQuestionFragment.FormType.ConsentForm);
            } else {
                questionnaireFragment =
                        new BaseQuestionFragment(questionnaire, activity.getString(R.string.agree),
                                BaseQuestionFragment.FormType.ConsentForm);
            }
            FragmentManager fm = getChildFragmentManager();
            fm.beginTransaction()
                    .replace(R.id.questionnaire_layout, questionnaireFragment)
                    .commit();
        } else if (questionnaireLayout != null && webView != null) {
            questionnaireLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
        }
        if (questionnaireFragment instanceof QuestionnaireFragment) {
            setToolbarVisible(false);
        }
    }

    /**
     * Rows for the form list. Forms already obtained show their signed-on date on a
     * background-colored, disabled row, while open forms get a white, enabled row.
     */
    private class ConsentFormAdapter extends ArrayAdapter<ConsentForm> {
        private ArrayList<ConsentForm> forms;
        private Context context;

        public ConsentFormAdapter(ArrayList<ConsentForm> forms, Context context) {
            super(context, R.layout.list_item_quicksnap, forms);
            this.forms = forms;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            String formName = forms.get(position).getName();
            // A recycled row reuses the name view cached in its tag; the date view is looked up
            // again every time.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_consent_forms, parent, false);
                holder.nameView = view.findViewById(R.id.nameView);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }
            holder.nameView.setText(formName);
            TextView obtainedOn = view.findViewById(R.id.signed_on_date);
            ConsentForm form = forms.get(position);
            if (form.isObtained()) {
                String statusText = context.getString(R.string.consent_signed_on) + "\n" +
                        DateFormatter.formatLocalDate(form.getObtainedDate());
                obtainedOn.setText(statusText);
                view.setBackgroundColor(context.getResources().getColor(R.color.background));
                view.setEnabled(false);
            } else {
                obtainedOn.setText(null);
                view.setBackgroundColor(Color.WHITE);
                view.setEnabled(true);
            }
            return view;
        }

        private class ViewHolder {
            TextView nameView;
        }
    }
}
