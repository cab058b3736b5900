/*
 * Builds the final review page of a case submission: the doctor or clinic, the spot header and
 * thumbnails, the payment line with an optional coupon, and, in the skin app, the e-prescription
 * sections for allergies, medications and pharmacy. onCreateView resolves the context, patient,
 * mole, images and selected options, wires the clicks, then calls updateViews to fill everything.
 * The price field is set only by refreshPaymentAmount, and both the confirmation dialog and
 * submitOrder read it. Edits to the e-prescription start an activity with request code 1, and
 * onActivityResult re-reads the patient's strings when it returns.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.drmolescope.R;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverviewFragment extends QuestionnaireBaseFragment implements View.OnClickListener {

    protected View rootView;
    protected Mole mole;
    protected ArrayList<Answer> items;
    protected Context context;
    /**
     * Holds the amount last computed by refreshPaymentAmount and stays 0 when that never runs, as
     * with medical insurance or a null order.
     */
    protected float price;
    protected Patient patient;
    protected CaseSubmission order;
    /**
     * Passed to CouponHelper with the order, so it must be set before updateViews first computes
     * the price.
     */
    protected HashSet<Diagnosis> selectedOptions;

    protected RelativeLayout progressLayout;

    protected TextView updatePaymentButton;
    protected TextView updateEPrescriptionButton;
    protected TextView drugAllergiesText;
    protected TextView currentMedicationText;
    protected TextView pharmacyInfoText;

    /**
     * Set only by the three-argument constructor, and false when the fragment is built with the
     * empty constructor; submitOrder reads its own value from the intent instead.
     */
    private boolean medicalInsurance;

    protected LinearLayout addCouponLayout;
    protected TextView addCouponButton;
    protected TextView applyCouponButton;
    private EditText couponCodeEdit;
    protected MeasurementEntry coupon;

    /**
     * The framework recreates fragments through a public no-argument constructor, so after
     * recreation order and context are null and medicalInsurance is false.
     */
    public OverviewFragment() {
    }

    public OverviewFragment(CaseSubmission order, Context context, boolean medicalInsurance) {

        this.order = order;
        this.context = context;
        this.medicalInsurance = medicalInsurance;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the request code edit() uses for the e-prescription screen; the result code is
        // not checked, so any return re-reads the three strings from the patient loaded in
        // onCreateView.
        if (requestCode == 1) {
            populateSection(patient.getDrugAllergyItemsString(), 0);
            populateSection(patient.getCurrentMedicationString(), 1);
            populateSection(patient.getPharmacyString(), 2);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gson gson = new Gson();

        if (getArguments() != null) {

            // The mole comes from the JSON "mole" argument here; onCreateView falls back to the
            // activity's intent extra only when this left it null.
            mole = gson.fromJson(getArguments().getString("mole"), Mole.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_overview_page, container, false);
        if (context == null) {
            context = getActivity();
        }
        // Without an attached activity the inflated layout is returned with nothing bound, so no
        // listeners or text are set.
        if (context == null) {
            return rootView;
        }
        Gson gson = new Gson();
        String moleString = getActivity().getIntent().getStringExtra("mole");
        patient = SessionState.getPatient(context);
        mole = (mole == null) ? gson.fromJson(moleString, Mole.class) : mole;
        items = (ArrayList) ImageRepository.getInstance(context).getAllImagesForMole(mole);

        ((ImageView) rootView.findViewById(R.id.showDrugAllergiesOverview)).setOnClickListener(this);
        ((ImageView) rootView.findViewById(R.id.showCurrentMedicationOverview)).setOnClickListener(this);
        ((ImageView) rootView.findViewById(R.id.showPharmacyOverview)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.submitButton)).setOnClickListener(this);

        drugAllergiesText = (TextView) rootView.findViewById(R.id.resultDrugAllergiesTextView);
        currentMedicationText = (TextView) rootView.findViewById(R.id.resultCurrentMedicationTextView);
        pharmacyInfoText = (TextView) rootView.findViewById(R.id.pharmacyInfoTextView);
        addCouponButton = (TextView) rootView.findViewById(R.id.addCouponButton);
        addCouponLayout = (LinearLayout) rootView.findViewById(R.id.addCouponLayout);
        couponCodeEdit = (EditText) rootView.findViewById(R.id.couponCodeEditText);
        applyCouponButton = (TextView) rootView.findViewById(R.id.applyCouponButton);

        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);

        addCouponButton.setOnClickListener(this);
        applyCouponButton.setOnClickListener(this);

        // Pharmacy details apply only to patients in the United States; hideEmptySections runs
        // afterwards and can hide the layout again but never shows it.
        if (!patient.getCountry().equalsIgnoreCase(getString(R.string.united_states))) {

            rootView.findViewById(R.id.pharmacyLocationLayout).setVisibility(View.GONE);
        } else {

            rootView.findViewById(R.id.pharmacyLocationLayout).setVisibility(View.VISIBLE);
        }

        PrescriptionSettings settings = new PrescriptionSettings().loadFirst(context);

        if (WelleLorApplication.isSkinApp()) {

            if (settings != null) {

                hideEmptySections(settings);
            }
        }

        updateEPrescriptionButton = (TextView) rootView.findViewById(R.id.updateEPrescription);
        updateEPrescriptionButton.setOnClickListener(this::onEditEPrescription);
        updatePaymentButton = (TextView) rootView.findViewById(R.id.updatePaymentMethod);
        updatePaymentButton.setOnClickListener(this::onEditPayment);

        // Must come before updateViews, since refreshPaymentAmount uses these options to compute
        // the discounted price.
        selectedOptions = ActivityNavigator.getUniqueImages(context, mole.getSsid());

        updateViews();
        ThemeHelper.applyAppTheme(context, rootView);

        return rootView;
    }

    // type: 0 = drug allergies, 1 = current medications, 2 = pharmacy
    private void populateSection(String response, int type) {

        // A missing value or the literal text "null" leaves the section unchanged, as does an
        // empty string below.
        if (response == null || response.equalsIgnoreCase("null")) {

            return;
        }
        if (!response.equalsIgnoreCase("")) {

            switch (type) {

                case 0:

                    String drugAllergies = "";

                    try {

                        // Expects an array of objects and keeps the field named by
                        // R.string.name_eprescription from each; two entries give
                        // "first\nsecond\n". A parse error leaves the old text in place.
                        JSONArray jsonArray = new JSONArray(response);

                        List<String> listItems = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {

                            listItems.add(jsonArray.getJSONObject(i).getString(context.getString(R.string.name_eprescription)));
                            drugAllergies += jsonArray.getJSONObject(i).getString(context.getString(R.string.name_eprescription)) + '\n';
                        }
                        drugAllergiesText.setText(drugAllergies);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:

                    String currentMedications = "";

                    try {

                        // Parsed the same way as the allergy list, producing one medication name
                        // per line.
                        JSONArray jsonArray = new JSONArray(response);

                        List<String> listItems = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {

                            listItems.add(jsonArray.getJSONObject(i).getString(context.getString(R.string.name_eprescription)));
                            currentMedications += jsonArray.getJSONObject(i).getString(context.getString(R.string.name_eprescription)) + '\n';
                        }
                        currentMedicationText.setText(currentMedications);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:

                    try {

                        // Expects one object, and the text comes out as "store\naddress,
                        // city,\nstate zip, United States"; a missing key throws and leaves the
                        // old text in place.
                        JSONObject jsonObject = new JSONObject(response);
                        String store = jsonObject.getString(context.getString(R.string.store_name)) + '\n';
                        store += jsonObject.getString(context.getString(R.string.address1)) + ", ";
                        store += jsonObject.getString(context.getString(R.string.city_name)) + ",\n";
                        store += jsonObject.getString(context.getString(R.string.state_name)) + " ";
                        store += jsonObject.getString(context.getString(R.string.zip_code)) + ", United States";
                        pharmacyInfoText.setText(store);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    private void updateViews() {

        populateDoctorInfo();

        // With medical insurance the payment line shows the insurance label and no price or coupon
        // controls appear.
        if (medicalInsurance) {

            ((TextView) rootView.findViewById(R.id.paymentMethodRadioButton)).setText(context.getString(R.string.medical_insurance));
        } else if (order != null) {

            refreshPaymentAmount();
            // An order that already carries a coupon shows the code locked and marked as applied
            // instead of offering the add button.
            if (order.getCoupon() != null) {  // A coupon is already applied

                addCouponLayout.setVisibility(View.VISIBLE);
                couponCodeEdit.setText(order.getCoupon().getLabel());
                couponCodeEdit.setEnabled(false);
                applyCouponButton.setText(getString(R.string.button_coupon_applied));
                applyCouponButton.setTextColor(getResources().getColor(R.color.tbp_mapping_tip_title_color));
            } else if (price > 0) {

                addCouponButton.setVisibility(View.VISIBLE);
            }
        }
        if (mole != null) {

            // The header is the spot_header format filled with the mole's list order and its body
            // site label.
            String spotType = String.format(context.getString(R.string.spot_header), mole.getListOrder(),
                    mole.buildBodySiteLabel(context));
            ((TextView) rootView.findViewById(R.id.spotTypeTextView)).setText(spotType);
            bindSpotDetails();
        }
        // Only the skin app shows e-prescription details; elsewhere both the title and the layout
        // are hidden.
        if (WelleLorApplication.isSkinApp()) {

            populateSection(patient.getDrugAllergyItemsString(), 0);
            populateSection(patient.getCurrentMedicationString(), 1);
            populateSection(patient.getPharmacyString(), 2);
        } else {

            rootView.findViewById(R.id.ePrescriptionTitle).setVisibility(View.GONE);
            rootView.findViewById(R.id.ePrescriptionLayout).setVisibility(View.GONE);
        }
    }

    private void onEditEPrescription(View view) {
        // Passes the field, not the clicked view, so the identity comparison in edit matches.
        edit(updateEPrescriptionButton);
    }

    private void onEditPayment(View view) {
        edit(updatePaymentButton);
    }

    /**
     * Matches the DialogInterface click signature so it can be passed as a method reference;
     * confirming goes straight to submitOrder.
     */
    private void confirmSubmit(DialogInterface dialog, int which) {

        submitOrder();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {

        dialog.dismiss();
    }

    protected void showSubmitConfirmation(View view) {

        // The dialog receives the current price and order, so it reflects the latest coupon
        // result.
        ActivityNavigator.showPaymentDialog(requireActivity(),
                this::confirmSubmit,
                OverviewFragment::dismissDialog,
                view, price, order);
    }

    protected void populateDoctorInfo() {

        if (order != null && rootView != null && context != null) {

            Doctor doctor = order.getDoctor();
            TextView nameTextView = (TextView) rootView.findViewById(R.id.doctor_name_text_view);

            // A clinic-wide submission shows the clinic name in the name view, hides the address
            // and retitles the section, then returns before any doctor-specific fields are set.
            if (order.isClinicWideSubmission()) {

                ListHeightUtil.setTextOrHide(nameTextView, doctor.getClinic());
                rootView.findViewById(R.id.doctorAddressLayout).setVisibility(View.GONE);
                ((TextView) rootView.findViewById(R.id.titleSpecialists))
                        .setText(R.string.form_clinic);

                return;
            }
            ListHeightUtil.setTextOrHide((TextView) rootView.findViewById(R.id.doctor_name_text_view),
                    doctor.getFullName(false));
            ListHeightUtil.setTextOrHide((TextView) rootView.findViewById(R.id.doctor_speciality_text_view),
                    doctor.getSpecialtyLabel(context));

            // City and province are joined as "City, Province", for example "Springfield, IL"; a
            // blank city leaves only the province, and if both are blank the empty string is
            // passed on.
            String location = "";

            if (!StringUtils.isBlank(doctor.getCity())) {

                location += doctor.getCity() + ", ";
            }
            location += (!StringUtils.isBlank(doctor.getProvince())) ? doctor.getProvince() : "";
            ListHeightUtil.setTextOrHide((TextView) rootView.findViewById(R.id.doctor_clinic_location_text_view), location);
            ListHeightUtil.setTextOrHide((TextView) rootView.findViewById(R.id.doctor_clinic_text_view),
                    doctor.getClinic());
        }
    }

    protected void bindSpotDetails() {

        ActivityNavigator.showSpotThumbnails(getActivity(), mole, items,
                rootView);
    }

    protected void showPaymentAmount(float price) {

        // Always two decimals, so 12.5 is shown as "12.50".
        String priceString = new DecimalFormat("0.00").format(price);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String cardNumber = prefs.getString(context.getString(R.string.key_preference_credit_card), "");
        String paymentString = String.format(context.getString(R.string.credit_card_amount), priceString);

        // Brand and last four digits are added only when the stored number is longer than four
        // characters, so "12345678" shows "5678"; otherwise just the amount appears.
        if (cardNumber.length() > 4) {

            cardNumber = cardNumber.substring(cardNumber.length() - 4);
            String cardBrand = prefs.getString(context.getString(R.string.key_preference_credit_card_brand), "");
            paymentString += " " + String.format(context.getString(R.string.credit_card_overview),
                    cardBrand, cardNumber);
        }
        ((TextView) rootView.findViewById(R.id.paymentMethodRadioButton)).setText(paymentString);
    }

    protected void hideEmptySections(PrescriptionSettings settings) {

        // A value of 1 from each setting hides its section, and only when all three are 1 is the
        // shared title hidden too.
        if (settings.loadAllergies(context) == 1) {

            rootView.findViewById(R.id.drug_allergy_layout).setVisibility(View.GONE);
        }

        if (settings.loadMedications(context) == 1) {

            rootView.findViewById(R.id.current_medication_layout).setVisibility(View.GONE);
        }

        if (settings.loadPharmacy(context, patient.getCountry()) == 1) {

            rootView.findViewById(R.id.pharmacyLocationLayout).setVisibility(View.GONE);
        }

        if (settings.loadAllergies(context) == 1 &&
                settings.loadMedications(context) == 1 &&
                settings.loadPharmacy(context, patient.getCountry()) == 1) {

            rootView.findViewById(R.id.ePrescriptionTitle).setVisibility(View.GONE);
        }
    }

    public void edit(View view) {

        if (view == updateEPrescriptionButton) {

            Intent intent = new Intent(context, EPrescriptionActivity.class);
            intent.putExtra(getString(R.string.intent_parent_class_patient), true);
            intent.putExtra(getString(R.string.overview_update), true);
            // Request code 1 is what onActivityResult checks before refreshing the e-prescription
            // sections.
            startActivityForResult(intent, 1);
        } else if (view == updatePaymentButton) {

            // Insurance payers go to card capture with the extras shown; card payers get a
            // CreditCardFragment step added to the wizard, and any other host does nothing.
            if (medicalInsurance) {

                Intent intent = new Intent(context, CameraXCardActivity.class);
                intent.putExtra("card type extra", 0);
                intent.putExtra("send images", true);
                startActivity(intent);
            } else if (context instanceof SubmissionWizardActivity) {

                ((SubmissionWizardActivity) context).addStep(new CreditCardFragment());
            }
        }
    }

    protected void showCouponEntry() {

        addCouponButton.setVisibility(View.GONE);
        addCouponLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.showDrugAllergiesOverview) {
            if (drugAllergiesText.getVisibility() == View.GONE) {
                drugAllergiesText.setVisibility(View.VISIBLE);
                // Calling findViewById on the clicked view finds that view itself, so this is the
                // arrow that was tapped; the icon points up while the text is shown.
                ImageView imageView = (ImageView) view.findViewById(R.id.showDrugAllergiesOverview);
                imageView.setImageResource(R.drawable.ic_arrow_up);
            } else {
                ImageView imageView = (ImageView) view.findViewById(R.id.showDrugAllergiesOverview);
                imageView.setImageResource(R.drawable.ic_arrow_down);
                drugAllergiesText.setVisibility(View.GONE);
            }
        } else if (view.getId() == R.id.showCurrentMedicationOverview) {
            if (currentMedicationText.getVisibility() == View.GONE) {
                currentMedicationText.setVisibility(View.VISIBLE);
                ImageView imageView = (ImageView) view.findViewById(R.id.showCurrentMedicationOverview);
                imageView.setImageResource(R.drawable.ic_arrow_up);
            } else {
                currentMedicationText.setVisibility(View.GONE);
                ImageView imageView = (ImageView) view.findViewById(R.id.showCurrentMedicationOverview);
                imageView.setImageResource(R.drawable.ic_arrow_down);
            }
        } else if (view.getId() == R.id.showPharmacyOverview) {
            if (pharmacyInfoText.getVisibility() == View.GONE) {
                pharmacyInfoText.setVisibility(View.VISIBLE);
                ImageView imageView = (ImageView) view.findViewById(R.id.showPharmacyOverview);
                imageView.setImageResource(R.drawable.ic_arrow_up);
            } else {
                pharmacyInfoText.setVisibility(View.GONE);
                ImageView imageView = (ImageView) view.findViewById(R.id.showPharmacyOverview);
                imageView.setImageResource(R.drawable.ic_arrow_down);
            }
        } else if (view.getId() == R.id.submitButton) {

            // A missing address in the wizard stops the submit before the confirmation dialog
            // appears.
            if (getActivity() instanceof SubmissionWizardActivity &&
                    ((SubmissionWizardActivity) getActivity()).isAddressMissing()) {

                return;
            }
            AppLogger.logInfo(context, "Confirm Order in submission wizard");
            showSubmitConfirmation(view);
        } else if (view.getId() == R.id.addCouponButton) {

            showCouponEntry();
        } else if (view.getId() == R.id.applyCouponButton) {

            applyCoupon();
        }
    }

    protected void submitOrder() {

        Activity activity = getActivity();

        // A detached fragment has no intent to read from, so nothing is submitted.
        if (activity == null) {

            return;
        }
        // The progress overlay is shown before the task is created, and nothing here hides it
        // again.
        setSubmitting(true);

        // The mole position defaults to 0 and the checkup id list may be null when the extras are
        // absent.
        int molePos = activity.getIntent().getIntExtra("mole id extra", 0);
        ArrayList<Integer> checkupIds = activity.getIntent().getIntegerArrayListExtra("checkupIds extra");
        String moleUuid = activity.getIntent().getStringExtra(getString(R.string.mole_uuid));
        // This local value comes from the intent and hides the field of the same name for the task
        // call.
        boolean medicalInsurance = activity.getIntent().getBooleanExtra(getString(R.string.use_medical_insurance), false);

        // The task receives the order together with the price last computed by
        // refreshPaymentAmount.
        new SubmissionTask(getActivity(), order, price, molePos, moleUuid, checkupIds, medicalInsurance);
    }

    public void applyCoupon() {

        String couponCodeString = couponCodeEdit.getText().toString();
        MeasurementEntry[] coupons = order.getCoupons();

        if (coupons != null && coupons.length > 0) {

            // Codes match case-insensitively, and the first match is applied and locked; each
            // non-matching coupon checked before it clears the order's coupon, so with coupons A
            // and B, typing "b" clears at A and then sets B.
            for (MeasurementEntry coupon : coupons) {

                if (coupon.getLabel().equalsIgnoreCase(couponCodeString)) {

                    order.setCoupon(coupon);
                    couponCodeEdit.setEnabled(false);
                    couponCodeEdit.setTextColor(getResources().getColor(R.color.tbp_mapping_tip_title_color));
                    applyCouponButton.setText(getString(R.string.button_coupon_applied));
                    applyCouponButton.setTextColor(getResources().getColor(R.color.tbp_mapping_tip_title_color));

                    break;
                } else {

                    order.setCoupon(null);
                }
            }
        }
        // The error appears only for a non-empty code that matched nothing; an empty code shows no
        // error.
        if (!couponCodeString.isEmpty() && order.getCoupon() == null) {

            couponCodeEdit.setError(getString(R.string.error_discount_code));
        }
        // The price is recomputed only when a coupon ends up set, so clearing one does not change
        // the shown amount.
        if (order.getCoupon() != null) {

            refreshPaymentAmount();
        }
    }

    public void refreshPaymentAmount() {

        // Stores the discounted amount in the field so the dialog and submitOrder use the same
        // value shown on screen.
        price = CouponHelper.calculateDiscount(order, selectedOptions);
        showPaymentAmount(price);
    }

    protected void setSubmitting(boolean submitting) {

        // These views exist only after onCreateView, so earlier calls do nothing.
        if (rootView != null && progressLayout != null) {

            rootView.setEnabled(!submitting);
            progressLayout.setVisibility(submitting ? View.VISIBLE : View.GONE);
        }
    }
}
