/*
 * Camera screen for mapped capture, where a SerialImagingFragment steps through lesions. Each
 * confirmed image goes to it as an uploading processing task, and a completed capture advances it
 * to the next lesion. The next button reads Next, Skip or Done, depending on whether more lesions
 * remain and whether saved images are waiting for that advance, tracked in nextPending. Selecting
 * moles lays a MappingCameraView over the camera preview, scales it up in timed steps, scales it
 * back and removes it unless the user has touched it. Selecting again or pressing cancel removes
 * it at once. A side tooltip appears at most three times, counted in shared preferences.
 */
package com.wellelor;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.drmolescope.R;

import java.util.List;

public class CameraTBPMappingActivity extends DermEngineCameraActivity implements MoleTooltipListener{

	private SerialImagingFragment mappingController;
	/**
	 * Base delay in milliseconds before each overlay animation phase.
	 */
	private final long overlayDelayMillis = 500;
	/**
	 * Set when images are saved and cleared when the capture completes. While it is set and more
	 * lesions remain, the next button reads Next and shows the loading animation.
	 */
	private boolean nextPending;
	/**
	 * Limits the tooltip to one showing per activity instance.
	 */
	private boolean tooltipShown;
	/**
	 * Milliseconds between scale steps, and also the number of steps per unit of scale.
	 */
	private final float scaleStep = 10;

	@Override
	protected void setCameraControlsVisible(boolean visible) {
		super.setCameraControlsVisible(visible);
		takeImageText.setVisibility(View.GONE);
		findViewById(R.id.layout_smart_snap).setVisibility(visible ? View.INVISIBLE : View.GONE);

		View layoutSerialSpot = findViewById(R.id.layout_serial_spot);
		if(layoutSerialSpot == null) { return; }

		layoutSerialSpot.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onImageProcessed() {
		onAnnotationChanged(null);
	}

	@Override
	protected void loadImageIntoView(ImageView imageView, Answer spotImage) {
        // The clinical icon keeps its current content when there is no image or no image bytes;
        // every other view goes to the base loader.
        if (imageView.getId() == clinicalIcon.getId() && (spotImage == null || spotImage.getImageBytes() == null)) {
			return;
		}

		super.loadImageIntoView(imageView, spotImage);
	}

	@Override
	protected void loadBlurClassifier() {
		// intentionally empty
	}

	@Override
	protected int getCaptureRequestCode() {
		return R.string.camera_view_name_tbp;
	}

	@Override
	public void checkIfShowingTooltip(View view) {
		if (tooltipShown){ return; }
		try {
			SharedPreferences pref = getSharedPreferences(getString(R.string.shared_preferences_help), MODE_PRIVATE);
			// The stored count is incremented before the check, so the prompt shows on the first
			// three attempts: stored values 0, 1 and 2 pass and 3 stops it.
			int count = pref.getInt(getLocalClassName(), 0) + 1;

			if (count > 3){ return; }
			GuideActivity.setOverlayParent(rootLayout);
			// The prompt points left from the view's right edge, inside its end padding, and is
			// vertically centred on the view below the toolbar.
			GuideActivity.showSidePrompt(this, getString(R.string.tooltip_tbp_image_view),
					view.getWidth() - view.getPaddingEnd() , (view.getHeight()/2f) + toolbar.getHeight() - getResources().getDimension(R.dimen.height_help_prompt)/2, GuideActivity.GuideDirection.left);
			// The count is saved only after the prompt was shown, so an exception above doesn't
			// use up one of the three showings.
			pref.edit().putInt(getLocalClassName(), count).apply();
			tooltipShown = true;
		} catch (Exception e){
			// Any exception while showing the tooltip is logged as a warning and otherwise
			// ignored.
			AppLogger.logWarning(this, e, getClass(), "Exception " + e.getMessage(), -1, "", AppLogger.ActionType.create, SyncedRecord.EntityType.IMAGE);
		}
	}

	private static void setViewScale(MappingCameraView view, float scale){
		view.setScale(scale);
		view.invalidate();
	}

	private void scheduleScale(MappingCameraView view, int step, long delayMillis){
		// Each step adds 0.1 to the scale, so step 5 gives 1.5.
		final float scale = 1f + step* 0.1f;
		view.postDelayed(() -> setViewScale(view, scale), delayMillis);
	}

	@Override
	public void onMolesSelected(SnapItem snap, BodypartMole selected, List<BodypartMole> all) {
		View container = findViewById(R.id.camera_preview);
		View cancel = findViewById(R.id.cancel_fullsize_button);
		if(!(container instanceof ViewGroup) || cancel == null) { return; }

		ViewGroup containerLayout = (ViewGroup)container;

		// Acts as a toggle: if an overlay is already present, it is removed and no new one is
		// added.
		if(removeOverlay(containerLayout, cancel)) { return; }

		MappingCameraView mappingView = new MappingCameraView(this, snap, selected, all);

		setCameraControlsVisible(false);
        setControlsEnabled(false);

		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(v -> onOverlayCancel(containerLayout, cancel, v));

		toolbar.setVisibility(View.VISIBLE);
		findViewById(R.id.layout_smart_snap).setVisibility(View.INVISIBLE);
		findViewById(R.id.layout_serial_spot).setVisibility(View.VISIBLE);

		containerLayout.addView(mappingView);

		// Number of 0.1 scale steps from 1 to the view's maximum, so a max scale of 1.5 gives 5.
		int radius = (int) ((mappingView.getMaxScale() - 1) * scaleStep);

		// With radius 5, this sets scales 1.0 to 1.4 at 500, 510, 520, 530 and 540 ms.
		for(int i = 0; i < radius; i++) {
			scheduleScale(mappingView, i, (long)(i*scaleStep + overlayDelayMillis));
		}

		// The pulse starts once growth is done plus a further overlayDelayMillis; for radius 5
		// that is 1000 + 50 = 1050 ms.
		mappingView.postDelayed(() ->
				pulseOverlay(mappingView, radius, containerLayout, cancel), (long)(2 * overlayDelayMillis + scaleStep * radius));
	}

	private void pulseOverlay(MappingCameraView mappingView, int radius, ViewGroup layout, View cancel){
		// Once the user touches the overlay, it stays until cancelled.
		if(mappingView.isTouched()){ return; }
		// Shrinks from the full radius with delays of radius − 10i + 500. For radius 5 this gives
		// scale 1.5 at 455 ms down to 1.1 at 495 ms.
		for(int i = radius; i > 0; i--) {
			scheduleScale(mappingView, i, (long)(radius - i*scaleStep + overlayDelayMillis));
		}
		// For radius 5, removal is tried 550 ms after the pulse starts.
		mappingView.postDelayed(() ->
				fadeOutOverlay(mappingView, layout, cancel), (long)(overlayDelayMillis + scaleStep*radius));
	}

	private void fadeOutOverlay(MappingCameraView mappingView, ViewGroup layout, View cancel){
		// The parent check stops a late callback from removing a newer overlay after this one was
		// already taken out.
		if(mappingView.isTouched() || mappingView.getParent() != layout){ return; }
		removeOverlay(layout, cancel);
	}

	private void onOverlayCancel(ViewGroup layout, View cancel, View v){
		removeOverlay(layout, cancel);
	}

	private boolean removeOverlay(ViewGroup containerLayout, View cancel){
		// Removes only the first MappingCameraView found and restores the camera controls. Returns
		// false if there is none.
		for(int i = 0; i < containerLayout.getChildCount(); i++){
			View child = containerLayout.getChildAt(i);
			if(child instanceof MappingCameraView){
				containerLayout.removeView(child);
				cancel.setVisibility(View.GONE);

				setCameraControlsVisible(true);
                setControlsEnabled(true);
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onCaptureComplete() {
		if (mappingController == null) { return; }

		mappingController.goToNext();
		// Cleared after advancing, so updateSpotInfo shows Skip or Done rather than Next.
		nextPending = false;
		updateSpotInfo();
	}

	@Override
	protected void processImage() {
		ImageProcessingTask task = new ImageProcessingTask(this,
				captureMode, currentImage.name, currentImage.filePath, currentImage.caption, null);

		task.enableUpload();
		task.setQueryUuid(getString(R.string.source_tbp_mapped));
		// The task is handed to the fragment rather than run here.
		mappingController.onImageConfirmed(task, captureMode);
	}

	@Override
	public void onBackPressed(){
		View overlay = findViewById(R.id.fragment_view_fullscreen);
		// close any overlays first
		if(overlay != null && overlay.getVisibility() == View.VISIBLE){
			overlay.setVisibility(View.GONE);
			return;
        } else if (captureButton.getVisibility() == View.GONE)
        {
            onRetakeRequested();
            return;
        }

		finish();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		nonClinicalToggle.setVisibility(View.VISIBLE);
		nonClinicalIcon.setVisibility(View.VISIBLE);

        // set to take mole/lesion photos by default
        setCaptureMode(SnapItem.ImageType.MICROIMAGE.ordinal());

		mappingController = SerialImagingFragment.newFbiInstance();
		showFragment(mappingController, R.id.layout_serial_imaging);
	}

	@Override
	protected void setThumbnail(ImageView imageView, int count) {
		// A count of 0 on the overview thumbnail is skipped.
		if (imageView.getId() == R.id.image_count_overview  && count == 0)
		{
			return;
		}

		super.setThumbnail(imageView, count);
	}

	@Override
	protected void setMole(Mole mole) {
		super.setMole(mole);
		showDiagnosticShortcuts(mole != null);
		updateThumbnails(nonClinicalIcon);
		updateThumbnails(clinicalIcon);
	}

	@Override
	protected void onImagesSaved() {
		// Set before the base save handling, so the next button reads Next with the loading
		// animation until onCaptureComplete clears it.
		nextPending = true;
		super.onImagesSaved();
		final TextView captureDate = (TextView) findViewById(R.id.text_date);
		// Without the date view, the mole refresh below is skipped as well.
		if (captureDate == null) { return; }
		captureDate.setText(getString(R.string.date_taken, DateFormatter.formatLocalDate(DateFormatter.isoTimestamp(0))));
		if (mappingController == null) { return; }
		setMole(mappingController.getSelectedMole());
	}

	@Override
	protected void updateSpotInfo() {
		if (mappingController == null) { return; }

		mappingController.updateView();
		nextButton.setTextColor(Color.WHITE);
		nextButton.setVisibility(View.VISIBLE);
		boolean hasNext = mappingController.hasNextLesion();
		// More lesions with a pending save gives Next with the loading animation. More lesions
		// alone gives Skip, and none left gives Done.
		if (hasNext && nextPending) {
			nextButton.setText(R.string.action_next);
			startLoadingAnimation();
		} else if (hasNext){
			nextButton.setText(R.string.action_skip);
		} else {
			nextButton.setText(R.string.done);
		}
	}

    @Override
    protected void onContentRefresh() {
        super.onContentRefresh();
		if (mappingController == null) { return; }
        mappingController.updateView();
    }

	@Override
	protected void setTorchMode(CameraXActivity.TorchState mode) {
		this.torchMode = mode;
		if(cameraFragment != null) {
			cameraFragment.setTorchEnabled(mode == CameraXActivity.TorchState.ON);
		}
		int torchDrawable = (this.torchMode == CameraXActivity.TorchState.ON) ?
				R.drawable.ic_camera_flash_on : R.drawable.ic_camera_flash_off;
		torchButton.setImageDrawable(ContextCompat.getDrawable(this, torchDrawable));
		// As on the smart snap screen, the torch button is shown only in clinical mode.
		torchButton.setVisibility(captureMode == SnapItem.ImageType.CLINICAL.ordinal() ? View.VISIBLE : View.GONE);
	}
}
