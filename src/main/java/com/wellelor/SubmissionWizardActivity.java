/*
 * Runs a multi-step submission wizard whose steps are fragments in a list, with currentStep
 * pointing at the one shown. onCreate reads flags and a Gson-encoded CaseSubmission policy from
 * the intent. It then builds the step list from the policy, flavor and patient state, registers
 * the card camera launcher, and enters the first step through goToNextStep. Moving forward adds
 * fragments to the back stack and moving back pops it. Going back past the first step, or onto an
 * already signed consent step, finishes the activity with extras about consent, card and
 * questionnaire state. Step fragments call back into methods such as onPolicyUpdated, onCardSaved,
 * onPaymentResult and setLoading, and moving past the last step hands control to confirmOrder.
 */
package com.wellelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.drmolescope.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SubmissionWizardActivity extends BaseActivity implements CouponHelper.CouponAppliedListener, GroupLoadTask.UploadCallback {

    /**
     * Ordered wizard steps. buildSteps creates the list, addStep and confirmOrder append to it,
     * and removeStepsAfterSubmit and onCardSaved remove from it.
     */
    private ArrayList<Fragment> steps;
    /**
     * Index into steps. It starts at -1 so the first goToNextStep lands on 0, and getCurrentStep
     * clamps and stores it on every read.
     */
    private int currentStep;

    private CaseSubmission policy;
    /**
     * Set only when buildSteps adds a consent step. goToPreviousStep uses it to finish rather than
     * step back onto a consent form that is already signed.
     */
    boolean hasConsentStep;

    /**
     * Read from the intent and cleared once a card is saved. isCreditCardObtained returns this
     * same value.
     */
    private boolean requiresCreditCard;
    private boolean isCreditCardEdit;
    private boolean shouldShowQuestionnaire;
    private SubmissionActivity.SubmissionType submissionType;
    /**
     * Registered in onCreate. Its results go to onCardResult.
     */
    private ActivityResultLauncher<Intent> cameraLauncher;
    /**
     * Cached by setSubmitEnabled. onBackPressed does nothing while this button exists and is
     * disabled.
     */
    private View submitButton;
    /**
     * Set through setInsuranceSubmitted and read in onUploadFinished.
     */
    private boolean insuranceSubmitted;
    private boolean useMedicalInsurance;

    private void showStep(Fragment fragment) {
        showFragment(fragment, true);
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        // A CameraCaptureFragment step is never shown. It either skips forward or back, depending on
        // direction, or starts the card capture, whose result arrives in onCardResult.
        if (fragment instanceof CameraCaptureFragment) {
            launchCardOrNext(addToBackStack);
            return;
        } else if (fragment instanceof OverviewFragment) {
            removeStepsAfterSubmit();
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        List<Fragment> fragments = fm.getFragments();
        // If the fragment is already the last one in the manager, it is detached and attached again
        // to refresh its view instead of being added.
        if (fragment.isAdded() && fragment.equals(fragments.get(fragments.size() - 1))) {
            transaction
                    .detach(fragment)
                    .attach(fragment)
                    .commit();
            return;
        }

        // When moving back with entries on the stack, the previous step returns by popping the top
        // entry, and the fragment argument itself is not used.
        if (!addToBackStack && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return ;
        }

        // The first step replaces the container. Later ones are added on top, so earlier steps
        // stay in the manager and come back on pop.
        if (fm.getFragments().size() == 0) {
            transaction.replace(R.id.wizard_fragment_container, fragment);
        } else {
            transaction.add(R.id.wizard_fragment_container, fragment);
        }
        transaction.addToBackStack(fragment.getTag());
        // Unlike the refresh path above, this commit may run after the activity state has been
        // saved.
        transaction.commitAllowingStateLoss();

        AppLogger.logInfo(this, "Showing submission wizard step: " + getCurrentStepTitle());

        return ;
    }

    /**
     * Moving forward with a card on file skips ahead, and moving back with one skips back. Without
     * a card the capture screen opens with card type 2 and the send-images flag, and onCardResult
     * picks the direction.
     */
    private void launchCardOrNext(boolean addToStack) {
        boolean hasCard = hasCardOnFile();
        if (hasCard && addToStack) {
            goToNextStep();
        } else if (hasCard){
            goToPreviousStep();
        } else {
            // Launch camera and listen for result
            Intent intent = new Intent(this, CameraXCardActivity.class);
            intent.putExtra("card type extra", 2);
            intent.putExtra("send images", true);
            cameraLauncher.launch(intent);
        }
    }

    /**
     * Returns null only before buildSteps has run. The index is clamped into 0 to size-1 and
     * stored, so -1 becomes 0, and 5 with three steps becomes 2.
     */
    private Fragment getCurrentStep() {
        if (steps == null) {
            return null;
        }

        currentStep = Math.max(0, currentStep);
        currentStep = Math.min(currentStep, steps.size() - 1);
        return steps.get(currentStep);
    }

    /**
     * The title is chosen by step class. A spot questionnaire uses the policy form's title when it
     * is non-empty. Any other class gives an empty string, which setToolbarTitle leaves unapplied.
     */
    private String getCurrentStepTitle() {
        Fragment currentStep = getCurrentStep();

        if (steps != null && currentStep != null) {
            if (currentStep instanceof CreditCardFragment) {
                return getString(R.string.payment_information_toolbar_title);
            } else if (currentStep instanceof ConsentSignatureFragment) {
                return getString(R.string.wizard_consent_form);
            } else if (currentStep instanceof ContentView) {
                if (((ContentView)currentStep).getViewType() == BaseQuestionFragment.FormType.IntakeForm) {
                    return getString(R.string.wizard_intake_form);
                } else {
                    if ( policy != null && policy.getForm() != null) {
                        final String title = policy.getForm().getTitle();
                        if (title != null && !title.isEmpty()) return title;
                    }

                    return getString(R.string.wizard_spot_questionnaire);
                }
            } else if (currentStep instanceof OverviewFragment) {
                return getString(R.string.complete_submission);
            } else if (currentStep instanceof AddressRegistrationFragment) {
                return getString(R.string.mailing_address);
            }
        }

        return "";
    }

    private void goToPreviousStep() {
        ConsentForm consentForm = policy.getConsentForm();
        // Consent counts as present only if the policy has a consent form marked obtained.
        boolean hasConsent = consentForm != null && policy.getConsentForm().isObtained();

        // Return from wizard if there's no more steps to go back
        if (    (currentStep - 1 <= -1) ||
                ((hasConsentStep && hasConsent) && (steps.get(currentStep - 1) instanceof ConsentSignatureFragment))
        ) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(
                    "is consent obtained",
                    hasConsent
            );
            // This extra is the negation of isCreditCardObtained, so it is true when
            // requiresCreditCard is false.
            resultIntent.putExtra(
                    "credit card obtained",
                    !isCreditCardObtained()
            );

            int result = RESULT_OK;

            Fragment currentFragment = getCurrentStep();
            // From a questionnaire step, the result records whether it was the spot questionnaire,
            // and DermTech builds report RESULT_CANCELED instead of RESULT_OK.
            if (currentFragment instanceof ContentView) {
                boolean wasOnSpotQuestionnaire = (((ContentView)currentFragment).getViewType()
                        == BaseQuestionFragment.FormType.SpotSubmission);
                resultIntent.putExtra("was on spot questionnaire", wasOnSpotQuestionnaire);

                if (WelleLorApplication.isDermTech()) {
                    result = RESULT_CANCELED;
                }
            }

            setResult(result, resultIntent);
            finish();
            return ;
        }

        currentStep--;
        Fragment newStep = getCurrentStep();
        // A questionnaire step whose content has not loaded is skipped by recursing further back,
        // which may end up finishing the activity.
        if (newStep instanceof QuestionnaireFragment) {
            QuestionnaireFragment fragment = (QuestionnaireFragment)newStep;
            if (!fragment.isQuestionnaireLoaded()) {
                goToPreviousStep();
                return;
            }
        }
        showFragment(newStep, false /* back */);
        updateToolbar();
    }

    /**
     * A card on file here means the session patient has a valid government id. No patient counts
     * as no card.
     */
    private boolean hasCardOnFile() {
        Patient patient = SessionState.getPatient(this);
        return patient != null && patient.hasValidGovernmentId();
    }

    /**
     * A missing patient and incomplete contact info both count as needing payment info.
     */
    private boolean needsPaymentInfo() {
        Patient p = SessionState.getPatient(this);
        return p == null || !p.isContactInfoComplete();
    }

    private void onCardResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            goToNextStep();
        } else {
            goToPreviousStep();
        }
    }

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    /**
     * Drops every step after the first OverviewFragment, so the overview becomes the last step.
     * The overview and the steps before it stay.
     */
    private void removeStepsAfterSubmit() {
        boolean afterSubmit = false;

        Iterator<Fragment> iterator = steps.iterator();
        while (iterator.hasNext()) {
            Fragment step = iterator.next();
            if (afterSubmit) {
                iterator.remove();
            } else if (step instanceof OverviewFragment) {
                afterSubmit = true;
            }
        }
    }

    /**
     * Steps are added in this order: consent, intake form, spot questionnaire, government ID
     * capture, credit card, then a closing overview or review, each only when its conditions hold.
     * A card-edit request yields just the card step.
     */
    private void buildSteps() {
        steps = new ArrayList<>();

        if (isCreditCardEdit) {
            steps.add(new CreditCardFragment());

            return ;
        }

        ConsentForm consentForm = policy.getConsentForm();
        // Consent is added only when a form exists, it is not yet obtained, and the build is not
        // DermTech.
        if (consentForm != null &&
                !policy.getConsentForm().isObtained() &&
                !(WelleLorApplication.isDermTech())) {
            ArrayList<ConsentForm> consentForms = new ArrayList<>();
            consentForms.add(policy.getConsentForm());

            Patient p = (Patient)SessionState.getUser(this);
            ConsentSignatureFragment consentStep = new ConsentSignatureFragment(p, "", consentForms);

            hasConsentStep = true;
            steps.add(consentStep);
        }

        // The spot questionnaire is added only when the policy has a form and the intent asked for
        // it. The fragment class depends on the build flavor.
        boolean isSpotSubmission = policy.getForm() != null
                && shouldShowQuestionnaire;

        if (policy.getIntakeForm() != null) {
            BaseQuestionFragment.FormType formType = BaseQuestionFragment.FormType.IntakeForm;
            if (WelleLorApplication.isSkinApp()) {
                steps.add(new QuestionnaireFragment(policy, policy.getIntakeForm(), formType));
            } else {
                steps.add(new BaseQuestionFragment(policy, policy.getIntakeForm(), null, formType));
            }
        }

        if (isSpotSubmission && WelleLorApplication.isDermTech()) {
            BaseQuestionFragment.FormType formType = BaseQuestionFragment.FormType.SpotSubmission;
            int moleId = getIntent() != null ? getIntent().getIntExtra("mole id extra", -1) : -1;
            steps.add(new QuestionPageFragment(policy, formType, null, moleId));
        } else if (isSpotSubmission) {
            BaseQuestionFragment.FormType formType = BaseQuestionFragment.FormType.SpotSubmission;
            if (WelleLorApplication.isSkinApp()) {
                steps.add(new QuestionnaireFragment(policy, formType));
            } else {
                steps.add(new BaseQuestionFragment(policy, formType, null));
            }
        }

        if (WelleLorApplication.isSkinApp() && policy.isGovernmentIdRequired() && !hasCardOnFile()) {
            steps.add(new CameraCaptureFragment());
        }

        // DermTech builds with a card requirement end on the card step. Moving past it later
        // reaches confirmOrder, which appends the review.
        if (requiresCreditCard) {
            steps.add(new CreditCardFragment());

            if (!WelleLorApplication.isDermTech()) {
                steps.add(new OverviewFragment(policy, this, useMedicalInsurance));
            }
        }

        // Without a card requirement, DermTech builds add an address step when payment info is
        // missing. They open the incomplete-profile screen when the address is missing but contact
        // info is complete and there is no spot questionnaire, and they end on
        // SubmissionReviewFragment. Other builds end on OverviewFragment.
        if (!requiresCreditCard && WelleLorApplication.isDermTech()) {
            if (needsPaymentInfo()) {
                steps.add(new AddressRegistrationFragment());
            }
            if (isAddressMissing() && !needsPaymentInfo() && !isSpotSubmission) {
                ActivityNavigator.openIncompleteProfile(this);
            }
            steps.add(new SubmissionReviewFragment(policy, this, useMedicalInsurance));
        } else if (!requiresCreditCard) {
            steps.add(new OverviewFragment(policy, this, useMedicalInsurance));
        }
    }

    /**
     * Sends the image to every consent step in the list, whether shown or not.
     */
    void updateConsentPhoto(Bitmap bmp, int newWidth, int newHeight) {
        for (Fragment fragment: steps) {
            if (fragment instanceof ConsentSignatureFragment) {
                ConsentSignatureFragment consentFragment = ((ConsentSignatureFragment)fragment);
                consentFragment.showPdfView(bmp, newWidth, newHeight);
            }
        }
    }

    /**
     * A current step that is not visible, unless it is the overview, uses the activity's progress
     * bar. Visible steps use their own loading UI, so the order of checks decides which one is
     * used.
     */
    void setLoading(boolean isLoading) {
        Fragment fragment = getCurrentStep();
        if (fragment == null) {
            return;
        }

        boolean isOverview = fragment instanceof OverviewFragment;
        if (!isOverview && !fragment.isVisible()) {
            HttpRequest.setProgressVisible(findViewById(R.id.progressBar), isLoading);
        } else if (fragment instanceof CreditCardFragment) {
            ((CreditCardFragment)fragment).setLoading(isLoading);
        } else if (fragment instanceof ConsentSignatureFragment) {
            ((ConsentSignatureFragment)fragment).setProgressVisible(isLoading);
        } else if (fragment instanceof ContentView) {
            ((ContentView)fragment).setLoading(isLoading);
        } else if (isOverview) {
            ((OverviewFragment)fragment).setSubmitting(isLoading);
        }
    }

    /**
     * The policy is replaced in every case. DermTech submissions save it as JSON under the mole id
     * (0 when absent) and finish with result code 5 carrying that JSON, and a null policy becomes
     * an empty string. Other types move on to the next step.
     */
    void onPolicyUpdated(CaseSubmission updatedPolicy) {
        policy = updatedPolicy;
        if (submissionType == SubmissionActivity.SubmissionType.DERMTECH_SUBMISSION) {
            String policyJson;
            if (updatedPolicy != null) {
                policyJson = updatedPolicy.toJson(this);
            } else {
                policyJson = "";
            }
            CheckupDatabaseHandler.getInstance(this).addQuestionAnswer(policyJson, getIntent().getIntExtra("mole id extra", 0));

            Intent resultIntent = new Intent();
            resultIntent.putExtra("policy extra", policyJson);
            resultIntent.putExtra("JUST_ANSWERED_QUESTIONNAIRE_EXTRA", true);
            setResult(5, resultIntent);
            finish();
        } else {
            goToNextStep();
        }
    }

    /**
     * In DermTech builds, an address auto-complete layout on screen is first removed through
     * onBackPressed, and then the wizard advances.
     */
    @Override public void onUploadFinished() {
        if (WelleLorApplication.isDermTech()) {
            boolean isNew = (findViewById(R.id.layout_address_auto_complete) != null);
            if (isNew) {
                onBackPressed();
            }

            goToNextStep();
        } else if (WelleLorApplication.isSkinApp()) {
            Fragment fragment = getCurrentStep();
            // The order is only submitted once insurance was submitted, as set through setInsuranceSubmitted.
            if (fragment instanceof OverviewFragment && insuranceSubmitted) {
                ((OverviewFragment)fragment).submitOrder();
            }
        }
    }

    @Override public void onUploadError(String error) {
    }

    /**
     * The new step is appended at the end, and currentStep + 1 points at it only if currentStep
     * was already the last index.
     */
    protected void addStep(Fragment fragment) {
        steps.add(fragment);
        currentStep += 1;

        showStep(getCurrentStep());

        updateToolbar();
    }

    protected void addMailingAddressStep() {
        addStep(AddressRegistrationFragment.newInstance());
    }

    /**
     * Runs when moving past the last step. This method only appends a step and points currentStep
     * at it. goToNextStep shows it right afterwards, and the profile branch and the refresh branch
     * append nothing.
     */
    public void confirmOrder() {
        AppLogger.logInfo(this, "Confirm Order in submission wizard");
        if (needsPaymentInfo() && WelleLorApplication.isDermTech()) {
            steps.add(AddressRegistrationFragment.newInstance());
            currentStep = steps.size() - 1;
        } else if (isAddressMissing()){
            ActivityNavigator.openIncompleteProfile(this);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            boolean fragmentExists = false;
            // An overview already in the manager is refreshed by detaching and attaching it, and
            // no new step is created.
            for (Fragment topFragment: fm.getFragments()) {
                if (topFragment instanceof OverviewFragment) {
                    fm.beginTransaction()
                            .detach(topFragment)
                            .attach(topFragment )
                            .commit();
                    fragmentExists  = true;
                    break;
                }
            }

            if (fragmentExists) return ;

            OverviewFragment frag = (WelleLorApplication.isDermTech()
                    ? new SubmissionReviewFragment(policy, this, useMedicalInsurance)
                    : new OverviewFragment(policy, this, useMedicalInsurance)
            );

            steps.add(frag);
            currentStep = steps.size() - 1;

            return;
        }
    }

    /**
     * The card step always stops loading. On failure nothing else happens.
     */
    void onCardSaved(boolean isSaved) {
        CreditCardFragment paymentCardFragment = null;

        for (Fragment stepFragment: steps) {
            if (stepFragment instanceof CreditCardFragment) {
                paymentCardFragment = (CreditCardFragment)stepFragment;
                paymentCardFragment.setLoading(false);
                break;
            }
        }

        if (!isSaved) return ;

        requiresCreditCard = false;
        if (paymentCardFragment != null) {
            // On success the card step leaves both the list and the back stack.
            steps.remove(paymentCardFragment);
            getSupportFragmentManager().popBackStack();
        }

        if (!isCreditCardEdit) {
            final View container = findViewById(R.id.wizard_fragment_container);
            // Posted so that goToNextStep runs on a later main-thread pass, after the popBackStack
            // just requested.
            container.post(this::goToNextStep);
        } else {

            // In edit mode the wizard stays open if an overview step exists. Otherwise it finishes
            // and reports that a card was obtained.
            for (Fragment topFragment: steps) {
                if (topFragment instanceof OverviewFragment) {
                    return;
                }
            }

            final Intent resultIntent = new Intent();
            resultIntent.putExtra("credit card obtained", true);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Questionnaire steps show loading while submission is disabled. On the overview, the submit
     * button is looked up and cached for onBackPressed.
     */
    void setSubmitEnabled(boolean isOrderEnabled) {
        Fragment currentFragment = getCurrentStep();
        if (currentFragment instanceof ContentView) {
            ((ContentView)currentFragment).setLoading(!isOrderEnabled);
        } else if (currentFragment instanceof OverviewFragment) {
            submitButton = findViewById(R.id.submitButton);
            if (submitButton != null) {
                submitButton.setEnabled(isOrderEnabled);
            }
        }
    }

    void setConsentEnabled(boolean isEnabled) {
        for (Fragment fragment: steps) {
            if (fragment instanceof ConsentSignatureFragment) {
                ((ConsentSignatureFragment)fragment).setConsentEnabled(isEnabled);
            }
        }
    }

    public void setInsuranceSubmitted(boolean insuranceSubmitted) {
        this.insuranceSubmitted = insuranceSubmitted;
    }

    /**
     * Only consent steps currently added to the manager receive the submitted answers.
     */
    void setConsentSignature(QuestionSet set) {
        for (Fragment fragment : steps) {
            if (fragment instanceof ConsentSignatureFragment && fragment.isAdded()) {
                ((ConsentSignatureFragment)fragment).onQuestionnaireSubmitted(set);
            }
        }
    }

    /**
     * On success, consent is marked obtained before advancing, so back navigation later treats it
     * as signed. On failure, only an error toast appears.
     */
    void onPaymentResult(final boolean success) {
        if (success) {
            policy.getConsentForm().setObtained(true);
            goToNextStep();
        } else {
            final int message = R.string.error;
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * At or past the last index, currentStep is pinned there and confirmOrder may append a step.
     * For example, with three steps and currentStep at 2, an appended overview moves it to 3 and
     * that step is shown. Otherwise the index just increments, and the first call from onCreate
     * goes from -1 to 0.
     */
    protected void goToNextStep() {
        if (currentStep + 1 >= steps.size()) {
            currentStep = steps.size() - 1;
            confirmOrder();
        } else {
            currentStep += 1;
        }

        showStep(getCurrentStep());

        updateToolbar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 3 advances on success. Code 300 is passed to the current step if it is a
        // questionnaire.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                goToNextStep();
            }
        } else if (requestCode == 300) {
            Fragment frag = getCurrentStep();
            if (frag instanceof QuestionnaireFragment) {
                ((QuestionnaireFragment)frag).onActivityResult(resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getCurrentStep();
        View webviewLayout = findViewById(R.id.web_view_layout);
        View fullscreen = findViewById(R.id.fragment_view_fullscreen);
        boolean isFullscreen = fullscreen != null && fullscreen.getVisibility() == View.VISIBLE;

        boolean disabledSubmit = submitButton != null && !submitButton.isEnabled();

        // The address auto-complete layout marks the address step as the one on screen.
        boolean isAutoPopulating = findViewById(R.id.layout_address_auto_complete) != null;

        // Checks run in this order: a disabled submit button blocks back. An address step is
        // popped by the system and the previous step shown again. Then an open web view or
        // fullscreen view is handled, and only after that the step-specific handling.
        if (disabledSubmit) {
            // no-op
        } else if (isAutoPopulating) {
            // Remove this one from fragment queue
            super.onBackPressed();
            currentStep--;

            // Show previous step
            showFragment(getCurrentStep(), false);
            updateToolbar();
        } else if (webviewLayout != null && webviewLayout.getVisibility() == View.VISIBLE) {
            webviewLayout.setVisibility(View.GONE);
        } else  if (isFullscreen) {
            ActivityNavigator.openDashboard(this, true);
        } else if (currentFragment instanceof ConsentSignatureFragment) {
            if (policy.getConsentForm() != null && policy.getConsentForm().isObtained()) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("is consent obtained", true);
                setResult(RESULT_OK, resultIntent);
                finish();
                return;
            }

            // The consent fragment handles back within its own pages and returns the page it is
            // on. The wizard moves back only when that page comes before the PDF page.
            int consentPage = ((ConsentSignatureFragment)currentFragment).handleBackPressed();
            if (consentPage < ConsentSignatureFragment.ConsentStep.ConsentFormPdf.ordinal()) {
                goToPreviousStep();
            }
        } else if (
            currentFragment instanceof ContentView &&
            ((ContentView)currentFragment).isItemEnabled(-1)
        ) {
            // Handled by the questionnaire step
        } else if (
            currentFragment instanceof QuestionnaireFragment &&
            !(((QuestionnaireFragment)currentFragment).isQuestionnaireLoaded())) {
            // This decrement and the one inside goToPreviousStep together move back two steps,
            // past the unloaded questionnaire.
            currentStep -= 1;
            goToPreviousStep();
        } else {
            goToPreviousStep();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submission_wizard);

        Gson gson = new Gson();
        requiresCreditCard = getIntent().getBooleanExtra("credit card info required", false);
        isCreditCardEdit = getIntent().getBooleanExtra("credit card edit request", false);
        shouldShowQuestionnaire = getIntent().getBooleanExtra("should show questionnaire", false);
        useMedicalInsurance = getIntent().getBooleanExtra(getString(R.string.use_medical_insurance), false);
        policy = gson.fromJson(getIntent().getStringExtra("policy extra"), CaseSubmission.class);
        // Any task value other than the WelleLor ordinal counts as a DermTech submission; a
        // missing extra means WelleLor.
        submissionType = getIntent().getIntExtra(
                "task extra", SubmissionActivity.SubmissionType.WELLELOR_SUBMISSION.ordinal())
                != SubmissionActivity.SubmissionType.WELLELOR_SUBMISSION.ordinal()
                ? SubmissionActivity.SubmissionType.DERMTECH_SUBMISSION
                : SubmissionActivity.SubmissionType.WELLELOR_SUBMISSION;

        // Starting at -1 makes the first goToNextStep show step 0.
        currentStep = -1;
        buildSteps();

        // cameraLauncher must exist before goToNextStep, because a CameraCaptureFragment first step
        // launches it at once.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCardResult);

        goToNextStep();

        updateToolbar();

        AppLogger.logInfo(this, "Showing submission wizard. Steps: " + steps.size());
    }

    public boolean isCreditCardObtained() {
        return requiresCreditCard;
    }

    /**
     * The mole comes from "mole id extra", with -1 when absent, and completeness is judged from
     * the patient and the mole together.
     */
    protected boolean isAddressMissing() {
        final Patient patient = SessionState.getPatient(this);

        final int moleId = getIntent() != null?
                getIntent().getIntExtra("mole id extra", -1) : -1;

        final Mole mole = MoleRepository.getInstance(this).getMoleBySsid(moleId);
        final boolean isIncomplete = !StringUtils.checkProfileComplete(this, patient, mole);

        return isIncomplete;
    }
    // Required to conform to interface
    @Override
    public void onCouponApplied() {
        Fragment fragment = getCurrentStep();
        if (fragment instanceof OverviewFragment) {
            ((OverviewFragment)fragment).refreshPaymentAmount();
        }
    }

    protected void updateToolbar() {
        // An empty title leaves the text already shown in place.
        setToolbarTitle(getCurrentStepTitle());
    }

    protected void setToolbarTitle(String message) {
        Toolbar toolbar = findViewById(R.id.toolbar);

        Fragment toolbarFragment = getCurrentStep();
        // Questionnaire and camera steps hide the toolbar. Card steps also get a navigation
        // handler that runs onBackPressed.
        if (toolbarFragment instanceof QuestionnaireFragment ||
                toolbarFragment instanceof CameraCaptureFragment) {
            toolbar.setVisibility(View.GONE);
        } else {
            if (toolbarFragment instanceof CreditCardFragment) {
                toolbar.setNavigationOnClickListener(this::onNavigationClicked);
            }

            toolbar.setVisibility(View.VISIBLE);

            toolbar.setTitle("");
            TextView titleView = findViewById(R.id.title_toolbar_textView);
            titleView.setVisibility(View.VISIBLE);
            if (!message.isEmpty()) {
                titleView.setText(message);
            }
        }
    }
}
