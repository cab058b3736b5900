/*
 * Shows a patient's spot list with the patient's email as the title and a smart snap button and
 * header. onCreate branches once on the study flag: in a study, both controls open the body map
 * with the study extra and several menu items are hidden; otherwise both open the smart snap
 * camera and a popup is shown. The other methods supply the consult button id, a help prompt on
 * it, the list fragment and a success snackbar.
 */
package com.wellelor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drmolescope.R;

/**
 * Lists the patient's spots and offers smart snap and study actions.
 */
public class DermEngineSpotListActivity extends WoundListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a patient, the title and smart snap setup is skipped and the screen keeps its
        // base layout.
        if (patient == null) {
            return;
        }

        // show the patient's email as title
        TextView titleText = findViewById(R.id.toolbar_title);
        titleText.setText(patient.getEmail());
        titleText.setOnClickListener(this::onPatientTitleClicked);

        // set button click events
        View smartSnapBtn = findViewById(R.id.menu_smart_snap);
        smartSnapBtn.setVisibility(View.VISIBLE);
        View smartSnapHeader = findViewById(R.id.smart_snap_header);
        smartSnapHeader.setVisibility(View.VISIBLE);
        // The study check decides both click targets and whether menu items are hidden.
        if (ThemeHelper.isDermdxFdaStudy(this)) {
            // label the header for the study
            TextView actionLabel = smartSnapHeader.findViewById(R.id.title);
            actionLabel.setText(R.string.start_study);
            smartSnapBtn.setOnClickListener(this::onStudyButtonClicked);
            smartSnapHeader.setOnClickListener(this::onBodyMapClicked);
            hideMenuItemsForStudy();
        } else {
            smartSnapBtn.setOnClickListener(this::onAddSpotClicked);
            smartSnapHeader.setOnClickListener(this::onTotalBodyClicked);
            // show smart snap popup
            showSmartSnapPopup();
        }
    }

    @Override
    protected int getStartConsultationButtonId() {
        return R.id.menu_start_consultation;
    }

    protected void hideMenuItemsForStudy() {
        // A no-op outside the study, so calling it elsewhere changes nothing.
        if (!ThemeHelper.isDermdxFdaStudy(this)) {
            return;
        }

        setViewVisible(findViewById(getStartConsultationButtonId()), false);
        setViewVisible(findViewById(R.id.menu_bodymap), false);
        setViewVisible(findViewById(R.id.menu_add_spot), false);
        setViewVisible(findViewById(R.id.menu_total_body), false);
        View deleteButton = findViewById(R.id.menu_delete);
        // The params are changed only when they are LinearLayout params; WRAP_CONTENT with a
        // weight of 0 stops the delete button taking the space freed by the hidden items.
        if (deleteButton != null && deleteButton.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            // shrink delete button to wrap its content
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) deleteButton.getLayoutParams();
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.weight = 0;
        }
    }

    @Override
    protected void onHelpShown() {
        super.onHelpShown();

        // show guide to discover submission options
        int buttonId = getStartConsultationButtonId();
        int guideId = R.string.help_submit;
        // The submit prompt points at the start-consultation button and is laid out against the
        // bottom toolbar, pointing left.
        GuideActivity.showPromptForResource(this, findViewById(buttonId), guideId,
                R.id.toolbar_bottom, GuideActivity.GuideDirection.left);
    }

    @Override
    protected SpotListFragment createListFragment() {
        return SpotColorLegendFragment.newInstance();
    }

    @Override
    protected void showWelcome() {
        // The snackbar appears only when the launching intent carried a true "success extra".
        if (!getIntent().getBooleanExtra("success extra", false)) {
            return;
        }

        // confirm the submitted case
        View smartSnapHeader = findViewById(R.id.smart_snap_header);
        ThemeHelper.showSnackbar(this, smartSnapHeader, R.string.case_submitted_title);
    }

    // region " Button Callbacks "

    /**
     * Handles the start consultation button click.
     */
    @Override
    protected void onConsultationClicked(View view) {
        ActivityNavigator.startNewCondition(this);
        // Starts a new condition and records that the consultation began from a patient.
        SpotNavigator.trackTeleconsultFromPatient(this);
    }

    private void onAddSpotClicked(View view) {
        // The add-spot button and the total-body header both open the smart snap camera.
        openCameraSmartSnap();
    }

    private void onTotalBodyClicked(View view) {
        openCameraSmartSnap();
    }

    // endregion

    // region " Study Callbacks "

    private void onStudyButtonClicked(View view) {
        openBodyMap();
    }

    private void onBodyMapClicked(View view) {
        openBodyMap();
    }

    private void openBodyMap() {
        Intent map = new Intent(this, BodyMapActivity.class);
        // The study extra tells the body map it is running for the study submission.
        map.putExtra(getString(R.string.is_dermdx_fda_study), true);
        ActivityNavigator.startBodyMapSubmission(this, map);
    }

    private void onPatientTitleClicked(View view) {
        // open the patient information screen
        Intent intent = new Intent(this, PatientInformationActivity
            .resolveActivityClass(this));
        startActivity(intent);
    }

    // endregion

    public Patient getSpot() {
        // Returns the patient, not a spot.
        return patient;
    }
}
