/*
 * Final review step of a case submission, built on OverviewFragment, whose fields (order, patient,
 * rootView, context, selectedOptions) it reads. It overrides the parent's hooks to show the
 * receiving doctor, the spot images, the patient's mailing address and the payment amount with any
 * coupon. It also asks for confirmation before calling submitOrder. Methods that need an activity
 * return early unless context is a BaseActivity. Declining the confirmation dialog does not just
 * close it: the user is sent to the share screen in the fullscreen container. Applying a coupon
 * recomputes the shown price.
 */
package com.wellelor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.TextView;

import com.drmolescope.R;

import java.util.List;

public class SubmissionReviewFragment extends OverviewFragment {

    public SubmissionReviewFragment() {}

    public SubmissionReviewFragment(CaseSubmission order, Context context, boolean enablePayment) {
        super(order, context, enablePayment);
    }

    private void openFullscreenFragment() {
        // Runs when the confirmation dialog is declined, replacing the fullscreen container with
        // the share screen.
        if(!(context instanceof BaseActivity)) { return; }
        ((BaseActivity) context).showFragment(ShareAppFragment.newInstance(), R.id.fragment_view_fullscreen);
    }

    private void onConfirmClick(DialogInterface dialog, int id) {
        submitOrder();
    }

    private void onCancelClick(DialogInterface dialog, int id) {
        openFullscreenFragment();
    }

    /**
     * The cast relies on bindAddress attaching this listener only when context is a
     * SubmissionWizardActivity.
     */
    private void onEditAddressClick(View v) {
        ((SubmissionWizardActivity) context).addMailingAddressStep();
    }

    @Override
    protected void showSubmitConfirmation(View v) {
        if(!(context instanceof BaseActivity)) { return; }
        // The confirmation text is formatted with the patient's email, or with an empty string
        // when there is no patient.
        String patientEmail = patient != null ? patient.getEmail() : "";
        ActivityNavigator.showConfirmDialog((BaseActivity) context, context.getString(R.string.confirm_submission_format_patient_name, patientEmail), context.getString(R.string.reminder_label),
                context.getString(R.string.confirm_submission_yes), this::onConfirmClick, context.getString(R.string.cancel_submission), this::onCancelClick, v);
    }

    /***
     * Shows the doctor to which the case is submitted
     */
    @Override
    protected void populateDoctorInfo() {
        if(order == null || rootView == null || context == null || patient == null) {
            return;
        }
        Doctor doctor = order.getDoctor();
        ListHeightUtil.setTextOrHide(rootView.findViewById(R.id.doctor_name_text_view), doctor.getEmail());
        ListHeightUtil.setTextOrHide(rootView.findViewById(R.id.doctor_speciality_text_view), doctor.getSpecialtyLabel(context));
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString prefixText = new SpannableString(context.getString(R.string.licensed_in));
        // A blank province leaves the second line of the location text empty.
        String locationText = StringUtils.isBlank(patient.getProvince()) ? "" : patient.getProvince();
        // Only the prefix gets the small text size; the province line keeps the view's own size.
        prefixText.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelOffset(R.dimen.size_text_small)), 0, prefixText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(prefixText);
        builder.append("\n");
        builder.append(locationText);
        ((TextView) rootView.findViewById(R.id.doctor_clinic_location_text_view)).setText(builder);
        ListHeightUtil.setTextOrHide(rootView.findViewById(R.id.doctor_clinic_text_view), doctor.getTitle());
    }

    @Override
    protected void bindSpotDetails() {
        ActivityNavigator.populateSpotImages(getActivity(), mole, items, rootView, false);
    }

    @Override
    protected void showCouponEntry() {
        if(!(context instanceof BaseActivity)) { return; }
        CouponHelper.showCouponDialog((BaseActivity) context, addCouponLayout, order);
    }

    @Override
    public void refreshPaymentAmount() {
        coupon = order.getCoupon();
        ViewState bundlePrice = order.getBundlePrice();
        price = CouponHelper.calculateDiscount(order, this.selectedOptions);
        // With a coupon the struck-through base is the bundle price's zoom value; without one it
        // equals the discounted price, so both figures match.
        float basePrice = (coupon != null ? bundlePrice.getZoom() : price);
        CharSequence amountText = CouponHelper.formatStrikethroughPrice(price, basePrice, getString(R.string.credit_card_amount));
        ((TextView) rootView.findViewById(R.id.paymentMethodRadioButton)).setText(amountText);

        TextView accountView = rootView.findViewById(R.id.card_number_view);
        String accountNumber = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.key_preference_credit_card), "");
        // Only the last four characters of the stored card number are shown, so "123456" displays
        // as the hidden prefix plus "3456". Four characters or fewer, including none, hide the
        // card row and both payment buttons.
        if(accountNumber.length() > 4) {
            String accountSuffix = accountNumber.substring(accountNumber.length() - 4);
            accountView.setText(context.getString(R.string.credit_card_hidden) + accountSuffix);
        }
        else {
            accountView.setVisibility(View.GONE);
            addCouponButton.setVisibility(View.GONE);
            updatePaymentButton.setVisibility(View.GONE);
        }
    }
    protected void bindAddress() {
        if(patient == null || rootView == null) { return; }
        TextView streetView = rootView.findViewById(R.id.street_text);
        TextView cityView = rootView.findViewById(R.id.city_state_zip_text);
        View addressButton = rootView.findViewById(R.id.edit_address_button);
        UxCamTracker.occludeSensitiveView(context, streetView);
        UxCamTracker.occludeSensitiveView(context, cityView);

        String streetText = patient.getAddress();
        if(!StringUtils.isBlank(patient.getSecondaryAddress())) {
            // The secondary address line is appended after a comma only when it is not blank.
            streetText = TextUtils.join(", ", new String[]{streetText, patient.getSecondaryAddress()});
        }
        streetView.setText(streetText);
        String province = patient.getProvinceAbbreviation(context);
        // City, province abbreviation and postal code are joined with comma separators on one
        // line.
        cityView.setText(TextUtils.join(", ", new String[]{patient.getCity(), province, patient.getPostalCode()}));
        if(context instanceof SubmissionWizardActivity) {
            addressButton.setOnClickListener(this::onEditAddressClick);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageRepository repository = ImageRepository.getInstance(context);
        // At most two images for this spot are drawn when the view is created; bindSpotDetails
        // later draws from the parent's items instead.
        List<Answer> answers = repository.getImagesByMoleIdWithLimit(mole.getId(), 2);
        ActivityNavigator.populateSpotImages(getActivity(), mole, answers, view, false);
        bindAddress();
    }

    @Override
    protected void onDataRefresh() {
        super.onDataRefresh();
        // A non-empty option selection is tagged as a retake for analytics.
        boolean isRetake = selectedOptions != null && !selectedOptions.isEmpty();
        UxCamTracker.tagScreenName(context, "Review and Submit Case", (isRetake ? "retake" : null), "Submit Lesion");
    }

    @Override
    public void applyCoupon() {
        if(!(context instanceof BaseActivity)) { return; }
        boolean hasApplied = CouponHelper.applyCoupon((BaseActivity) context, addCouponLayout, order);
        // The price is refreshed only when the coupon was accepted.
        if(hasApplied) refreshPaymentAmount();
    }
}
