/*
 * Adapts the shared camera screen for spot imaging: it reads whether a dermoscope is available,
 * decides when dermoscope mode applies and shows a tips overlay for each image type.
 * showHelpIfNeeded checks a flag in the help shared preferences. onHelpShown fills and shows the
 * overlay, disables the controls and clears that flag, so the tips appear only the first time for
 * each key. onImageSelected runs the check again after each image switch.
 */
package com.wellelor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drmolescope.R;

public class SkinAppCameraXActivity extends CameraXActivity {

    /**
     * Read from the intent before the superclass reads its own extras; false when the extra is
     * missing.
     */
    private boolean hasDermoscope;

    // one help flag per activity and image type
    private String getHelpKey() {
        int index = imageType;

        // In WELLELOR_IMAGE mode, the first image counts as a microimage whatever imageType says.
        // The key is the local class name plus an ordinal, such as "SkinAppCameraXActivity-2".
        // This must pick the same type as onHelpShown.
        if (imageSource == ImageSource.WELLELOR_IMAGE && imageIndex == 0) {
            index = SnapItem.ImageType.MICROIMAGE.ordinal();
        }

        return String.format("%s-%s", getLocalClassName(), index);
    }

    @Override
    protected void readIntentExtras() {
        hasDermoscope = getIntent().getBooleanExtra(getString(R.string.intent_has_dermoscope), false);
        super.readIntentExtras();
    }

    @Override
    protected void showHelpIfNeeded() {
        final SharedPreferences helpPrefs = getSharedPreferences(getString(R.string.shared_preferences_help), Context.MODE_PRIVATE);
        // A missing key counts as not yet shown, so the tips appear by default.
        boolean showHelp = helpPrefs.getBoolean(getHelpKey(), true);
        if (showHelp) {
            onHelpShown();
        }
    }

    @Override
    protected void showOverviewInstructions() {
        // Shows the overview instructions with no second message and relabels the positive button
        // to the done string.
        final Button mainButton = buildMessageDialog(getString(R.string.overview_image_instructions), "")
                .getButton(DialogInterface.BUTTON_POSITIVE);
        mainButton.setText(R.string.done);
    }

    @Override
    protected boolean shouldUseDermoscope() {
        // Dermoscope mode needs a loaded mole of type 0 and the intent flag; in every other case
        // this returns false.
        return mole != null && mole.getMoleType() == 0 && hasDermoscope;
    }

    @Override
    protected void onHelpShown() {
        final View helpView = findViewById(R.id.imaging_tips_layout);
        // Does nothing when the overlay is absent or already visible, so repeated calls neither
        // refill it nor rewrite the flag.
        if (helpView != null && helpView.getVisibility() != View.VISIBLE) {
            final TextView helpTitle = findViewById(R.id.tips_title);
            final TextView helpTip1 = findViewById(R.id.tip1);
            final TextView helpTip2 = findViewById(R.id.tip2);
            final TextView helpTip3 = findViewById(R.id.tip3);
            final TextView helpTip4 = findViewById(R.id.tip4);

            int analysisType = imageType;

            // Follows the same microimage rule as getHelpKey, so the tips shown match the flag
            // cleared below.
            if (imageSource == ImageSource.WELLELOR_IMAGE && imageIndex == 0) {
                analysisType = SnapItem.ImageType.MICROIMAGE.ordinal();
            }

            // Microimage tips cover the dermoscope, and every other type gets the overview tips.
            // Tips 2 and 3 are the same in both.
            if (analysisType == SnapItem.ImageType.MICROIMAGE.ordinal()) {
                helpTitle.setText(R.string.title_dermoscopic_imaging_tips);
                helpTip1.setText(R.string.imaging_tips_attach_dermoscope);
                helpTip2.setText(R.string.tap_to_focus);
                helpTip3.setText(R.string.imaging_tips_center_spot);
                helpTip4.setText(R.string.imaging_tips_dermoscope_flash);
            } else {
                helpTitle.setText(R.string.title_overview_imaging_tips);
                helpTip1.setText(R.string.imaging_tips_overview_hold_away_from_spot);
                helpTip2.setText(R.string.tap_to_focus);
                helpTip3.setText(R.string.imaging_tips_center_spot);
                helpTip4.setText(R.string.imaging_tips_overview_flash);
            }
            helpView.setVisibility(View.VISIBLE);
            setControlsEnabled(false);
            // Clearing the flag under the same key makes showHelpIfNeeded skip this type from then
            // on; for example, key "SkinAppCameraXActivity-1" is set to false.
            getSharedPreferences(getString(R.string.shared_preferences_help), Context.MODE_PRIVATE).edit().putBoolean(getHelpKey(), false).apply();
        }

    }

    @Override
    protected void onImageSelected(final int imageIndex) {
        super.onImageSelected(imageIndex);
        showHelpIfNeeded();
    }
}
