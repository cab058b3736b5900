/*
 * Adds patient-specific controls to the spot profile screen it inherits from WoundActivity: a
 * patient title that opens patient information, a diagnosis button, help prompts and a check
 * before a consultation starts. onCreate shows a warning dialog when the launching intent carries
 * a positive message resource id. It then shows a case-submitted snackbar and reloads spot images
 * when the "success extra" flag is set. initMenuButtons runs only with a patient in session. It
 * wires onDiagnosisClicked, which stores the mole, checkup and a cleared image in SessionState
 * before opening DiagnosisActivity. currentSpot, checkups, headerImageView, imageRecordStore and
 * startConsultationButton are inherited.
 */
package com.wellelor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drmolescope.R;

public class DermEngineSpotProfileActivity extends WoundActivity
{
	/**
	 * Assigned only in initMenuButtons when a patient is in session, so it stays null otherwise;
	 * onHelpShown passes it to computeHelpPromptX for the diagnosis prompt.
	 */
	private View menuDiagnosis;

	private void openPatientInformation(View view)
	{
		Intent intent = new Intent(this, PatientInformationActivity.resolveActivityClass(this));
		startActivity(intent);
	}

	private void showCaseSubmittedIfNeeded()
	{
		Intent intent = getIntent();
		// A missing extra reads as false, so a plain launch shows no snackbar and does not reload
		// images.
		if (!intent.getBooleanExtra("success extra", false)) {
			return;
		}
		ThemeHelper.showSnackbar(this, headerImageView, R.string.case_submitted_title);
		loadSpotImages(true);
	}

	private void onDiagnosisClicked(View view)
	{
		boolean shouldHideImages;
		int imageCount = imageRecordStore.countAllImages(currentSpot);
		// With no checkups, a new checkup is built in memory with both dates from
		// DateFormatter.isoTimestamp(0) and no diagnosis requested, and DiagnosisActivity is
		// always told it has no images.
		if (checkups.isEmpty()) {
			Checkup checkup = new Checkup();
			checkup.setPatientId(currentSpot.getPatientId());
			checkup.setCreatedDate(DateFormatter.isoTimestamp(0));
			checkup.setMoleId(currentSpot.getSsid());
			checkup.setDiagnosisRequested(false);
			checkup.setDate(DateFormatter.isoTimestamp(0));
			Mole mole = MoleRepository.getInstance(this).findExistingMole(currentSpot);
			// Replaces the mole id set from the spot with the ssid of the mole the repository
			// finds for that spot; the same mole goes into SessionState.
			checkup.setMoleId(mole.getSsid());
			SessionState.setMole(this, mole);
			SessionState.setCheckup(this, checkup);
			SessionState.setImage(this, null);
			Intent intent = new Intent(this, DiagnosisActivity.class);
			intent.putExtra("checkup_without_images", true);
			startActivity(intent);
		} else {
			// The newest of the checkups is used as the checkup. If the store holds no images
			// for the spot, the diagnosis screen is still told there are none.
			shouldHideImages = imageCount == 0;
			SessionState.setCheckup(this, checkups.get(0));
			SessionState.setImage(this, null);
			Intent intent = new Intent(this, DiagnosisActivity.class);
			intent.putExtra("checkup_without_images", shouldHideImages);
			startActivity(intent);
		}
	}

	@Override
	protected void onHelpShown()
	{
		super.onHelpShown();
		final View title = findViewById(R.id.toolbar);
		final View titeCenter = findViewById(R.id.toolbar_title);
		final float promptHeight = getResources().getDimension(R.dimen.height_help_prompt);
		// Centres the prompt vertically in the top toolbar: with the toolbar at y 0, height 56 and
		// a prompt height of 40, vOffset is 0 + (56 - 40) / 2 = 8.
		final float vOffset = (title.getY() + (title.getHeight() - promptHeight) / 2.0f);

		GuideActivity.showPromptBelow(this, getString(R.string.help_clinical),
				headerImageView, GuideActivity.GuideDirection.left);

		final float halfIconWidth = getResources().getDimension(R.dimen.guide_image_offset);
		// Math.max keeps the prompt at least guide_image_offset from the left edge when the
		// title's x is smaller.
		GuideActivity.showSidePrompt(this, getString(R.string.help_profile),
				Math.max(titeCenter.getX(), halfIconWidth),
				vOffset, GuideActivity.GuideDirection.right);

		final View toolbar = findViewById(R.id.toolbar_bottom);
		// The diagnosis and submit prompts appear only while the bottom toolbar exists and is
		// visible; hideBottomToolbar may already have set it to GONE.
		if (toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
			final float bottomToolbarOffset = (toolbar.getY() + (toolbar.getHeight() - promptHeight) / 2.0f);
			GuideActivity.showPrompt(this, getString(R.string.help_dx),
					computeHelpPromptX(menuDiagnosis),
					bottomToolbarOffset, GuideActivity.GuideDirection.left);
			// The x position is the button's right edge less both paddings: x 100, width 200 and
			// paddings 16 and 16 give 268.
			GuideActivity.showSidePrompt(this, getString(R.string.help_submit),
					startConsultationButton.getX() + startConsultationButton.getWidth()
							- startConsultationButton.getPaddingEnd()
							- startConsultationButton.getPaddingStart(),
					bottomToolbarOffset, GuideActivity.GuideDirection.left);
		}
	}

	@Override
	protected void initMenuButtons()
	{
		super.initMenuButtons();
		Patient patient = SessionState.getPatient(this);
		// Without a session patient the title, the diagnosis button and hideBottomToolbar are all
		// left untouched.
		if (patient == null) {
			return;
		}

		TextView title = findViewById(R.id.toolbar_title);
		title.setText(patient.getEmail());
		title.setOnClickListener(this::openPatientInformation);

		menuDiagnosis = findViewById(R.id.menu_diagnosis);
		menuDiagnosis.setVisibility(View.VISIBLE);
		menuDiagnosis.setOnClickListener(this::onDiagnosisClicked);

		hideBottomToolbar();
	}

	@Override
	protected boolean needsConditionSelection()
	{
		return true;
	}

	@Override
	protected void startConsultation(boolean skipPhotos, String text)
	{
		// A spot with an ssid of zero or less gets the sync-delayed error, and neither the
		// consultation nor the tracking call runs.
		if (currentSpot.getSsid() <= 0) {
			buildErrorDialog(getString(R.string.error_sync_delayed));
			return;
		}
		super.startConsultation(skipPhotos, text);
		SpotNavigator.trackTeleconsultFromSpot(this);
	}

	protected void hideBottomToolbar()
	{
		// The bottom toolbar is hidden only when isDermdxFdaStudy is true; otherwise it keeps its
		// layout visibility.
		if (!ThemeHelper.isDermdxFdaStudy(this)) {
			return;
		}
		View toolbarBottom = findViewById(R.id.toolbar_bottom);
		toolbarBottom.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing extra gives 0 and no dialog. A positive value is used directly as a string
		// resource id, as DermEngineSubmissionActivity.finishWithAlert sends it.
		int alertMessageId = intent.getIntExtra(getString(R.string.intent_show_alert), 0);
		if (alertMessageId > 0) {
			buildMessageDialog(getString(alertMessageId), getString(R.string.warning));
		}
		showCaseSubmittedIfNeeded();
	}
}
