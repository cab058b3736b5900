/*
 * Shows the insurance step of a consent and test-order flow for one diagnosis, found by the ID
 * passed in the arguments. onCreate looks up the diagnosis and registers the camera result
 * launcher. onViewCreated binds the views. Each onResume then rebuilds the message and the primary
 * button action from the diagnosis consent status and the patient's group coverage and insurance
 * card. Accepted or declined consent hands control back to ConsentTestOrderActivity. Otherwise the
 * user continues to the consent detail fragment, either directly or after photographing an
 * insurance card.
 */
package com.wellelor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drmolescope.R;

public class InsuranceFragment extends QuestionnaireBaseFragment {

    /**
     * Bundle key written by newInstance and read in onCreate.
     */
    private final static String ARG_DIAGNOSIS_ID = "ARG_DIAGNOSIS_ID";
    /**
     * Captured in onCreate; null before that, which is why the helpers check it.
     */
    private Activity activity;
    private Diagnosis diagnosis;
    private ActivityResultLauncher<Intent> resultLauncher;
    private TextView insuranceText;
    private Button primaryButton, secondaryButton;

    /**
     * Opens the patient-info screen with the profile-incomplete extra set to true.
     */
    private void openProfileIncomplete () {
        if (activity == null) return;

        Intent patientInfo = ActivityNavigator.newPatientInfoIntent(activity);
        patientInfo.putExtra(activity.getString(R.string.intent_profile_incomplete_for_submission), true);
        startActivity(patientInfo);
    }

    private void showDiagnosisDetail () {
        // Needs a BaseActivity host and a loaded diagnosis. The detail fragment replaces the
        // content of fragment_container and is added to the back stack.
        if (activity instanceof BaseActivity && diagnosis != null) {
            ((BaseActivity) activity).showFragmentWithBackStack(ConsentTestOrderFragment.newInstance(diagnosis.getSsid()), R.id.fragment_container, true);
        }
    }

    private void notifyConsentActivity() {
        // Only a ConsentTestOrderActivity host reacts; under any other host the accept and decline
        // buttons do nothing.
        if (activity instanceof ConsentTestOrderActivity) {
            ((ConsentTestOrderActivity) activity).findFirstPending(true);
        }
    }

    private void onCardResult (ActivityResult result) {
        // A cancelled or failed camera result leaves the screen as it is; only RESULT_OK moves on
        // to the detail fragment.
        if (result.getResultCode() != Activity.RESULT_OK) return;

        showDiagnosisDetail();
    }

    private void onEvaluationNotesClick(View v) {
        showEvaluationNote();
    }

    private void onContinueClick(View v) {
        showDiagnosisDetail();
    }

    private void onAcceptClick(View v) {
        notifyConsentActivity();
    }

    private void onDeclineClick(View v) {
        notifyConsentActivity();
    }

    private void onTakePhotoClick(View v) {
        launchCardCamera();
    }

    /**
     * The diagnosis ID is stored under ARG_DIAGNOSIS_ID and read back in onCreate to look up the
     * diagnosis.
     */
    public static InsuranceFragment newInstance (int diagnosisId) {
        // The arguments bundle is kept by the framework, so the ID is still there when the
        // fragment is re-created.
        InsuranceFragment fragment = new InsuranceFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_DIAGNOSIS_ID, diagnosisId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void updateInsuranceView () {
        Patient patient = SessionState.getPatient(activity);
        // Stays silent until onCreate has set the activity and onViewCreated has bound the text
        // and primary button.
        if (activity == null || patient == null || insuranceText == null || primaryButton == null) return;

        // With no diagnosis the status is -1, which matches neither consent branch and falls
        // through to the coverage and card checks.
        int consentStatus = diagnosis != null ? diagnosis.getConsentStatus() : -1;

        // Default action is to continue to the detail fragment. The full-coverage and card-on-file
        // branches keep it.
        View.OnClickListener listener = this::onContinueClick;
        CharSequence text;

        if (consentStatus == 1) { // Accepted
            text = activity.getString(R.string.consent_accepted);
            listener = this::onAcceptClick;
        } else if (consentStatus == 2) { // Declined
            text = activity.getString(R.string.consent_declined);
            listener = this::onDeclineClick;
        } else if (patient.getGroup() != null && patient.getGroup().getDermtechTestCoverage() == 100) {
            text = "";
        } else if (patient.getInsuranceCard() != null && patient.getInsuranceCard().hasPrimaryImage()) { // Card on file

            // Create link back to the profile
            String linkText = activity.getString(R.string.menu_profile);
            String onFileText = activity.getString(R.string.insurance_on_file);
            SpannableString ss = new SpannableString(onFileText);
            // The profile link is added only when the on-file text contains the profile menu
            // label; otherwise the text stays plain.
            if (onFileText.contains(linkText)) {
                ClickableSpan link = new ClickableSpan() {
                    public void onClick(@NonNull View widget) {
                        openProfileIncomplete();
                    }
                };

                // With on-file text "See Profile" and link text "Profile", indexOf gives 4 and the
                // span covers 4 to 11. Setting the movement method is what lets the span receive
                // taps.
                ss.setSpan(link, onFileText.indexOf(linkText), onFileText.indexOf(linkText) + linkText.length(), 0);
                insuranceText.setMovementMethod(LinkMovementMethod.getInstance());
            }
            text = ss;
        } else { // Insurance needed
            text = activity.getString(R.string.insurance_needed);
            // The secondary button gets the listener before it is reassigned, so it continues
            // without a photo while the primary button opens the camera. Swapping these lines
            // would make both buttons open the camera.
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setOnClickListener(listener);
            // Only this branch relabels the primary button; the other branches leave its text as
            // it already is.
            primaryButton.setText(R.string.insurance_take_photo);
            listener = this::onTakePhotoClick;
        }

        primaryButton.setOnClickListener(listener);
        insuranceText.setText(text);
    }

    private void showEvaluationNote() {
        // buildGravityDialog needs a BaseActivity host, and the title and notes need a diagnosis.
        if (!(activity instanceof BaseActivity) || diagnosis == null) return;

        String message = diagnosis.getNotes();
        String title = activity.getString(R.string.title_evaluation_note_format_doctor_name, diagnosis.getDoctor());

        ((BaseActivity)activity).buildGravityDialog(message, title,
                null, null, Gravity.START)
                .getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.close_underline);

        UxCamTracker.logEvent(activity, "view_evaluation_notes");
    }

    /**
     * Returns early without an activity. resultLauncher is assigned in onCreate, after the same
     * activity check.
     */
    private void launchCardCamera () {
        if (activity == null) return;

        Intent intent = new Intent(activity, CameraXCardActivity.class);
        intent.putExtra("card type extra", 0);
        intent.putExtra("send images", true);
        intent.putExtra("IS_BACK_REQUIRED", false);
        resultLauncher.launch(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // When there is no activity, diagnosis and resultLauncher both stay unset.
        if (activity == null) return;

        if (getArguments() != null) {
            // getInt returns 0 when the key is missing.
            int id = getArguments().getInt(ARG_DIAGNOSIS_ID);
            diagnosis = DiagnosisRepository.getInstance(activity).getDiagnosisById(id);
        }

        // AndroidX requires registerForActivityResult before the fragment is started, so it is
        // done here and not when the camera is launched.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onCardResult);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_consent_test_order_insurance, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so changes made in the profile screen or by the camera result show
        // up when the user comes back.
        updateInsuranceView();
        if (activity instanceof ConsentTestOrderActivity) {
            ((ConsentTestOrderActivity) activity).updateNavVisibility(true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setToolbarTitle(R.string.test_ordered_title);
        insuranceText = view.findViewById(R.id.text_insurance);
        primaryButton = view.findViewById(R.id.continue_button);
        secondaryButton = view.findViewById(R.id.secondary_button);

        TextView headerText = view.findViewById(R.id.text_test_order_recommended);
        // Without a diagnosis the header keeps its layout text.
        if (diagnosis != null) {
            headerText.setText(activity.getString(R.string.dermtech_test_recommended_format_doctor_name, diagnosis.getDoctor()));
        }

        View testOrderLink = view.findViewById(R.id.link_info_test_order);
        testOrderLink.setOnClickListener(this::onEvaluationNotesClick);
    }

    @Override
    protected void onDataRefresh() {
        super.onDataRefresh();

        // Tags the analytics screen each time the data refreshes.
        UxCamTracker.tagScreen(activity, "Review New DT Test Orders", "DT Test Consent");
    }
}
