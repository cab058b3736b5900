/*
 * Handles coupon entry and price display for a case submission. showCouponDialog inflates the
 * coupon layout as a modal dialog or inline. Its apply button calls applyCoupon, which matches the
 * typed code, ignoring case, against the submission's coupons, stores the match on the submission,
 * then marks the UI applied or shows an error. calculateDiscount and the two formatters turn the
 * bundle price and the coupon weight into displayed amounts, and WelleLorApplication.isDermTech
 * switches between message dialogs and inline edits throughout.
 */
package com.wellelor;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drmolescope.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;

/**
 * Applied and formatted coupons and pricing.
 */
public class CouponHelper {
    /**
     * An activity implements this to hear of a successful coupon; markCouponApplied calls it after
     * updating the UI.
     */
    public static interface CouponAppliedListener {
        void onCouponApplied();
    }

    /**
     * Apply coupon code
     * @return true if a non-empty code was entered
     */
    public static boolean applyCoupon(final BaseActivity activity, final View view, final CaseSubmission submissionPolicy) {
        final TextView cutButton = (TextView) view.findViewById(R.id.applyButton);
        final EditText editText = (EditText) view.findViewById(R.id.couponCodeEditText);
        if (activity != null && editText != null && cutButton != null) {
            String coupon = editText.getText().toString();
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The DermTech variant only hides the keyboard. In the other variant, a first press
            // while the code field is gone reveals and focuses it, relabels the button and returns
            // without applying anything.
            if (WelleLorApplication.isDermTech()) {
                inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            } else {
                if (editText.getVisibility() == View.GONE) {
                    editText.setVisibility(View.VISIBLE);
                    editText.requestFocus();
                    inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    cutButton.setText(activity.getString(R.string.button_coupon_apply));
                    return false;
                }
            }

            if (!coupon.isEmpty()) {
                MeasurementEntry[] coupons = submissionPolicy.getCoupons();
                if (coupons != null && coupons.length > 0) {
                    // Each non-matching entry clears the stored coupon, and a match stores it and
                    // stops the loop, so afterwards the coupon is the match or null. Example:
                    // coupons A and B with the code "b" clear on A and store B, while "c" leaves
                    // null. If the submission lists no coupons, the loop never runs and any coupon
                    // stored earlier stays.
                    for (MeasurementEntry c : coupons) {
                        if (c.getLabel().equalsIgnoreCase(coupon)) {
                            submissionPolicy.setCoupon(c);
                            markCouponApplied(activity, editText, cutButton, c.getWeight());
                            break;
                        } else {
                            submissionPolicy.setCoupon(null);
                        }
                    }
                }
                // A null coupon logs a failed authentication result and shows the invalid-code
                // error, and the method still returns true below.
                if (submissionPolicy.getCoupon() == null) {
                    AppLogger.logResult(activity, "in addCoupon, " + activity.getString(R.string.error_discount_code)
                                    + ": " + editText.getText().toString(),
                            AppLogger.ActionType.authentication, SyncedRecord.EntityType.OTHER,
                            -1, "", "failure", AppLogger.Severity.warning);
                    showCouponError(activity, editText, R.string.error_discount_code);
                }
                return true;
            } else {
                showCouponError(activity, editText, R.string.discount_code_empty);
            }
        }
        return false;
    }

    /**
     * Show coupon code entry dialog
     */
    public static void showCouponDialog(final BaseActivity parent, final ViewGroup viewGroup, final CaseSubmission submissionPolicy) {
        final View v;
        final AlertDialog dialog;
        // The DermTech dialog cannot be cancelled by back or outside taps; it closes through its
        // cancel button or an apply with a non-empty code.
        if (WelleLorApplication.isDermTech()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(parent, R.style.AlertDialogStyle);
            v = parent.getLayoutInflater().inflate(R.layout.fragment_coupon, viewGroup, false);
            builder.setView(v);
            builder.setCancelable(false);
            dialog = builder.create();
            v.findViewById(R.id.cancel_button).setOnClickListener(view -> dismissDialog(dialog, view));
            dialog.show();
        } else {
            // Otherwise the views are attached to the given view group.
            v = parent.getLayoutInflater().inflate(R.layout.fragment_coupon, viewGroup, true);
            ThemeHelper.applyAppTheme(parent, v);
            dialog = null;
        }
        // With attachToRoot true, inflate returns the view group itself, so in the inline path v
        // is viewGroup and findViewById searches all its children.
        final TextView applyButon = (TextView) v.findViewById(R.id.applyButton);
        applyButon.setOnClickListener(view -> applyCouponFromDialog(parent, v, submissionPolicy, dialog, view));

    }

    /**
     * Format for price with two decimals, or "0" for a zero price.
     */
    public static String formatPrice(float price) {
        // A DecimalFormat built from a pattern uses the default locale's symbols, so the separator
        // may be a comma. Example: 12.5 gives "12.50" and 0 gives "0".
        NumberFormat formatter = new DecimalFormat("0.00");
        return price == 0 ? "0" : formatter.format(price);
    }

    /**
     * Format price, describing a discount applied to a previous price.
     * @return formatted string
     */
    public static CharSequence formatStrikethroughPrice(
            float totalPrice, float discount, String format) {
        String priceString = String.format(format, formatPrice(totalPrice));
        // The struck-through form appears only for DermTech when discount is positive and above
        // totalPrice, so discount here acts as the earlier, higher price.
        if (!WelleLorApplication.isDermTech() || discount <= 0 || discount <= totalPrice) {
            return priceString;
        }
        String priceStringDiscounted = formatPrice(discount);
        Spannable spannable = new SpannableString(
                "$" + priceStringDiscounted + " " + priceString);
        // len covers the "$" and the digits. Example: total 40, discount 50 and format "Total %s"
        // give "$50.00 Total 40.00", with the first six characters red and struck through.
        int len = priceStringDiscounted.length() + 1;
        spannable.setSpan(new ForegroundColorSpan(Color.RED), 0, len, 0);
        spannable.setSpan(new StrikethroughSpan(), 0, len, 0);
        return spannable;
    }
    /**
     * Adapter for the cancel button's click lambda.
     */
    private static void dismissDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    private static void applyCouponFromDialog(
            BaseActivity parent, View v, CaseSubmission submissionPolicy, AlertDialog dialog, View view) {
        // applyCoupon returns true for any non-empty code, matched or not, so the dialog closes
        // after either outcome; the inline layout, with a null dialog, stays.
        if (applyCoupon(parent, v, submissionPolicy)) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Show an error message for incorrect coupon code entrant.
     */
    private static void showCouponError(
            BaseActivity activity, EditText editText, int resId) {
        if (activity != null && editText != null) {
            String message = activity.getString(resId);
            if (WelleLorApplication.isDermTech()) {
                activity.buildMessageDialog(message, "");
            } else {
                editText.setError(message);
            }
        }
    }

    /**
     * Compute all applicable discounts for a submission.
     *
     * @return discount
     */
    public static float calculateDiscount(CaseSubmission submissionPolicy, HashSet<Diagnosis> results) {
        // With no bundle price the result is 0. Otherwise it starts at the bundle's getZoom value,
        // a coupon cuts it by its weight as a percentage, and a match from
        // ActivityNavigator.containsMatchingImage zeroes it. Example: 30 with weight 20 gives 30 -
        // 30 * 0.01 * 20 = 24.
        float discount = 0;
        ViewState bundlePrice = submissionPolicy.getBundlePrice();
        if (bundlePrice != null) {
            discount = bundlePrice.getZoom();
            if (submissionPolicy.getCoupon() != null) {
                discount -= discount *
                        0.01f * submissionPolicy.getCoupon().getWeight();
            }
            if (ActivityNavigator.containsMatchingImage(submissionPolicy, results)) {
                discount = 0;
            }
        }
        return discount;
    }

    /**
     * Remove coupon entry area and display an amount saved.
     */
    private static void markCouponApplied(BaseActivity activity, EditText editText, TextView cutButton, float percentOff) {
        // For DermTech the applied message shows the weight cast to int, so 12.7 shows as 12, and
        // the typed code is logged as an event. Otherwise the field is locked and both views take
        // the tip title colour. The listener is notified in either variant.
        if (activity != null && editText != null && cutButton != null) {
            String toastMessage = activity.getString(R.string.button_coupon_applied);
            if (WelleLorApplication.isDermTech()) {
                activity.buildMessageDialog(String.format(toastMessage, (int) percentOff),
                        activity.getString(R.string.success_title));
                UxCamTracker.logEventWithData(activity, "enter_discount_code", "code",
                        editText.getText().toString());
            } else {
                editText.setEnabled(false);
                editText.setTextColor(activity.getResources().getColor(R.color.tbp_mapping_tip_title_color));
                cutButton.setText(toastMessage);
                cutButton.setTextColor(activity.getResources().getColor(R.color.tbp_mapping_tip_title_color));
            }
            if (activity instanceof CouponAppliedListener) {
                ((CouponAppliedListener) activity).onCouponApplied();
            }
        }
    }
}
