/*
 * Extends the spot list with a colour legend. It reuses the parent's sort header, shows the legend
 * button and the spot-colour sort option in it, and opens SpotColorLegendFragment2 as a dialog
 * when the button is pressed.
 */
package com.wellelor;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;

public class SpotColorLegendFragment extends SpotListFragment {

    private void onLegendButtonClick(View v) {
        showSpotColorDialog();
    }

    public static SpotColorLegendFragment newInstance() {
        return new SpotColorLegendFragment();
    }

    private void showSpotColorDialog() {
        final FragmentActivity activity = getActivity();
        // When getActivity() returns null there is no activity to show the dialog in, so the click does
        // nothing.
        if (activity == null) return;
        SpotColorLegendFragment2 colorDialog = new SpotColorLegendFragment2();
        colorDialog.show(activity.getSupportFragmentManager(), "spot_color_fragment");
    }

    /**
     * The parent builds the header; this override only makes the two colour controls visible and
     * wires the legend click, so both views must exist in that header layout.
     */
    @Override
    protected View setupSortHeader() {
        View headerView = super.setupSortHeader();
        ImageButton legend = headerView.findViewById(R.id.colorLegendButton);
        legend.setVisibility(View.VISIBLE);
        legend.setOnClickListener(this::onLegendButtonClick);
        RadioButton sortRb = headerView.findViewById(R.id.sort_spot_color_radio_btn);
        sortRb.setVisibility(View.VISIBLE);
        return headerView;
    }
}
