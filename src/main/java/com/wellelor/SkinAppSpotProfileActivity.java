/*
 * Adds checks before photos are taken for a spot submission. When the spot already has recent
 * images, openSubmissionScreen first shows an error dialog once; for spots of type 0 it then asks
 * once whether a dermoscope is available. Confirming the dialog and answering the question both
 * click startConsultationButton again so the flow can go on, and putSpotExtras passes the answer
 * along.
 */
package com.wellelor;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.drmolescope.R;

public class SkinAppSpotProfileActivity extends WoundActivity
        implements ConfirmFragment.AnswerListener {

    /**
     * Set when the recent-images dialog appears, so it shows at most once per activity instance.
     */
    private boolean errorShown;
    /**
     * The answer in hasDermoscopeChoice is sent only after this becomes true; otherwise no
     * dermoscope extra is added.
     */
    private boolean dermoscopeAnswered;
    private boolean hasDermoscopeChoice;

    private void onErrorConfirmed(final DialogInterface dialog, final int id) {
        // errorShown is already true, so the repeated click passes the error check.
        startConsultationButton.performClick();
    }

    @Override
    protected void putSpotExtras(final Intent output) {
        super.putSpotExtras(output);
        if (dermoscopeAnswered) {
            output.putExtra(getString(R.string.intent_has_dermoscope), hasDermoscopeChoice);
        }
    }

    @Override
    protected void onHelpShown() {
        super.onHelpShown();
        // The prompt's vertical offset is the screen height in pixels minus camera_size; e.g. 1920
        // minus 600 gives 1320.
        final float textOffset = getResources().getDisplayMetrics().heightPixels
                - getResources().getDimension(R.dimen.camera_size);
        GuideActivity.showPrompt(this,
                getString(R.string.help_submit), computeHelpPromptX(startConsultationButton),
                textOffset, GuideActivity.GuideDirection.left);
    }

    @Override
    public void onAnswer(final boolean hasDermoscope) {
        dermoscopeAnswered = true;
        hasDermoscopeChoice = hasDermoscope;
        startConsultationButton.performClick();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        final View confirmFragment = findViewById(R.id.dermoscope_question);
        // If the screen restarts while the dermoscope question is still visible, a back press
        // dismisses it, and dermoscopeAnswered stays false, so the next attempt asks again.
        if (confirmFragment != null && confirmFragment.getVisibility() == View.VISIBLE) {
            onBackPressed();
        }
    }

    @Override
    protected void openSubmissionScreen(final boolean takePhotos, final String analysisId) {
        if (!takePhotos) {
            super.openSubmissionScreen(false, analysisId);
        } else {
            // Images count as old when either the latest clinical caption or the latest microimage
            // caption is past the ActivityNavigator limit. Example: 3 images, both recent and no
            // error shown yet, shows the error; 0 images go straight to the dermoscope check.
            final int imageCount = imageRecordStore.countAllImages(currentSpot);
            // Type 0 is the same test the camera screen uses for dermoscope mode.
            final boolean hasDermoscopeHint = currentSpot.getMoleType() == 0;
            final SnapItem clinicalImage =
                    imageRecordStore.getLastImageByMoleId(currentSpot.getId(), SnapItem.ImageType.CLINICAL.ordinal());
            final SnapItem dermoscopeImage =
                    imageRecordStore.getLastImageByMoleId(currentSpot.getId(), SnapItem.ImageType.MICROIMAGE.ordinal());
            final boolean isClinicalImageOld =
                    ActivityNavigator.isOlderThanLimit(clinicalImage.getCaption()) ||
                    ActivityNavigator.isOlderThanLimit(dermoscopeImage.getCaption());

            if (imageCount > 0 && !isClinicalImageOld && !errorShown) {
                errorShown = true;
                buildClickDialog(getString(R.string.error_add_new_images), "",
                        (SkinAppSpotProfileActivity.this::onErrorConfirmed));
            } else if (hasDermoscopeHint && !dermoscopeAnswered) {
                // The question is shown full screen on the back stack, and its answer arrives in
                // onAnswer.
                showFragmentWithBackStack(ConfirmFragment.newInstance(), R.id.fragment_view_fullscreen, true);
            } else {
                super.openSubmissionScreen(true, analysisId);
            }
        }
    }

    @Override
    protected boolean needsLocationCheck() {
        return true;
    }

    @Override
    protected boolean needsConditionSelection() {
        return true;
    }
}
