/*
 * Shows the providers a lesion case can be sent to and takes the patient from choosing a provider
 * and payment method to the submission wizard. When a location arrives, PolicyFetchTask
 * reverse-geocodes it, builds a policy query and runs it on a background thread. It then checks
 * each returned policy against every checkup and posts the passing doctors to the list adapter on
 * the UI thread. Picking a row sets selectedProvider, recomputes the price and coupon label and
 * redraws the rows, whose binding chooses the payment radio and gates the order button through
 * setOrderEnabled. completeOrder routes to login, card capture or SubmissionWizardActivity, and
 * onActivityResult merges the wizard's outcome back into the shared selection, payment and
 * questionnaire fields.
 */
package com.wellelor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.drmolescope.R;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CouponHelper's listener so CouponHelper can call back onCouponApplied to reprice the
 * selection, and AlertFragment's close listener so that closing an alert opens the dashboard. Much
 * of the behaviour branches on WelleLorApplication.isDermTech(); in that mode the list holds at
 * most one provider, which is selected automatically and carries a company questionnaire.
 */
public class SubmissionActivity extends LocationActivity implements CouponHelper.CouponAppliedListener, AlertFragment.AlertCloseListener {

    /**
     * Request codes that onActivityResult branches on; launchWizard starts the wizard with
     * REQUEST_REFINED_WIZARD and completeOrder starts guest login with REQUEST_FORCE_LOGIN.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 2;
    private static final int REQUEST_FIRST_WIZARD = 3;
    private static final int REQUEST_REFINED_WIZARD = 102;


    private static final int REQUEST_FORCE_LOGIN = 105;

    /**
     * Custom result codes returned by the started screens. Activity.RESULT_OK is -1 and
     * RESULT_CANCELED is 0, so 2, 4 and 5 cannot be confused with them; restoreProvider also feeds
     * RESULT_EXCLUDED into onActivityResult itself to reuse the provider-restore branch.
     */
    private static final int RESULT_SIGNED_IN = 2;
    private static final int RESULT_FINISH = 4;
    private static final int RESULT_EXCLUDED = 5;

    /**
     * Extra key telling the login screen that a payment card will be needed; completeOrder sets it
     * to the opposite of insuranceUsed.
     */
    private static final String PAYMENT_CARD_REQUIRED_EXTRA = "payment_card_required_extra";


    /**
     * Session patient, reloaded from the local database in onResume and after card capture so
     * later checks see what other screens saved.
     */
    private Patient currentUser;
    /**
     * Coordinates of the last accepted location, sent both in the policy query and to the wizard;
     * if either one is exactly 0.0, lookupLocation skips geocoding.
     */
    private double longitude;
    private double latitude;
    /**
     * Checkup ids to submit, taken from the intent or defaulted in onStart to the mole's latest
     * checkup. Every id is checked against each policy, and outside DERMTECH_SUBMISSION the list's
     * size caps how many policies are parsed.
     */
    private List<Integer> checkupIds;
    /**
     * Mole id from the intent, -1 when absent until onStart resolves it by uuid; it is added to
     * the policy query only when above 0.
     */
    private int moleId;
    private int gender;
    private String mole;
    private String conditionKey;
    private String conditionValue;
    /**
     * city, state and country are filled by lookupLocation and replaced with "" when still null,
     * so the query never gets a null parameter; adminArea keeps the geocoder's raw admin area for
     * the province comparison in refreshPolicyVisibility.
     */
    private String city;
    private String state;
    private String country;
    private String adminArea;
    /**
     * The ordinal is sent to the wizard as "task extra", so reordering these constants changes the
     * number the wizard receives. CHECK_SUBMISSION_AVAILABLE makes a successful fetch finish with
     * RESULT_OK instead of showing the list.
     */
    enum SubmissionType {DERMTECH_SUBMISSION, WELLELOR_SUBMISSION, CHECK_SUBMISSION_AVAILABLE}
    private SubmissionType submissionType;
    /**
     * Kept so that showErrorDialog and showErrorAndExit do nothing while a dialog is up, and so
     * that a granted location permission can dismiss it.
     */
    private AlertDialog errorDialog;
    private View outerLayout;
    /**
     * Set true in runFetch when any checkup fails the referral check for a provider; onFetchDone
     * reads it when deciding whether a saved questionnaire answer may be restored.
     */
    private boolean someUnavailable;
    /**
     * Policies parsed by the last fetch; selectProvider scans them for the first one whose doctor
     * equals the chosen doctor.
     */
    private CaseSubmission[] providers;
    private ListView doctorsList;
    private ArrayAdapter<Doctor> doctorAdapter;
    /**
     * selectedIndex indexes holders, the list of row view holders, not the adapter, and the coupon
     * and payment widgets are reached through holders.get(selectedIndex). It starts at 0, so the
     * first inflated row's holder is used until a row is clicked.
     */
    int selectedIndex;
    /**
     * Adapter position of the last clicked row; selectCurrentProvider reselects the doctor at this
     * position, so 0 picks the first doctor.
     */
    private int selectedPosition;
    /**
     * Gets one entry for each newly inflated row view; recycled views reuse the holder in their
     * tag and add nothing. currentHolder is the holder being bound by the current getView call.
     */
    List<DoctorViewHolder> holders = new ArrayList<>();
    DoctorViewHolder currentHolder;
    /**
     * Label for the cash radio, rebuilt by onCouponApplied with the discounted price and written
     * into every row as it is bound.
     */
    private CharSequence cashPaymentText = "";
    private CaseSubmission selectedProvider;
    private Button orderButton;
    /**
     * Set from ActivityNavigator.getUniqueImages for the mole; when null or empty, runFetch
     * applies no insurance filter to providers.
     */
    private HashSet<Diagnosis> eligibleInsurances;
    /**
     * paymentChosen records that a payment radio has been picked and setOrderEnabled requires it;
     * insuranceUsed tells which one. cardEntered follows onCardSaved and wizard results, firstLoad
     * allows a single automatic selection in onFetchDone, and justAnsweredQuestionnaire makes back
     * navigation reopen the questionnaire.
     */
    private boolean firstLoad, cardEntered, insuranceUsed, paymentChosen, justAnsweredQuestionnaire;
    /**
     * Saved card text shown in the selected row; onCardSaved only overwrites it with a non-empty
     * value.
     */
    private String cardNumber;
    /**
     * Coupon carried across selection changes and restored providers; clearSelection drops it, and
     * onCouponApplied replaces it with a group-discount entry when hasDiscount is true.
     */
    private MeasurementEntry couponInfo;

    /**
     * True only when the patient's group has a discount percentage above 0; the coupon link is
     * then hidden, because onCouponApplied applies that discount itself.
     */
    private boolean hasDiscount()
    {
        return currentUser != null && currentUser.getGroup() != null && currentUser.getGroup().getDiscountPercentage() > 0 ;
    }


    /**
     * True for a signed-in patient whose insurance card already has both images; while it is
     * false, choosing insurance in completeOrder opens the card camera first.
     */
    private boolean requiresCardSetup() {
        return !SessionState.isGuest(this) &&  currentUser.getInsuranceCard().hasBothImages();
    }

    /**
     * Negates the profile completeness check for this patient and the mole with moleId;
     * completeOrder sends the patient to the profile screen when it is true.
     */
    private boolean isOrderIncomplete()
    {
        return !StringUtils.checkProfileComplete(this,currentUser, MoleRepository.getInstance(this).getMoleBySsid(moleId));
    }

    /**
     * Posted through runOnUiThread by refreshPolicyVisibility, which can also run on the fetch
     * thread.
     */
    private void showOuterLayout()
    {
        outerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Questionnaire and answers parsed from the policy response in DERMTECH_SUBMISSION. They are
     * attached to the provider on selection and replaced from the wizard's returned policy on
     * RESULT_EXCLUDED.
     */
    private QuestionSet companyQuestionnaire;
    private Question[] questionnaireAnswers;
    /**
     * Price after CouponHelper's discount. A value of 0 hides the coupon link, drops the card
     * requirement, and, when the provider offers neither payment method, lets the order go ahead
     * without a radio choice.
     */
    private  float totalAmount;
    /**
     * Registered in onCreate and used by completeOrder to open the insurance card camera.
     */
    private ActivityResultLauncher<Intent> wizardLauncher;

    /**
     * Only RESULT_OK continues the order; any other result leaves the screen unchanged.
     */
    private void onWizardResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            onOrderCompleted();
        }
    }

    /**
     * Positive-button handler for the error dialog.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int i) { dialogInterface.dismiss(); }

    /**
     * Dismissal listener of the error dialog; whichever way the dialog closes, the screen is left
     * through finishOrGoHome.
     */
    private void onErrorDismissed(DialogInterface dialogInterface) { finishOrGoHome(); }

    private void showErrorDialog(int messageId) {
        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }
        try {
            // Picks the title from the message: error_no_doctor or error_not_available_region get
            // error_no_doctor_title, while for example error_connection gets the generic
            // R.string.error.
            int titleId = (messageId == R.string.error_no_doctor || messageId == R.string.error_not_available_region) ? R.string.error_no_doctor_title : R.string.error;
            errorDialog = buildAlertDialog(getString(messageId), getString(titleId), (dialog, which) -> dismissDialog(dialog, which), null, Gravity.CENTER, dialog -> this.onErrorDismissed(dialog));
        } catch (Exception e) {
            // A failure while building the dialog is only logged, and the screen stays open
            // without a dialog.
            AppLogger.logException(this, e, getClass(), "Exception showing error", "", AppLogger.ActionType.none, "", "");
        }
    }

    /**
     * Runs once the auto-select progress delay ends; whether a provider is selected is passed as
     * stateAvailable to the geolocation check before the bar is hidden.
     */
    private void onAutoSelectFinished(View progress) {
        refreshPolicyVisibility(selectedProvider != null);
        progress.setVisibility(View.GONE);
        UxCamTracker.tagScreen(this, "Review Provider and Fee", "Submit Lesion");
    }

    /**
     * True when not isDermTech() and the selected provider has a consent form that is not yet
     * obtained; completeOrder uses it as its showQuestionnaire flag. selectedProvider must be
     * non-null here.
     */
    private boolean isCreditCardNeeded()
    {
        return !WelleLorApplication.isDermTech() && selectedProvider.getConsentForm() != null && !selectedProvider.getConsentForm().isObtained();
    }

    /**
     * Reached when card capture returns OK. The patient is reloaded so the new card images count,
     * then completeOrder runs again, so requiresCardSetup decides afresh whether the camera is
     * still needed.
     */
    private void onOrderCompleted() {
        PatientDatabaseHandler dbHandler = new PatientDatabaseHandler(this);
        currentUser = dbHandler.findExistingPatient(currentUser);
        updateOrderButton();
        completeOrder(orderButton);
        SpotNavigator.trackInsuranceCardAdded();
        MarketingEvents.reportPayDetailsInsurance();
    }

    /**
     * RESULT_OK for success, otherwise RESULT_CANCELED, always with an empty intent, then closes
     * the screen.
     */
    private void finishWithResult(boolean success)
    {
        setResult(success ? RESULT_OK : RESULT_CANCELED, new Intent());
        finish();
    }

    private void updateOrderButton()
    {
        // Returns quietly when setUpViews has not yet created the button.
        if (orderButton == null)
        {
            return;
        }
        orderButton.setText(WelleLorApplication.isDermTech() ? R.string.proceed_to_checkout : R.string.next);
    }

    /**
     * Builds the screen once per instance; onStart guards the call with outerLayout == null. The
     * progress bar shown here stays until onFetchDone hides it, and the order button starts
     * disabled.
     */
    private void setUpViews()
    {
        setContentView(R.layout.activity_submission);
        HttpRequest.showProgress(findViewById(R.id.progressBar), true, "");

        outerLayout = findViewById(R.id.outer_layout);
        if (WelleLorApplication.isDermTech()) {
            outerLayout.setVisibility(View.GONE);
        }


        orderButton = (Button) findViewById(R.id.orderButton);
        updateOrderButton();

        // Initially disabled, enabled upon successful check against policy API
        orderButton.setEnabled(false);


        // In availability-check mode the screen only runs the fetch and reports back, so the
        // content layout and toolbar are hidden.
        if (submissionType == SubmissionType.CHECK_SUBMISSION_AVAILABLE)
        {
            findViewById(R.id.layout)
                    .setVisibility(View.GONE);
            findViewById(R.id.toolbar)
                    .setVisibility(View.GONE);
        }
        else
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setTitle("");

                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                ThemeHelper.setupToolbar(this);
            }
        }


        doctorsList = (ListView) findViewById(R.id.doctorsList);
        // Binding a row can do more than display it: for the selected doctor it picks a payment
        // radio and may call onPaymentRadioButtonClicked, so every notifyDataSetChanged can change
        // paymentChosen, insuranceUsed and the order button state.
        doctorAdapter = new ArrayAdapter<Doctor>(this, R.layout.list_item_submission_doctors, new ArrayList<Doctor>()) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A new view gets its widgets looked up once and its holder stored in the tag, so
                // recycled views skip the lookups.
                if (convertView == null) {
                    currentHolder = new DoctorViewHolder();
                    convertView = LayoutInflater.from(SubmissionActivity.this)
                            .inflate(R.layout.list_item_submission_doctors, parent, false);
                    currentHolder.doctorName = convertView.findViewById(R.id.doctor_name_text_view);
                    currentHolder.speciality = convertView.findViewById(R.id.doctor_speciality_text_view);
                    currentHolder.clinic = convertView.findViewById(R.id.doctor_clinic_text_view);
                    currentHolder.city = convertView.findViewById(R.id.doctor_city_text_view);
                    currentHolder.state = convertView.findViewById(R.id.doctor_state_text_view);
                    currentHolder.tickIcon = convertView.findViewById(R.id.selected_tick_icon);
                    currentHolder.paymentOptions = convertView.findViewById(R.id.payment_options);
                    currentHolder.cashRadio = convertView.findViewById(R.id.cash_hsa);
                    currentHolder.insuranceRadio = convertView.findViewById(R.id.medical_insurance);
                    currentHolder.paymentInfoLayout = (RelativeLayout) convertView.findViewById(R.id.layout_doctor_payment_information);
                    currentHolder.couponLayout = (LinearLayout) convertView.findViewById(R.id.addCouponLayout);
                    currentHolder.couponLink = (TextView) convertView.findViewById(R.id.addCouponTextView);

                    // The click listener later finds this holder again with
                    // holders.indexOf(view.getTag()) to set selectedIndex.
                    holders.add(currentHolder);

                    convertView.setTag(currentHolder);
                } else {
                    currentHolder = (DoctorViewHolder) convertView.getTag();
                }

                final Doctor doctor = getItem(position);
                ListHeightUtil.setTextOrHide(currentHolder.doctorName, doctor.getFullName(false));
                ListHeightUtil.setTextOrHide(currentHolder.speciality, doctor.getSpecialtyLabel(SubmissionActivity.this));

                if (!WelleLorApplication.isDermTech())
                {
                    ListHeightUtil.setTextOrHide(currentHolder.clinic, doctor.getClinic());
                    ListHeightUtil.setTextOrHide(currentHolder.city, doctor.getCity());
                    // With a city shown, the name is constrained to end at the state view so the
                    // two do not overlap.
                    if (!StringUtils.isBlank(doctor.getCity()))
                    {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)currentHolder.doctorName.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.START_OF, currentHolder.state.getId());
                        currentHolder.doctorName.setLayoutParams(layoutParams);
                    }
                    ListHeightUtil.setTextOrHide(currentHolder.state, doctor.getProvince());
                }
                else {

                    // isDermTech() rows show the patient's own profile province as "licensed in"
                    // text instead of the doctor's; a blank or missing province hides the view.
                    String statePlaceHolder = currentUser != null ? currentUser.getProvince() : "";
                    if (!StringUtils.isBlank(statePlaceHolder))
                    {
                        statePlaceHolder = String.format("%s %s",
                                getString(R.string.licensed_in), statePlaceHolder);
                    }
                    ListHeightUtil.setTextOrHide(currentHolder.state, statePlaceHolder);
                    ListHeightUtil.setTextOrHide((TextView) convertView.findViewById(R.id.provider_no_text), doctor.getProviderNo());
                    // With no provider number, the title is hidden along with the number.
                    if (StringUtils.isBlank(doctor.getProviderNo()))
                    {
                        ListHeightUtil.setTextOrHide((TextView) convertView.findViewById(R.id.provider_no_title), "");
                    }
                    StringUtils.loadProfileImage(SubmissionActivity.this, doctor, convertView);
                }

                // Only the row whose doctor equals the selected provider's doctor shows payment
                // options and the tick; every other row hides both.
                if ((selectedProvider != null) && selectedProvider.getDoctor() != null && selectedProvider.getDoctor().equals(doctor)) {

                    currentHolder.paymentOptions.setVisibility(View.VISIBLE);


                    // The group discount replaces coupons, so the coupon link of the selected row
                    // is hidden.
                    if (hasDiscount())
                    {
                        holders.get(selectedIndex).couponLink.setVisibility(View.GONE);
                    }

                    currentHolder.cashRadio.setVisibility(selectedProvider.hasPaymentMethodCreditCard() ? View.VISIBLE : View.GONE);
                    currentHolder.insuranceRadio.setVisibility(selectedProvider.hasPaymentMethodInsurance() ? View.VISIBLE : View.GONE);
                    ((RadioGroup)convertView.findViewById(R.id.payment_radio_group)).clearCheck();
                    // Cases are tried in order, and && binds tighter than ||: card only, or an
                    // earlier cash choice, checks cash; insurance only, or an earlier insurance
                    // choice, checks insurance; neither method with a total of 0 needs no payment;
                    // otherwise nothing stays checked. With both methods offered and paymentChosen
                    // false, the last case applies: both radios are unchecked and the card info is
                    // hidden.
                    if (selectedProvider.hasPaymentMethodCreditCard() && !selectedProvider.hasPaymentMethodInsurance() ||
                            (paymentChosen && !insuranceUsed))
                    {
                        currentHolder.cashRadio.setChecked(true);
                        // setChecked does not deliver a click, so the click handler is called
                        // directly to set the payment flags and the order button.
                        onPaymentRadioButtonClicked(currentHolder.cashRadio);
                    }
                    else if (selectedProvider.hasPaymentMethodInsurance() && !selectedProvider.hasPaymentMethodCreditCard() ||
                            (paymentChosen && insuranceUsed))
                    {
                        currentHolder.insuranceRadio.setChecked(true);
                        onPaymentRadioButtonClicked(currentHolder.insuranceRadio);
                    }
                    else if (!selectedProvider.hasPaymentMethodCreditCard() && !selectedProvider.hasPaymentMethodInsurance() && totalAmount == 0.0f)
                    {
                        // No payment needed, hide the payment options
                        currentHolder.paymentOptions.setVisibility(View.GONE);
                        // Marking payment as chosen lets setOrderEnabled accept the enable request
                        // for a free order.
                        paymentChosen = true;
                        setOrderEnabled(true);
                    }
                    else if (!paymentChosen)
                    {
                        currentHolder.cashRadio.setChecked(false);
                        currentHolder.insuranceRadio.setChecked(false);
                        currentHolder.paymentInfoLayout.setVisibility(View.GONE);

                    }


                    // The tick marks the selected row.
                    currentHolder.tickIcon.setVisibility(View.VISIBLE);

                } else {
                    currentHolder.tickIcon.setVisibility(View.INVISIBLE);
                    currentHolder.paymentOptions.setVisibility(View.GONE);
                }

                // Set on every row, hidden ones included, so the price is already current when a
                // row becomes selected.
                currentHolder.cashRadio.setText(cashPaymentText);

                // These calls act on the selected row's holder, whichever row is being bound, so
                // its coupon area stays visible and wired.
                holders.get(selectedIndex).couponLayout.setVisibility(View.VISIBLE);
                holders.get(selectedIndex).couponLink.setOnClickListener((v) -> onCouponClicked(v));

                // The saved card appears only for non-isDermTech() rows with a positive total and
                // an entered card, and only while cash is chosen. The number and edit handler are
                // filled in even when the layout stays hidden.
                if (!WelleLorApplication.isDermTech() && totalAmount > 0 && cardEntered && cardNumber != null) {
                    if (!insuranceUsed && paymentChosen) {
                        currentHolder.paymentInfoLayout.setVisibility(View.VISIBLE);
                    }
                    ((TextView) currentHolder.paymentInfoLayout.findViewById(R.id.cc_number_text_view)).setText(cardNumber);

                    // Edit reopens the wizard in card-edit mode with the card required and no
                    // questionnaire.
                    currentHolder.paymentInfoLayout.findViewById(R.id.cc_edit_button).setOnClickListener((v) ->
                            onEditCardClicked(v));
                }

                // isDermTech() rows get a learn-more button that opens the doctor's details in a
                // fragment, and the tick is hidden.
                if (WelleLorApplication.isDermTech()) {
                    View outerLayout = convertView.findViewById(R.id.button_learn_more);
                    outerLayout.setOnClickListener((v -> onLearnMoreClicked(doctor, v)));
                    outerLayout.setVisibility(View.VISIBLE);
                    currentHolder.tickIcon.setVisibility(View.GONE);
                }

                // Applied last so the theme styles the views after their visibility and text are
                // set.
                ThemeHelper.applyAppTheme(SubmissionActivity.this, convertView);

                return convertView;
            }

            // Opens the coupon dialog into the selected row's coupon layout for the selected
            // provider.
            private void onCouponClicked(View v) {
                CouponHelper.showCouponDialog(SubmissionActivity.this, holders.get(selectedIndex).couponLayout, selectedProvider);

                if (!WelleLorApplication.isDermTech())
                {
                    // Outside isDermTech() the link is then hidden, so the dialog cannot be opened
                    // again from that row.
                    holders.get(selectedIndex).couponLink.setVisibility(View.GONE);
                }
            }

            private void onEditCardClicked(View v) {
                launchWizard(true, true,false);

            }

            private void onLearnMoreClicked(Doctor doctor, View v)
            {
                showFragment(DoctorDetailsFragment.newInstance(doctor), R.id.view_more_provider_details);
            }
        };
        doctorsList.setAdapter(doctorAdapter);

        // Order matters here: clearSelection still sees the previous selectedIndex and provider,
        // and selectedIndex moves to the clicked row only after selectProvider has run.
        doctorsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clearSelection(view);
                selectProvider(doctorAdapter.getItem(position));
                selectedIndex = holders.indexOf(view.getTag());
                selectedPosition = position;
            }
        });

    }


    /**
     * Removes the coupon views from the previously selected row and drops the coupon from both
     * this screen and the old provider; selectedProvider must be non-null.
     */
    protected void clearSelection(View v)
    {
        holders.get(selectedIndex).couponLayout.removeAllViews();

        couponInfo = null;
        selectedProvider.setCoupon(null);

    }
    private boolean hasPaymentOptions()
    {
        // completeOrder uses this as showReview: true only outside isDermTech(), with the doctors
        // list visible and a selected provider that has at least one question.
        return !WelleLorApplication.isDermTech() && doctorsList.getVisibility() == View.VISIBLE
                && selectedProvider.getQuestions() != null &&
                selectedProvider.getQuestions().length > 0;
    }


    /**
     * Ignored while an error dialog is showing.
     */
    private void showErrorAndExit(int messageId)
    {
        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }

        // Without location permission, the permission dialog is shown instead of the error; when
        // that request returns with permission, onActivityResult dismisses any error dialog.
        if (!ActivityNavigator.hasLocationPermission(this)) {
            ActivityNavigator.showLocationPermissionDialog(this);
            return;
        }

        // isDermTech() leaves without a dialog; otherwise the dialog is posted to the UI thread
        // because runFetch calls this from its background thread.
        if ((WelleLorApplication.isDermTech())) {
            finishOrGoHome();
        } else {
            runOnUiThread(() -> showErrorDialog(messageId));
        }
    }

    /**
     * Runs only when isDermTech() is true: a horizontal progress bar is added to the parent layout
     * and onAutoSelectFinished hides it after a delay taken from an integer resource.
     */
    private void showAutoSelectProgress() {

        if (!WelleLorApplication.isDermTech())
        {
            return;
        }

        UxCamTracker.tagScreen(this, "Auto-select Provider", "Submit Lesion");
        ViewGroup parentLoader = findViewById(R.id.parent_layout);
        final View progress = getLayoutInflater().inflate(R.layout.progress_bar_horizontal, parentLoader, false);
        parentLoader.addView(progress);

        progress.postDelayed(() -> onAutoSelectFinished(progress),
                getResources().getInteger(R.integer.duration_animation_progress_match_provider));

    }

    /**
     * Opens SubmissionWizardActivity with the selected provider as JSON (empty when none) and the
     * current payment, mole, checkup and location state; the result comes back to onActivityResult
     * under REQUEST_REFINED_WIZARD.
     */
    private void launchWizard(boolean creditCardRequired, boolean editCreditCardRequest, boolean showQuestionnaire) {

        String policyJson = selectedProvider != null ? selectedProvider.toJson(this) : "";
        Intent intent = new Intent(this, SubmissionWizardActivity.class);
        intent.putExtra("credit card edit request", editCreditCardRequest);
        intent.putExtra("credit card info required", creditCardRequired);
        intent.putExtra("policy extra", policyJson);
        intent.putExtra("total amount extra", totalAmount);
        intent.putExtra("mole id extra", moleId);
        intent.putExtra(getString(R.string.mole_uuid), getIntent().getStringExtra(getString(R.string.mole_uuid)));

        // The cast needs checkupIds to be an ArrayList; onStart assigns it either from
        // getIntegerArrayList or a new ArrayList.
        intent.putIntegerArrayListExtra("checkupIds extra", (ArrayList<Integer>) checkupIds);
        intent.putExtra("task extra", submissionType.ordinal());
        intent.putExtra("should show questionnaire", showQuestionnaire);
        intent.putExtra(getString(R.string.use_medical_insurance), insuranceUsed);
        intent.putExtra(getString(R.string.policy_latitude), latitude);
        intent.putExtra(getString(R.string.policy_longitude), longitude);
        intent.putExtra(getString(R.string.selectedConditionKey), conditionKey);
        intent.putExtra(getString(R.string.selectedConditionValue), conditionValue);
        intent.putExtra("mole", mole);
        // Started with the older startActivityForResult API, so the outcome arrives in
        // onActivityResult rather than at wizardLauncher.
        startActivityForResult(intent, REQUEST_REFINED_WIZARD);

    }

    private void selectCurrentProvider() {
        // Does nothing while the list is empty.
        if (doctorAdapter != null && doctorAdapter.getCount() > 0) {
            selectProvider(doctorAdapter.getItem(selectedPosition));
        }
    }

    /**
     * Outside isDermTech() the selection is cleared first, so a doctor with no matching policy
     * leaves nothing selected; with isDermTech() the earlier provider, such as the
     * questionnaire-only one made by runFetch, stays in that case.
     */
    private void selectProvider(final Doctor doctor) {

        if (!WelleLorApplication.isDermTech())
        {
            selectedProvider = null;
        }
        // The first policy whose doctor equals the given doctor wins.
        for (CaseSubmission policy : providers) {
            if (policy.getDoctor().equals(doctor)) {
                // Add questionnaire and custom metadata to policy
                if (WelleLorApplication.isDermTech()) {
                    // The fetched questionnaire, answers and coupon go onto the matched policy so
                    // the wizard receives them with it.
                    policy.setForm(companyQuestionnaire);
                    policy.setQuestions(questionnaireAnswers);
                    policy.setCoupon(couponInfo);
                }
                selectedProvider = policy;

                // Ensure doctor still visible in list
                if (doctorAdapter.getPosition(doctor) >= 0) {
                    // Repricing comes first so the redraw shows the new label. Payment is then
                    // reset, so a new provider needs a fresh radio choice before ordering.
                    onCouponApplied();
                    doctorAdapter.notifyDataSetChanged();
                    orderButton.setEnabled(false);
                    paymentChosen = false;
                    updateOrderButton();
                    refreshOptionsMenu();
                }
                break;
            }
        }

        updateTitle();


    }

    /**
     * Fills the title only while it is still empty, so the first provider seen decides it.
     */
    private void updateTitle() {
        TextView toolbarTextView = (TextView) findViewById(R.id.title_toolbar_textView);
        if (toolbarTextView !=null && toolbarTextView.getText().toString().isEmpty()) {
            int stringId = R.string.title_clinic_wide_submission;
            int providerTitleId = stringId;
            // A clinic-wide provider keeps title_clinic_wide_submission for both texts; no
            // provider, or one that is not clinic-wide, gets select_a_provider and provider_title.
            if (selectedProvider == null || !selectedProvider.isClinicWideSubmission()) {
                stringId = R.string.select_a_provider;
                providerTitleId = R.string.provider_title;
            }

            toolbarTextView.setVisibility(View.VISIBLE);
            toolbarTextView.setText(stringId);
            ((TextView)findViewById(R.id.titleSpecialists)).setText(providerTitleId);

            if (WelleLorApplication.isDermTech()) {
                toolbarTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP,
                        getResources().getInteger(R.integer.font_size_sp));
            }
        }
    }

    private void restoreProvider(final String policyJson) {

        // The provider is parsed here and parsed again in the RESULT_EXCLUDED branch from the same
        // JSON passed on below.
        selectedProvider = new Gson().fromJson(policyJson, CaseSubmission.class);
        Intent intent = new Intent();
        intent.putExtra("policy extra", policyJson);
        // Reuses the RESULT_EXCLUDED branch of onActivityResult, which restores the questionnaire,
        // shows the layout, marks the questionnaire answered and reselects the current provider.
        onActivityResult(REQUEST_REFINED_WIZARD, RESULT_EXCLUDED, intent);


    }


    /**
     * Compares the geocoded admin area with the patient's profile province through
     * ActivityNavigator. A mismatch makes the outer layout visible on the UI thread, and the
     * returned match is used as stateAvailable, which gates every doctor in runFetch.
     */
    private boolean refreshPolicyVisibility(boolean stateAvailable) {

        String userStateSelected = currentUser != null ? currentUser.getProvince() : "";
        boolean matched = ActivityNavigator.checkGeolocationMatch(this, adminArea, userStateSelected,
                false, stateAvailable, R.id.parent_layout);

        if (!matched && outerLayout != null) {
            runOnUiThread(this::showOuterLayout);
        }

        return matched;

    }

    /**
     * Each fetch gets a new task whose constructor starts the work immediately. The network call
     * and parsing run on a fresh thread, and results reach the UI thread through postResult,
     * addDoctor and runOnUiThread.
     */
    private class PolicyFetchTask {
        /**
         * Starts fetching the policy
         *
         * @param showProgress Will show the progress and fetch the policy if the value is true
         */
        public PolicyFetchTask(boolean showProgress) {
            this.showProgress = showProgress;
            startWithProgress();
        }

        /**
         * Controls whether to show the progress or not
         */
        private final boolean showProgress;

        /**
         * Both fields refer to the enclosing activity; the fetch reads and writes its state
         * through them.
         */
        private final SubmissionActivity submission = SubmissionActivity.this;
        private final SubmissionActivity activity = SubmissionActivity.this;

        /**
         * Calling the policy API to process the response for checking if the result is success or failure
         *
         * @param params The parameters of the task.
         */
        private void runFetch(Void... params) {

            if (activity == null) {
                return;
            }

            if (!showProgress) {
                postResult(submission.providers != null && submission.providers.length > 0);
                return;
            }

            // Geocoding comes first because city, state and country are query parameters.
            lookupLocation();

            // A failed lead sync is logged and does not stop the fetch.
            try {
                MarketingEvents.syncDorderiaLead(activity, submission.currentUser, submission.state);
            } catch (Exception e) {
                AppLogger.logException(activity, e, getClass(), "Exception " + e.getMessage(), "", AppLogger.ActionType.update, "", "");
            }

            String url = WelleLorApplication.baseUrl + getString(R.string.url_policy);

            Uri.Builder uriBuilder =
                    Uri.parse(url).buildUpon()
                            .appendQueryParameter(getString(R.string.policy_city), submission.city)
                            .appendQueryParameter(getString(R.string.policy_state), submission.state)
                            .appendQueryParameter(getString(R.string.policy_country), submission.country)
                            .appendQueryParameter(getString(R.string.policy_latitude), String.valueOf(submission.latitude))
                            .appendQueryParameter(getString(R.string.policy_longitude), String.valueOf(submission.longitude));


            // Condition and mole id are sent only when present, so an empty key or moleId of -1
            // adds nothing.
            if (submission.conditionKey != null && !submission.conditionKey.isEmpty()) {
                uriBuilder.appendQueryParameter(getString(R.string.mole_skin_condition), submission.conditionKey);
            }
            if (moleId > 0) {
                uriBuilder.appendQueryParameter(getString(R.string.mole_id), String.valueOf(moleId));
            }


            if (WelleLorApplication.isSkinApp())
            {
                uriBuilder.appendQueryParameter(getString(R.string.policy_is_webflow), String.valueOf(true));
            }


            url = uriBuilder.build().toString();

            // Blocking network call, allowed here because runFetch runs on its own thread.
            JSONObject response = HttpRequest.getJsonFlagged(activity, url, true);

            try {
                // No response reports a connection error and posts failure.
                if (response == null) {
                    submission.showErrorAndExit(R.string.error_connection);
                    postResult(false);
                    return;
                }
                // Any status other than the success string reports the region as unavailable.
                String result = response.getJSONObject(getString(R.string.response)).getString(getString(R.string.result));

                if (!result.equals(getString(R.string.success))) {
                    submission.showErrorAndExit(R.string.error_not_available_region);
                    postResult(false);
                    return;
                }
            } catch (JSONException e) {
                // A response without a result status is processed as is
            }

            // DERMTECH_SUBMISSION parses at most 1 policy; otherwise one per checkup, so 3 checkup
            // ids allow up to 3 policies.
            final int maxResults = submission.submissionType == SubmissionType.DERMTECH_SUBMISSION ? 1 : submission.checkupIds.size();
            submission.providers = CaseSubmission.parsePolicies(activity, response, maxResults);
            boolean stateAvailable = submission.refreshPolicyVisibility(submission.providers.length > 0);

            for (CaseSubmission policy : submission.providers) {
                // noProvidersLeft is always true outside isDermTech(), so every policy is checked
                // there; with isDermTech() the loop stops once the adapter holds a doctor.
                if (!noProvidersLeft()) {
                    // Got at least one, stop
                    break;
                }
                final Doctor doctor = policy.getDoctor();
                // Check each checkup against the provider
                for (int checkupId : checkupIds) {
                        Checkup checkup = CheckupDatabaseHandler.getInstance(activity).getCheckup(checkupId);
                        boolean available = DiagnosisRepository.getInstance(activity).isReferralAllowed(doctor.getId(), 0, checkup, policy.isClinicWideSubmission(),doctor.getAccountUserId());
                        if (!available) {
                            someUnavailable = true;

                        }

                        final boolean paymentOptionIncluded = stateAvailable;
                        // A doctor is added only when the checkup exists, the referral is allowed
                        // and the region matches. When eligibleInsurances has entries, the policy
                        // must also contain a matching image; with an empty set this last
                        // condition passes.
                        if (checkup != null && available && paymentOptionIncluded &&
                            (!isOrderIncompleteOrHasInsurance() || ActivityNavigator.containsMatchingImage(policy, eligibleInsurances))) {
                        // Adapter changes must happen on the UI thread, so each add is posted.
                        submission.runOnUiThread(() -> addDoctor(doctor));
                    }
                }
            }

            if (submission.submissionType == SubmissionType.DERMTECH_SUBMISSION)
            {
                try {
                    // The questionnaire sits under the response's object key; a missing
                    // company_questionnaire reaches parseQuestionnaire as null.
                    JSONObject responseObject = response.getJSONObject(activity.getString(R.string.object));
                    JSONObject questionnaireJSON = responseObject.optJSONObject("company_questionnaire");
                    ExportableHolder questionnaireNAnswersHolder = CaseSubmission.parseQuestionnaire(submission, questionnaireJSON);
                    submission.companyQuestionnaire = questionnaireNAnswersHolder.getSource();
                    submission.questionnaireAnswers = questionnaireNAnswersHolder.getItems();

                    saveBenefits(responseObject);

                    // A fresh provider carrying only the questionnaire, answers and coupon stands
                    // as the selection until a doctor's policy replaces it.
                    submission.selectedProvider = new CaseSubmission();
                    submission.selectedProvider.setForm(companyQuestionnaire);
                    submission.selectedProvider.setQuestions(questionnaireAnswers);
                    submission.selectedProvider.setCoupon(couponInfo);


                } catch (JSONException e) {
                    // A JSON error is logged and the questionnaire fields keep their previous
                    // values.
                    AppLogger.logWarning(activity, e, getClass(),  "Exception in submission policy: " + e.getMessage(),
                            -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
                }
            }


            // Success needs at least one policy or parsed answers; for example, an empty policy
            // list with answers still succeeds and leads to the questionnaire path.
            boolean success = submission.providers.length > 0 || submission.questionnaireAnswers != null;
            postResult(success);
        }

        private void lookupLocation() {
            // Geocoding is skipped when either coordinate is exactly 0.0, leaving earlier values
            // or the "" defaults below.
            if (submission.latitude != 0.0
                    && submission.longitude != 0.0) {
                try {
                    // Locale.US fixes the language of the address text that the state pattern
                    // scans.
                    Geocoder gcd = new Geocoder(activity, Locale.US);
                    List<Address> addresses = gcd.getFromLocation(submission.latitude, submission.longitude, 1);
                    if (!addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        submission.country = address.getCountryName();
                        String addressLine = "";
                        // All address lines are joined with leading spaces into one string for the
                        // state search.
                        if (address.getMaxAddressLineIndex() >= 0) {
                            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                if (address.getAddressLine(i) != null) {
                                    addressLine = addressLine + " " + address.getAddressLine(i);
                                }
                            }
                            // Use the last standalone two-letter code as the state
                            Matcher match = Pattern.compile("(?<![A-Za-z0-9])([A-Z]{2})(?![A-Za-z0-9])").matcher(addressLine);
                            // The last match wins: in " 12 Main St Springfield IL 62701 USA" only
                            // "IL" qualifies, since "USA" has a third capital next to each pair
                            // and "St" is not two capitals. No match leaves stateCode null.
                            String stateCode = null;
                            while (match.find()) {
                                stateCode = match.group().trim();
                            }
                            submission.state = stateCode;
                        }
                        // The locality is preferred, with the sub-admin area as fallback; if both
                        // are null the city keeps its previous value.
                        if (address.getLocality() != null) {
                            submission.city = address.getLocality();
                        } else if (address.getSubAdminArea() != null) {
                            submission.city = address.getSubAdminArea();
                        }
                        submission.adminArea = address.getAdminArea();

                        // With no two-letter code found, the full admin area becomes the state.
                        if (submission.state == null)
                        {
                            submission.state = submission.adminArea;
                        }
                    }
                } catch (IOException e) {
                    AppLogger.logWarning(activity, e, getClass(), "caught IOException while reading from Geocoder instance in getLocation in SubmissionActivity. Exception is: " + e.getMessage(),
                            -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
                    // A geocoder I/O failure shows the location error but the code still falls
                    // through to the null checks below.
                    submission.showErrorAndExit(R.string.error_location);

                }
            }
            // Null values become "" so the query builder and later comparisons never see null.
            if (submission.country == null) {
                submission.country = "";
            }
            if (submission.state == null) {
                submission.state = "";
            }

            if (submission.city == null) {
                submission.city = "";
            }


        }

        /**
         * Adds a doctor from the policy result to the list
         * @param doctor The doctor to add
         */
        private void addDoctor(Doctor doctor) {
            // Has to run on UI thread
            if (submission.noProvidersLeft() && submission.doctorAdapter.getPosition(doctor) < 0) {
                // Adds only while noProvidersLeft allows and only when the doctor is not already
                // listed, so isDermTech() ends up with at most one doctor.
                submission.doctorAdapter.add(doctor);
            }
        }

        /**
         * Finish on Ui
         * @param success if success is true, it is success otherwise  fail
         */
        private void finishOnUi(final boolean success) {
            // Runs on the UI thread, posted by postResult.
            onFetchDone(success);

        }

        /**
         * Shows the progress and starts fetching the policy on a new thread
         */
        private void startWithProgress()
        {
            // A missing progress message view stops the fetch before it starts.
            if (activity == null)
                return;

            if (showProgress) {
                TextView progressMessage = (TextView) activity.findViewById(R.id.progressMessage);
                if (progressMessage == null)
                {
                    return;
                }
                String progressText = progressMessage.getText().toString();
                // A leftover "submitting case" text is replaced by the refetching message; any
                // other current text is kept.
                if (progressText.equals(activity.getString(R.string.submitting_case)))
                {
                    progressText = activity.getString(R.string.progress_message_refetching);
                }
                HttpRequest.showProgress(submission.findViewById(R.id.progressBar), true, progressText);
                // The order button stays disabled during the fetch; onFetchDone re-enables it.
                submission.setOrderEnabled(false);
                // runFetch does network and database work on this new thread.
                new Thread(() -> runFetch()).start();
            }
        }

        /**
         * After the data is fetched any further actions will be performed here.
         *
         * @param success if success is true, it is success otherwise  fail
         */
        private void onFetchDone(boolean success) {
            View progressBar = submission.findViewById(R.id.progressBar);
            HttpRequest.setProgressVisible(progressBar, false);
            // The order is re-enabled only for a signed-in patient who has chosen a payment, and
            // setOrderEnabled also requires a selected provider.
            submission.setOrderEnabled(!SessionState.isGuest(activity) &&  paymentChosen);
            submission.doctorsList.setEnabled(true);

            // Branches are tried in order: availability-check mode finishes with success; an empty
            // list gets a region check with isDermTech() or the no-doctor error otherwise;
            // DERMTECH_SUBMISSION restores or auto-selects; other successes show the list; failure
            // shows the region error.
            if (success && submissionType == SubmissionType.CHECK_SUBMISSION_AVAILABLE) {
                finishWithResult(true);
            } else if (success && doctorAdapter.getCount() <= 0 &&
                    WelleLorApplication.isDermTech()) {

                refreshPolicyVisibility(false);
            } else if (success && doctorAdapter.getCount() <= 0) {
                showErrorAndExit(R.string.error_no_doctor);
            } else if (success && submissionType ==
                    SubmissionType.DERMTECH_SUBMISSION) {
                // The latest stored answer for the mole is passed to restoreProvider as provider
                // JSON.
                String lastAnswer = CheckupDatabaseHandler.getInstance(activity).getLatestQuestionAnswer(submission.moleId);
                // The saved answer is restored only when every checkup passed or insurances exist,
                // and only on a fetch with progress.
                if ((lastAnswer != null) &&
                        (!someUnavailable || isOrderIncompleteOrHasInsurance()) && showProgress) {

                    restoreProvider(lastAnswer);
                    showAutoSelectProgress();
                } else if (firstLoad) {
                    // Cleared so auto-selection and the questionnaire launch happen at most once
                    // per screen start.
                    firstLoad = false;
                    selectCurrentProvider();
                    // A provider with a form opens the questionnaire; otherwise the provider, or
                    // "" when none, goes through restoreProvider.
                    if (selectedProvider != null && selectedProvider.getForm() != null) {
                        launchWizard(false, false, true);
                    } else {
                        String policyJson = selectedProvider != null ? selectedProvider.toJson(submission) : "";
                        restoreProvider(policyJson);
                    }
                }
            } else if ((success)) {
                findViewById(R.id.layout)
                        .setVisibility(View.VISIBLE);
                // Auto-selects only when nothing is selected yet, keeping an earlier choice after
                // a refetch.
                if (selectedProvider == null) {
                    selectCurrentProvider();
                }
            } else {
                showErrorAndExit(R.string.error_not_available_region);
            }
        }

        /**
         * Posting the result
         * @param success if success is true, it is success otherwise  fail
         */
        private void postResult(boolean success) {
            if (activity == null) {
                return;
            }

            // Results always reach onFetchDone on the UI thread, because runFetch runs on its own
            // thread.
            runOnUiThread(() -> finishOnUi(success));
        }

        /**
         * To save the group benefit details
         * @param response the details got from policy API
         */
        private void saveBenefits(JSONObject response) {
            // Without a patient nothing is saved. Otherwise group benefits are loaded from the
            // response and the patient is written back, so hasDiscount sees the group later.
            if (submission.currentUser == null) {
                return;
            }
            submission.currentUser.loadGroup(submission, response, R.string.group_benefits);
            PatientDatabaseHandler dbHandler = new PatientDatabaseHandler(submission);
            dbHandler.addPatient(submission.currentUser);
        }
    }


    /**
     * Reopens the questionnaire wizard when a DermTech questionnaire was just answered, otherwise goes back
     */
    @Override
    public void onBackPressed()
    {
        // Requires a selected provider with a form, no eligible insurances and a questionnaire
        // just answered.
        if (WelleLorApplication.isDermTech() && selectedProvider != null &&
                selectedProvider.getForm() != null && !isOrderIncompleteOrHasInsurance() && justAnsweredQuestionnaire)
        {
            launchWizard(false, false, true);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * To check if there are any eligible insurances
     * @return True if the set of eligible insurances is not empty, otherwise false
     */
    public boolean isOrderIncompleteOrHasInsurance() {
        // Despite the name, only the eligible-insurance set is checked: true when it has at least
        // one entry.
        return eligibleInsurances != null && !eligibleInsurances.isEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        currentUser = SessionState.getPatient(this);
        if (currentUser == null) {
            // Without a session patient the screen closes; otherwise the patient's gender is kept
            // for the login intent in completeOrder.
            finish();
        }
        else {
            gender = currentUser.getGender();
        }

        mole = getIntent().getStringExtra("mole");

        // Activity result launchers must be registered before the activity is started, so this
        // stays in onCreate.
        wizardLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onWizardResult
        );

    }


    @Override
    public boolean onSupportNavigateUp()
    {
        // The toolbar's up arrow behaves like back, including reopening the questionnaire.
        onBackPressed();
        return true;
    }

    @Override
    public void onClose() {

        // Closing an AlertFragment opens the dashboard.
        ActivityNavigator.openDashboard(this, false);
    }

    public void finishOrGoHome()
    {
        // Availability-check mode reports failure to its caller; isDermTech() opens the dashboard
        // with fragment_extra 1 before finishing; otherwise the screen just closes.
        if (submissionType == SubmissionType.CHECK_SUBMISSION_AVAILABLE)
        {
            finishWithResult(false);
        }
        else if (WelleLorApplication.isDermTech())
        {
            Intent intent = new Intent(this, PatientDashboardActivity.class);
            intent.putExtra("fragment_extra", 1);
            startActivity(intent);
            finish();
        }
        else
        {
            finish();
        }
    }


    /**
     * To check the radio button selected
     * @param view The corresponding seleted radio button view
     */
    public void onPaymentRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        // The coupon link is hidden when a group discount applies, the total is not positive, or a
        // coupon is already in the layout; for example, a total of 0 always hides it.
        boolean couponHidden = hasDiscount() ||
                !(totalAmount > 0) || holders.get(selectedIndex).couponLayout.getChildCount() > 0;

        holders.get(selectedIndex).couponLink.setVisibility(couponHidden ? View.GONE : View.VISIBLE);
        // Insurance hides the coupon area entirely; cash keeps the coupon state computed above.
        if (view.getId() == R.id.medical_insurance && checked) {
            paymentChosen = true;
            insuranceUsed = true;
            holders.get(selectedIndex).couponLayout.setVisibility(View.GONE);
            holders.get(selectedIndex).couponLink.setVisibility(View.GONE);
            SpotNavigator.trackTeleDermProviderSelected("insurance_card");
        } else if (view.getId() == R.id.cash_hsa && checked) {
            paymentChosen = true;
            insuranceUsed = false;
            SpotNavigator.trackTeleDermProviderSelected("credit_card");
        }


        // Whatever was clicked, card details then show only for cash with a positive total and an
        // entered card outside isDermTech().
        updateOrderButton();



        // Show the saved card details for a paid cash payment
        holders.get(selectedIndex).paymentInfoLayout.setVisibility(
                WelleLorApplication.isDermTech() ? View.GONE : insuranceUsed || !(totalAmount > 0) || !cardEntered ?
                View.GONE : View.VISIBLE);
        // Requests enabling, which setOrderEnabled still refuses without a selected provider or a
        // chosen payment.
        setOrderEnabled(true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The patient is reloaded on every resume so changes made in login, profile or card
        // screens are seen.
        PatientDatabaseHandler dbHandler = new PatientDatabaseHandler(this);
        currentUser = dbHandler.findExistingPatient(currentUser);
        updateOrderButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the screen, so intent extras, including those written by
        // onActivityResult, are re-read each time.
        moleId = getIntent().getIntExtra(getString(R.string.mole_id), -1);
        boolean answeredQuestionnaire = false;
        if (getIntent().getExtras() != null) {
            checkupIds = getIntent().getExtras().getIntegerArrayList(getString(R.string.checkup_id));
            if (checkupIds == null) {
                checkupIds = new ArrayList<>();
            }
            // Availability-check mode builds the views, loads the card and stops here; the fetch
            // later finishes with a result.
            if (getIntent().getBooleanExtra(getString(R.string.intent_check_submission_available), false)) {
                submissionType = SubmissionType.CHECK_SUBMISSION_AVAILABLE;
                setUpViews();
                CreditCardFragment.loadCreditCard(this);
                return;
            }



            submissionType = (!WelleLorApplication.isDermTech()) ? SubmissionType.WELLELOR_SUBMISSION : SubmissionType.DERMTECH_SUBMISSION;
            conditionKey = getIntent().getStringExtra(getString(R.string.selectedConditionKey));
            conditionValue = getIntent().getStringExtra(getString(R.string.selectedConditionValue));

            moleId = getIntent().getIntExtra(getString(R.string.mole_id),
                    -1);
            // With no id in the intent, the mole is looked up by its uuid extra.
            if (moleId <= -1) {
                String moleUuid = getIntent().getStringExtra(getString(R.string.mole_uuid));


                moleId = MoleRepository.getInstance(this).getMoleByColumn(getString(R.string.uuid), moleUuid).getId();
            }

            SyncedRecord checkup = CheckupDatabaseHandler.getInstance(this).getLastCheckup(moleId);

            // When no checkup ids were passed, the mole's latest checkup is used.
            if (checkupIds.isEmpty() && checkup != null)
            {
                // Default to the latest checkup
                checkupIds.add(checkup.getSsid());
            }

            answeredQuestionnaire = getIntent().getBooleanExtra("has answered questionnaire", false);
            // A screen reopened after the questionnaire skips the first-load auto-selection and
            // the card reload below.
            firstLoad = !answeredQuestionnaire;
            // Defaults to the answered flag when the explicit extra is absent.
            justAnsweredQuestionnaire = getIntent().getBooleanExtra("JUST_ANSWERED_QUESTIONNAIRE_EXTRA", answeredQuestionnaire);
        }


        // Intent without extras leaves checkupIds null on first start and shows the submission
        // error.
        if (checkupIds == null) {
            showErrorAndExit(R.string.error_submission);
        } else {
            // outerLayout is null only before the first setUpViews, so the views and
            // eligibleInsurances are set up once per instance.
            if (outerLayout == null) {
                eligibleInsurances = ActivityNavigator.getUniqueImages(this, moleId);

                setUpViews();
            }
            if (!answeredQuestionnaire) {
                CreditCardFragment.loadCreditCard(this);
            }
        }
    }


    public void setOrderEnabled(boolean enabled) {
       // Enabling is refused until a provider is selected and a payment chosen, for example right
       // after selectProvider resets paymentChosen.
       if (selectedProvider == null || !paymentChosen) {
            enabled = false;
        }

        orderButton.setClickable(enabled);
        // The doctors list is enabled and disabled together with the button, so rows cannot be
        // switched while ordering is blocked.
        findViewById(R.id.doctorsList).setEnabled(enabled);
        orderButton.setEnabled(enabled);
        refreshOptionsMenu();
    }

    /**
     * Starts fetching the policy for a received location
     * @param lastLocation the received location
     */
    @Override
    protected void finishWithLocation(Location lastLocation) {
        // Only when both latitude and longitude differ from the stored values are they replaced
        // and the fetch started with progress; otherwise a non-null location goes to
        // startPolicyFetch(false).
        if (lastLocation != null && latitude != lastLocation.getLatitude()
                && longitude != lastLocation.getLongitude()) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
            startPolicyFetch(true);
        } else if (lastLocation != null) {
            startPolicyFetch(false);
        }


    }

    @Override
    protected void finishWithFailure(Exception e) {
        // Any location failure shows the location error through showErrorAndExit.
        showErrorAndExit(R.string.error_location);
    }

    public boolean noProvidersLeft() {

        // Outside isDermTech() this is always true, which lets every eligible doctor be added;
        // with isDermTech() it is true only while the adapter is missing or empty.
        if (!WelleLorApplication.isDermTech())
        {
            return true;
        }

        return !(doctorAdapter != null && doctorAdapter.getCount() > 0);
    }


    public void startPolicyFetch(boolean showProgress) {
        new PolicyFetchTask(showProgress);
    }

    /**
     * Called when the order button is clicked
     * @param view The corresponding view clicked use to order.
     */
    public void completeOrder(View view) {

        // A guest is sent to registration first, told whether insurance or a payment card will be
        // needed; the REQUEST_FORCE_LOGIN result is handled in onActivityResult.
        if (SessionState.isGuest(this)) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.putExtra("guest_register_extra", true);
            loginIntent.putExtra(getString(R.string.gender), gender);
            loginIntent.putExtra("insurance_required_extra", insuranceUsed);
            loginIntent.putExtra(PAYMENT_CARD_REQUIRED_EXTRA, !insuranceUsed);
            startActivityForResult(loginIntent, REQUEST_FORCE_LOGIN);
        }
        else {

            MarketingEvents.reportLesionSubmitted(this);

            // A card is needed only without a saved card, with a positive total and when paying
            // cash; for example, a total of 25 with no card and cash chosen gives true.
            boolean creditCardRequired = !cardEntered && totalAmount > 0 && (!insuranceUsed);


            boolean showReview = hasPaymentOptions();
            boolean showQuestionnaire = isCreditCardNeeded();

            // Insurance without both card images opens the card camera through wizardLauncher;
            // onWizardResult continues the order on success.
            if (insuranceUsed && !requiresCardSetup()) {

                Intent intent = new Intent(this, CameraXCardActivity.class);
                intent.putExtra("card type extra", 0);
                intent.putExtra("send images", true);
                wizardLauncher.launch(intent);

            } else if (creditCardRequired || showReview || showQuestionnaire) {
                // The wizard gets the card requirement, and the questionnaire flag follows
                // showReview.
                launchWizard(creditCardRequired, false, showReview);
            } else {
                // With nothing left to collect, an incomplete profile opens the profile screen,
                // except with isDermTech() when the patient's profile is not required; otherwise
                // the wizard opens without card or questionnaire.
                if (isOrderIncomplete() &&
                        (!WelleLorApplication.isDermTech() || currentUser.isProfileRequired())) {
                    ActivityNavigator.openIncompleteProfile(this);
                } else {
                    launchWizard(false, false, false);
                }
            }
        }


    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Any wizard return shows the outer layout again.
        if (requestCode == REQUEST_REFINED_WIZARD) {
            if (outerLayout != null) {
                outerLayout.setVisibility(View.VISIBLE);
            }
            if (resultCode == RESULT_OK)
            {
                // DERMTECH_SUBMISSION counts an OK result as submitted; otherwise the wizard's
                // consent extra decides, and only then is the consent marked as obtained.
                boolean submitted = submissionType == SubmissionType.DERMTECH_SUBMISSION ||
                        result.getBooleanExtra("is consent obtained", false);
                if (submitted && selectedProvider.getConsentForm() != null) {
                    selectedProvider.getConsentForm().setObtained(true);
                }

                // A card entered in the wizard sets cardEntered, and the saved card is reloaded
                // only when paying cash.
                if (result.getBooleanExtra("credit card obtained", false))
                {
                    cardEntered = true;
                    if (!insuranceUsed) {
                        CreditCardFragment.loadCreditCard(this);
                    }
                    SpotNavigator.trackCreditCardAdded();
                    MarketingEvents.reportPayDetails(this);
                }
                updateOrderButton();
                return;
            }
            else if (resultCode == RESULT_CANCELED) {
                // A cancel from the questionnaire with isDermTech() also cancels this screen;
                // other isDermTech() cancels stay here, and all cancels close the screen outside
                // isDermTech().
                if (WelleLorApplication.isDermTech() && result != null && result.getBooleanExtra(
                        "was on spot questionnaire", false))
                {
                    setResult(RESULT_CANCELED);
                    finish();

                }
                else if (!WelleLorApplication.isDermTech())
                {
                    finish();
                }
                return;
            }
            else if (resultCode == RESULT_FINISH) {
                // The wizard asked to end the whole flow.
                finish();
                return;
            }
            else if (resultCode == RESULT_EXCLUDED)
            {
                // The wizard returns the provider with its questionnaire; the local copies are
                // refreshed and the current coupon is put back on it.
                String policyJson = result.getStringExtra("policy extra");
                Gson gson = new Gson();
                selectedProvider = gson.fromJson(policyJson, CaseSubmission.class);
                if (selectedProvider != null) {
                    companyQuestionnaire = selectedProvider.getForm();
                    questionnaireAnswers = selectedProvider.getQuestions();

                    selectedProvider.setCoupon(couponInfo);

                }
            }
            else
            {
                return;
            }
            // Reached after RESULT_EXCLUDED: the content layout is shown and the intent is marked,
            // so the next onStart treats the questionnaire as answered.
            View outerLayout = this.findViewById(R.id.layout);
            outerLayout.setVisibility(View.VISIBLE);
            getIntent().putExtra("has answered questionnaire", true);
            // Kept in the intent as well, so onStart restores the flag after the screen is
            // recreated.
            justAnsweredQuestionnaire = result.getBooleanExtra("JUST_ANSWERED_QUESTIONNAIRE_EXTRA", justAnsweredQuestionnaire);
            getIntent().putExtra("JUST_ANSWERED_QUESTIONNAIRE_EXTRA", justAnsweredQuestionnaire);
            // Shows the auto-select animation and reselects the provider at selectedPosition.
            showAutoSelectProgress();
            selectCurrentProvider();

        }
        else if (requestCode == REQUEST_FORCE_LOGIN) {
            // Both a new registration and a sign-in to an existing account continue the order; the
            // latter is announced with a toast.
            if ((resultCode == RESULT_OK) ||
                    resultCode == RESULT_SIGNED_IN) {

                if (resultCode == RESULT_SIGNED_IN)
                {
                    Toast.makeText(this, getString(R.string.signed_into_existing), Toast.LENGTH_LONG).show();
                }

                // Insurance refreshes the button, while cash reloads the saved card for the new
                // account.
                if (insuranceUsed) {
                    updateOrderButton();
                } else {
                    CreditCardFragment.loadCreditCard(this);
                }
            }

        }

        else if (requestCode == REQUEST_FIRST_WIZARD)
        {
            // Only a successful first wizard is reported.
            if (resultCode == RESULT_OK) {
                 MarketingEvents.reportPatientDetails(this);
            }
        }

        else if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // Once permission is granted, any error dialog that was pending is dismissed.
            if (ActivityNavigator.hasLocationPermission(this) && errorDialog != null) {
                errorDialog.dismiss();
            }
        }

    }

    void onCardSaved(String newCardNumber) {

        // A null or empty number clears cardEntered without touching cardNumber; a real number
        // updates the rows and the button.
        cardEntered = newCardNumber != null && !newCardNumber.isEmpty();
        if (cardEntered) {
            cardNumber = newCardNumber;
            doctorAdapter.notifyDataSetChanged();
            updateOrderButton();
        }
    }

    @Override
    public void onCouponApplied()
    {
        // Apply new price to "cash / hsa" label
        couponInfo = selectedProvider.getCoupon();
        // A group discount overrides any coupon: its percentage is stored as the entry's weight
        // and set on the provider.
        if (hasDiscount())
        {
            // Get group benefit details
            couponInfo = new MeasurementEntry();
            couponInfo.setWeight(currentUser.getGroup().getDiscountPercentage());
            selectedProvider.setCoupon(couponInfo);
        }


        // Amount *may* have changed, recalculate total
        ViewState priceHolder = selectedProvider.getBundlePrice();
        // The total comes from CouponHelper for this provider and the eligible insurances.
        totalAmount = CouponHelper.calculateDiscount(selectedProvider,
                eligibleInsurances);
        // With a coupon, the bundle price holder's getZoom value is passed as the second price;
        // otherwise the total is passed twice.
        float displayed = couponInfo != null ? priceHolder.getZoom() : totalAmount;

        cashPaymentText = CouponHelper.formatStrikethroughPrice(totalAmount, displayed,
                getString(R.string.cash_hsa_payment));

        // Redraws the rows so the new label and total take effect.
        doctorAdapter.notifyDataSetChanged();
    }

    private void refreshOptionsMenu() {
        // The options menu is rebuilt after every selection and enable change.
        invalidateOptionsMenu();
    }

    public void refetchPolicy() {
        // Always fetches with progress, so a fresh policy request is made.
        this.startPolicyFetch(true);
    }

    /**
     * Widgets of one doctor row, found once at inflation and reused through the row's tag.
     */
    class DoctorViewHolder {
        TextView doctorName, speciality, clinic, city, state, couponLink;
        ImageView tickIcon;
        LinearLayout paymentOptions, couponLayout;
        RadioButton insuranceRadio, cashRadio;
        RelativeLayout paymentInfoLayout;
    }

}
