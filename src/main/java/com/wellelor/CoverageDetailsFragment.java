/*
 * Shows a screen of insurance coverage details as a list of three rows, each with two title and
 * text pairs side by side, between an inflated header and footer. onViewCreated builds the rows
 * from string resources through CoverageItem, binds them with an ArrayAdapter whose getView fills
 * all four text views, and wires a call button that opens the dialer and a close button that goes
 * back. It leaves the view unpopulated when the fragment has no activity.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drmolescope.R;

import java.util.Arrays;
import java.util.List;

public class CoverageDetailsFragment extends QuestionnaireBaseFragment {

    /**
     * ACTION_DIAL with a tel: URI opens the dialer with the number filled in but does not place
     * the call, so no call permission is needed; the View argument only lets this fit the
     * click-listener lambda.
     */
    private void dialPhone(String phoneNumber, View unused) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
        startActivity(intent);
    }

    private static void goBack(Activity activity, View unused) {
        activity.onBackPressed();
    }

    public static CoverageDetailsFragment newInstance() {
        return new CoverageDetailsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_consent_test_order_coverage_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every later step needs the activity for strings and the adapter, so without one the
        // layout is shown empty.
        Activity theActivity = getActivity();
        if (theActivity == null) {
            return;
        }
        ListView listView = view.findViewById(R.id.list_view);

        // Each CoverageItem fills one row: its first title and text go on the left and its second
        // pair on the right, so the order of resource ids in each constructor call sets the
        // layout.
        List<CoverageItem> coverageItems = Arrays.asList(
                new CoverageItem(theActivity, R.string.coverage_medicare_title, R.string.coverage_medicare_text, R.string.coverage_medicare_advantage_title, R.string.coverage_medicare_advantage_text),
                new CoverageItem(theActivity, R.string.coverage_commercial_insurance_title, R.string.coverage_commercial_insurance_text, R.string.coverage_high_deductible_title, R.string.coverage_high_deductible_text),
                new CoverageItem(theActivity, R.string.coverage_uninsured_title, R.string.coverage_uninsured_text, R.string.coverage_group_benefit_title, R.string.coverage_group_benefit_text)
        );


        LayoutInflater layoutInflater = getLayoutInflater();
        // Header and footer are added before setAdapter, so ListView wraps the adapter and the
        // positions passed to getView stay relative to coverageItems, with 0 the first coverage
        // row and not the header.
        listView.addHeaderView(layoutInflater.inflate(R.layout.list_item_coverage_details_header, listView, false));
        listView.addFooterView(layoutInflater.inflate(R.layout.list_item_coverage_details_footer, listView, false));
        // R.id.text_left is the field ArrayAdapter fills with the item's toString(); getView then
        // replaces that text with the real left text.
        listView.setAdapter(new ArrayAdapter<CoverageItem>(theActivity, R.layout.list_item_coverage_details, R.id.text_left, coverageItems) {
            @Override
            public View getView (int position, View convertView, ViewGroup parent) {
                // The super call inflates or reuses the row view, so the four lookups below hit a
                // recycled layout and each must be set on every call.
                View itemView = super.getView(position, convertView, parent);

                TextView leftTitle = itemView.findViewById(R.id.title_left);
                TextView leftText = itemView.findViewById(R.id.text_left);
                TextView rightTitle = itemView.findViewById(R.id.title_right);
                TextView rightText = itemView.findViewById(R.id.text_right);

                CoverageItem item = coverageItems.get(position);
                leftTitle.setText(item.getLeftTitle());
                leftText.setText(item.getLeftText());
                rightTitle.setText(item.getRightTitle());
                rightText.setText(item.getRightText());

                return itemView;
            }
        });

        View callButton = view.findViewById(R.id.call_button);
        String phoneNumber = theActivity.getString(R.string.coverage_details_call_phone_number);
        callButton.setOnClickListener(button -> dialPhone(phoneNumber, button));
        view.findViewById(R.id.close_button)
                .setOnClickListener(button -> goBack(theActivity, button));
    }

    private static class CoverageItem {
        private final String leftTitle;
        private final String leftText;
        private final String rightTitle;
        private final String rightText;

        /**
         * All four strings are resolved once here with the given context, so the item later holds
         * plain text and needs no context.
         */
        public CoverageItem(Context context, int titleLeftId, int leftTextId, int rightTitleId, int rightTextId) {
            leftTitle = context.getString(titleLeftId);
            leftText = context.getString(leftTextId);
            rightTitle = context.getString(rightTitleId);
            rightText = context.getString(rightTextId);
        }

        public String getLeftText() {
            return leftText;
        }
        public String getRightText() {
            return rightText;
        }
        public String getLeftTitle() {
            return leftTitle;
        }
        public String getRightTitle() {
            return rightTitle;
        }
    }
}
