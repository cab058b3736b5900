/*
 * Camera screen for smart snap capture that forces micro-image mode and hands each captured image
 * to a SmartSnapFragment for analysis, showing progress in the progress bar. The selected mole
 * drives the UI. With no mole, the smart snap layout, clinical toggle and icon are hidden, the
 * next button is gone and cancel reads cancel. With a mole they show and cancel reads done. After
 * a capture completes, the mole is cleared and the fragment's cache is reset.
 */
package com.wellelor;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.drmolescope.R;

public class CameraSmartSnapActivity extends DermEngineCameraActivity {

	private SmartSnapFragment smartSnapController;

	@Override
	protected void loadBlurClassifier() {
		// intentionally empty
	}

	@Override
	protected int getCaptureRequestCode() {
		// A string resource id serves as the request code for this screen.
		return R.string.camera_view_name_smart_snap;
	}

	@Override
	protected void onImageProcessed() {
		onAnnotationChanged(null);
	}

	@Override
	protected void readIntentExtras() {
		super.readIntentExtras();

		// Overrides whatever the base read from the intent, so this screen always starts in
		// micro-image mode.
		this.captureMode = SnapItem.ImageType.MICROIMAGE.ordinal();
	}

	@Override
	public void onRetakeRequested() {
		super.onRetakeRequested();

		// Reapplies the current mole after the base retake logic, so the thumbnails and visibility
		// match it again.
		setMole(this.mole);
	}

	@Override
	protected void onCaptureComplete() {
		// Clearing the mole first returns the screen to micro-image mode with the mole-specific
		// controls hidden.
		setMole(null);
		updateSpotInfo();
		if (smartSnapController == null) { return; }

		smartSnapController.clearCache();
	}

	@Override
	protected void processImage() {
		// Relies on onCreate having created the fragment, since no null check is made here.
		smartSnapController.startSnapAnalysis(
				this.captureMode, this.currentImage.name, this.currentImage.filePath, this.currentImage.caption, null, (ProgressBar) findViewById(R.id.progressBar));
	}

	@Override
	public void onBackPressed() {
		// The fragment decides whether back leaves the screen; when it returns false, the press is
		// consumed.
		if(smartSnapController.clearCacheOnBack()){
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SpotNavigator.trackSmartSnap();

		nonClinicalToggle.setVisibility(View.VISIBLE);
		nonClinicalIcon.setVisibility(View.VISIBLE);

		smartSnapController = new SmartSnapFragment();
		showFragment(smartSnapController, R.id.layout_serial_imaging);

		// Starts with no mole, which sets micro-image mode and hides the mole-specific views.
		setMole(null);

		// align the top of the diagnostic shortcuts with the top of the take-image text
		ConstraintSet constraintSet = new ConstraintSet();
		constraintSet.clone(rootLayout);
		constraintSet.connect(R.id.container_diagnostic_shortcuts, ConstraintSet.TOP, takeImageText.getId(), ConstraintSet.TOP, 0);
		constraintSet.applyTo(rootLayout);
	}

	@Override
	protected void setMole(Mole mole) {
		this.mole = mole;

		if (mole == null) {
			setCaptureMode(SnapItem.ImageType.MICROIMAGE.ordinal());
		}

		updateThumbnails(nonClinicalIcon);
		updateThumbnails(clinicalIcon);
		onContentRefresh();
		updateSpotInfo();

		// INVISIBLE rather than GONE keeps the space of these views in the layout.
		int visibility = (mole != null) ? View.VISIBLE : View.INVISIBLE;
		View smartSnapView = findViewById(R.id.layout_smart_snap);
		smartSnapView.setVisibility(visibility);
		clinicalToggle.setVisibility(visibility);
		clinicalIcon.setVisibility(visibility);

		int heightDimen = (visibility == View.VISIBLE) ? R.dimen.camera_buttons_size : R.dimen.text_margin;
		ViewGroup.LayoutParams layoutParams = smartSnapView.getLayoutParams();
		// Without layout params the method ends here, which also leaves the diagnostic shortcuts
		// unchanged.
		if (layoutParams == null) { return; }
		layoutParams.height = getResources().getDimensionPixelOffset(heightDimen);

		showDiagnosticShortcuts(mole != null);
	}

	@Override
	protected void updateSpotInfo() {
		boolean isValidMole = (mole != null);
		nextButton.setVisibility(isValidMole ? View.VISIBLE : View.GONE);
		cancelButton.setText(isValidMole ? R.string.done : R.string.cancel);
	}

	@Override
	protected void setTorchMode(CameraXActivity.TorchState torchMode) {
		this.torchMode = torchMode;
		if(cameraFragment != null) {
			cameraFragment.setTorchEnabled(torchMode == CameraXActivity.TorchState.ON);
		}
		int torchDrawable = (this.torchMode == CameraXActivity.TorchState.ON) ?
				R.drawable.ic_camera_flash_on : R.drawable.ic_camera_flash_off;
		torchButton.setImageDrawable(ContextCompat.getDrawable(this, torchDrawable));
		// The torch button shows only in clinical mode, so it stays hidden in the default
		// micro-image mode.
		torchButton.setVisibility(captureMode == SnapItem.ImageType.CLINICAL.ordinal() ? View.VISIBLE : View.GONE);
	}
}
