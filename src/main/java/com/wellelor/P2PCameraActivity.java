/*
 * Mole camera screen that adds a micro-image step when the mole's condition matches one of three
 * condition strings. readIntentExtras arms a one-shot flag, onImagesSaved uses it to switch
 * capture to micro images and show the non-clinical toggle, and onContentRefresh checks the latest
 * clinical and micro images to hide the next button or start loading. onCaptureComplete hands the
 * mole ids and the chosen condition to the submission screen.
 */
package com.wellelor;

import android.content.Intent;
import android.view.View;

import com.drmolescope.R;

public class P2PCameraActivity extends DermEngineCameraActivity {

    private boolean wasSkinConditionSelected;

    /**
     * Matching uses exact, case-sensitive equality against the localized resource texts, and a
     * null condition yields false.
     */
    private boolean isSpecialCondition(String skinCondition) {
        if (skinCondition == null) {
            return false;
        }
        boolean result = skinCondition.equals(getString(R.string.skin_condition_skin_growth)) ||
                skinCondition.equals(getString(R.string.skin_condition_hair_loss)) ||
                skinCondition.equals(getString(R.string.skin_condition_nail_issue));
        return result;
    }

    private void showMicroimageViews() {
        // The toggle is shown only for a special condition whose latest micro image makes
        // ActivityNavigator.hasExpiredDates return true; otherwise the views keep whatever
        // visibility they had.
        if (!isSpecialCondition(mole.getSkinCondition())) {
            return;
        }
        Answer microimage = moleDatabase.getLastImageByMoleId(mole.getSsid(), SnapItem.ImageType.MICROIMAGE.ordinal());
        if (!ActivityNavigator.hasExpiredDates(microimage)) {
            return;
        }
        nonClinicalToggle.setVisibility(View.VISIBLE);
        nonClinicalIcon.setVisibility(View.VISIBLE);
    }

    protected void updateButtonVisibility(Answer clinicalImage, Answer microImage) {
        // The clinical image is checked first. For special conditions the micro image must also
        // pass hasExpiredDates before the loading animation starts; otherwise next stays
        // invisible.
        if (!ActivityNavigator.hasExpiredDates(clinicalImage)) {
            nextButton.setVisibility(View.INVISIBLE);
        } else if (isSpecialCondition(mole.getSkinCondition()) &&
                !ActivityNavigator.hasExpiredDates(microImage)) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            startLoadingAnimation();
        }
    }

    @Override
    protected void initMacroModeButton() {
        super.initMacroModeButton();
        showMicroimageViews();
    }

    @Override
    protected void onCaptureComplete() {
        if (mole == null) {
            return;
        }
        Intent intent = new Intent(this, DermEngineSubmissionActivity.class);
        intent.putExtra(getString(R.string.mole_ssid), mole.getSsid());
        intent.putExtra(getString(R.string.mole_uuid), mole.getUuid());
        // The condition is forwarded from this activity's own intent extra, not taken from
        // mole.getSkinCondition().
        String skinCondition = getIntent().getStringExtra(getString(R.string.selectedConditionKey));
        intent.putExtra(getString(R.string.selectedConditionKey), skinCondition);
        startActivity(intent);
    }

    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();
        // mole must be non-null once super.readIntentExtras returns, since its condition is read
        // here.
        wasSkinConditionSelected = isSpecialCondition(mole.getSkinCondition());
    }

    @Override
    protected void onImagesSaved() {
        super.onImagesSaved();
        // Switch to microimage capture once for the special conditions
        if (wasSkinConditionSelected) {
            // The flag is cleared before switching so that later saves never switch the mode
            // again.
            wasSkinConditionSelected = false;
            setCaptureMode(SnapItem.ImageType.MICROIMAGE.ordinal());
        }
        if (isSpecialCondition(mole.getSkinCondition())) {
            nonClinicalToggle.setVisibility(View.VISIBLE);
            nonClinicalIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onContentRefresh() {
        Answer clinicalImage = moleDatabase.getLastImageByMoleId(mole.getSsid(), SnapItem.ImageType.CLINICAL.ordinal());
        Answer microImage = moleDatabase.getLastImageByMoleId(mole.getSsid(), SnapItem.ImageType.MICROIMAGE.ordinal());
        updateButtonVisibility(clinicalImage, microImage);
    }
}
