/*
 * Captures or imports one image at a time for a single mole, then enhances, saves and uploads it.
 * onCreate reads the mole and capture mode from the intent, loads the blur classifier, binds the
 * toolbar in initViews and then the camera views in initMacroModeButton, in that order, because
 * setCaptureMode there needs torchButton. Each image becomes currentImage and passes through
 * processSelectedImage, then onImageProcessed, then either a confirmation fragment or
 * onAnnotationChanged and processImage. onImagesSaved refreshes the thumbnails and restarts the
 * camera. The capture, crop and confirmation fragments all take turns in the cameraPreviewId
 * container.
 */
package com.wellelor;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.drmolescope.R;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Camera screen for capturing single spot images.
 */
public class DermEngineCameraActivity extends BaseCameraActivity implements DiagnosticShortcutsFragment.ShortcutCallbacks {

    // region " Fields "

    protected ConstraintLayout rootLayout;
    /**
     * Spot whose images are captured; readIntentExtras and updateThumbnails replace it with the
     * result of MoleRepository.findExistingMole, so it changes as a side effect of refreshing
     * thumbnails.
     */
    protected Mole mole;
    protected TextView takeImageText, nextButton, cancelButton;
    protected ImageView torchButton;
    protected View captureButton, toolbar;
    /**
     * Last requested torch state. setCaptureMode reapplies it in clinical mode; any other mode
     * writes OFF here, so a later switch back to clinical starts with the torch off.
     */
    protected CameraXActivity.TorchState torchMode;
    /**
     * The one image in flight, set by onImagesSelected or launchCameraIntent and read by every
     * later processing step; name holds the full image path and filePath holds the thumbnail path.
     */
    protected ImageExport currentImage;
    protected ImageRepository moleDatabase;
    /**
     * Container id shared by the capture, crop and confirmation fragments; set in
     * initMacroModeButton.
     */
    private int cameraPreviewId;
    /**
     * dxButton stays null until onShortcutsShown finds it in the diagnostic shortcuts fragment.
     */
    private View draggableCaptureButton, libraryButton, delaySnapButton, dxButton;
    private ValueAnimator countAnimator;
    /**
     * Gates dxButton visibility in setCameraControlsVisible and showDiagnosticShortcuts; changed
     * only through setDiagnosticsEnabled.
     */
    private boolean diagnosticsEnabled;
    /**
     * Registered in readIntentExtras during onCreate; its results re-enter through onPickerResult
     * as request code 106.
     */
    private ActivityResultLauncher<Intent> imagePickerLauncher;

    // endregion

    // region " Initialization "

    /**
     * Called after the content changes; subclasses may override.
     */
    protected void onContentRefresh() {

    }

    /**
     * Binds the toolbar buttons; the torch button is shown only while the capture mode is
     * clinical.
     */
    private void initViews() {
        // initialize camera controls
        toolbar = findViewById(R.id.toolbar);
        cancelButton = findViewById(R.id.menu_cancel);
        libraryButton = findViewById(R.id.menu_library);
        delaySnapButton = findViewById(R.id.menu_delay_snap);
        torchButton = findViewById(R.id.menu_torch);
        nextButton = findViewById(R.id.menu_next);
        cancelButton.setOnClickListener(this::onCancelClicked);
        libraryButton.setOnClickListener(this::onLibraryClicked);
        delaySnapButton.setOnClickListener(this::onDelaySnapClicked);
        torchButton.setOnClickListener(this::onTorchClicked);
        nextButton.setOnClickListener(this::onNextClicked);

        // initialize torch button as needed
        torchButton.setVisibility(captureMode == SnapItem.ImageType.CLINICAL.ordinal() ?
                View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing without a mole or a registered launcher; otherwise passes the capture mode and
     * the mole's ssid and uuid to the viewer.
     */
    private void launchSmartSnapViewer() {
        if (mole == null || imagePickerLauncher == null) {
            return;
        }

        Intent smartSnap = new Intent(this, SmartSnapImageViewActivity.class);
        smartSnap.putExtra("image_type_extra", captureMode);
        smartSnap.putExtra(getString(R.string.mole_ssid), mole.getSsid());
        smartSnap.putExtra(getString(R.string.mole_uuid), mole.getUuid());
        imagePickerLauncher.launch(smartSnap);
    }

    /**
     * Only the first image is used: the loop breaks after one pass, so for a list of three images
     * the other two are dropped. It runs on the background thread started by onImagesReady.
     */
    private void onImagesSelected(List<ImageExport> imageExports) {
        // start at front of queue and process it
        for (ImageExport image : imageExports) {
            currentImage = image;
            processSelectedImage();
            break;
        }
    }

    /**
     * Replays the launcher result as request 106 so onActivityResult's refresh handles both the
     * launcher and the classic result path.
     */
    private void onPickerResult(ActivityResult result) {
        onActivityResult(106, result.getResultCode(), result.getData());
    }

    // endregion

    // region " Camera Control Events "

    private void onCancelClicked(View view) {
        // Goes through onBackPressed, so while a crop or confirmation fragment hides the controls,
        // cancel restarts the camera instead of leaving.
        onBackPressed();
    }

    private void onLibraryClicked(View view) {
        checkStoragePermissionAndPick();
    }

    private void onDelaySnapClicked(View view) {
        startCaptureCountdown();
    }

    private void onTorchClicked(View view) {
        toggleTorch(null);
    }

    private void onNextClicked(View view) {
        // onCaptureComplete is empty here; only subclasses give the next button an effect.
        onCaptureComplete();
    }

    // endregion

    // region " Camera Controls "

    protected void setCameraControlsVisible(boolean visible) {
        // GONE rather than INVISIBLE, so hidden controls free their layout space; onBackPressed
        // reads the capture button being GONE as "a crop or confirmation fragment is showing".
        int visibility = visible ? View.VISIBLE : View.GONE;
        takeImageText.setVisibility(visibility);
        draggableCaptureButton.setVisibility(visibility);
        captureButton.setVisibility(visibility);
        toolbar.setVisibility(visibility);
        findViewById(R.id.layout_smart_snap).setVisibility(visibility);
        findViewById(R.id.camera_image_type_view).setVisibility(visibility);
        // Only hiding clears the guide and the macro controls; showing leaves them as they were.
        if (!visible) {
            // hide guide and macro mode controls
            showGuide(null);
            macroModeButton.setVisibility(visibility);
            macroModeIndicator.setVisibility(visibility);
        }

        // The dx button exists only after the shortcuts fragment is shown, and it follows the
        // controls only when diagnostics are enabled.
        if (dxButton != null && diagnosticsEnabled) {
            dxButton.setVisibility(visibility);
        }
    }

    /**
     * Sets the camera as being ready to start
     */
    @Override
    protected void startCameraFragment() {
        // Clearing libraryUsed makes processSelectedImage rotate the next image for the camera
        // instead of saving it unrotated.
        libraryUsed = false;
        // The torch is forced off before the fragment is built, so each new capture fragment
        // starts dark.
        setTorchMode(CameraXActivity.TorchState.OFF);
        cameraFragment = CameraCaptureFragment.newInstance(CameraXActivity.ImageSource.DERMTECH_SINGLE_IMAGE, torchMode,
                captureMode);
        showFragment(cameraFragment, cameraPreviewId);
        setControlsEnabled(true);
        setCameraControlsVisible(true);
    }

    @Override
    public void onRetakeRequested() {
        // Retaking rebuilds a fresh capture fragment and shows the controls again.
        startCameraFragment();
    }

    /**
     * Handles macro mode change
     */
    @Override
    public void onMacroModeChanged(CameraCaptureFragment.MacroMode mode, boolean interacted) {
        // The parent handler runs first; the torchButton check covers calls that arrive before
        // initViews has bound the button.
        super.onMacroModeChanged(mode, interacted);
        if (torchButton == null) {
            return;
        }

        // disable torch control as needed
        torchButton.setEnabled(mode != CameraCaptureFragment.MacroMode.ON);
    }

    // endregion

    // region " Capture Controls "

    /**
     * Call this when Capture button pressed
     */
    public void captureImage(View view) {
        // The capture buttons skip the countdown and call the countdown-finished path directly.
        onCountdownFinished();
    }

    @Override
    public void onCountdownFinished() {
        super.onCountdownFinished();
        if (cameraFragment == null) {
            return;
        }
        // Does nothing if no capture fragment is active.
        cameraFragment.startCapture(this, captureMode);
    }

    @Override
    protected int getCaptureRequestCode() {
        // Returns a string resource identifier, which serves as the capture request code.
        return R.string.camera_view_name_p2p;
    }

    /**
     * Stops the loading animation
     */
    protected void cancelAnimation() {
        // Safe to call before any animation has started.
        if (countAnimator == null) {
            return;
        }
        countAnimator.cancel();
    }

    /**
     * Animates the next button
     */
    protected void startLoadingAnimation() {
        // The animator counts from 0 to the button text length (for a four-letter label, 0 to 4).
        // Any previous animator is cancelled first so two never drive the same text colour.
        nextButton.setVisibility(View.VISIBLE);
        int startColor = getResources().getColor(R.color.darkgreyTransparent);
        int endColor = getResources().getColor(R.color.white);
        // cancel previous animation (if still running)
        cancelAnimation();
        // animate the next button text color
        countAnimator = ValueAnimator.ofInt(0, nextButton.getText().length());
        ThemeHelper.animateTextColor(this, nextButton, startColor, endColor, countAnimator);
    }

    /**
     * Called when the next button is clicked; subclasses may override.
     */
    protected void onCaptureComplete() {
    }

    /**
     * Called when image is done being annotated
     */
    @Override
    public void onAnnotationChanged(Bitmap annotation) {
        // Reached from onImageProcessed once the image passes the blur check; returns if no image
        // is in flight or no camera fragment is active.
        if (currentImage == null || cameraFragment == null) {
            return;
        }

        // hide loading
        cameraFragment.setProgressVisible(false);

        // The full-size file path; the square check and the crop fragment work on this file, not
        // on the thumbnail.
        String imagePath = currentImage.name;

        // only add square images
        if (captureMode == SnapItem.ImageType.MICROIMAGE.ordinal() && !BitmapUtils.isSquareImage(imagePath)) {
            // show the crop fragment for non-square images
            CameraImageCropFragment cropFragment = CameraImageCropFragment.newInstance(imagePath, SnapItem.ImageType.MICROIMAGE.ordinal());
            // A non-square dermoscopic image goes to the crop fragment and the method returns, so
            // processImage is not reached on this path.
            showFragment(cropFragment, cameraPreviewId);
            setCameraControlsVisible(false);
            return;
        }

        // upload the image
        processImage();
    }

    /**
     * Called to process images after activity results or on post-annotation
     */
    protected void processImage() {
        // Needs currentImage and mole to be non-null. It sends the full image path, thumbnail
        // path, specs caption and mole ids, and runs on the shared thread pool, so several uploads
        // can overlap.
        ImageProcessingTask task = new ImageProcessingTask(this, captureMode, currentImage.name, currentImage.filePath,
            currentImage.caption, mole.getSsid(), mole.getUuid(), null, false);
        HttpRequest.executeTaskOn(this, task, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handles the result of the smart snap viewer
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 106 with returned data refreshes both thumbnails, since the smart snap
        // viewer can change either image type.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 106 && data != null) {
            updateThumbnails(clinicalIcon);
            updateThumbnails(nonClinicalIcon);
            onContentRefresh();
        }
    }

    @Override
    public void onBackPressed() {
        // Back works in order: close the fullscreen view, else restart the camera when the
        // controls are hidden, else open the dashboard. super is never called, so back does not
        // simply finish this activity.
        View fullscreenView = findViewById(R.id.fragment_view_fullscreen);
        if (fullscreenView != null && fullscreenView.getVisibility() == View.VISIBLE) {
            // hide fullscreen if showing
            fullscreenView.setVisibility(View.GONE);
        } else if (captureButton.getVisibility() == View.GONE) {
            // restart the camera if the controls are hidden
            onRetakeRequested();
        } else {
            // otherwise open the dashboard
            ActivityNavigator.openDashboard(this, false);
        }
    }

    // endregion

    // region " Image Processing "

    /**
     * Called after images are saved
     */
    @Override
    protected void onImagesSaved() {
        // After a save, only the thumbnail for the current mode is refreshed, then the camera
        // restarts for the next shot.
        FeatureFlags.restart(false);
        // get the latest image resource for display
        updateThumbnails(captureMode == SnapItem.ImageType.MICROIMAGE.ordinal() ? nonClinicalIcon : clinicalIcon);
        // trigger post update processing
        onContentRefresh();
        startCameraFragment();
    }

    /**
     * Called when image processing is done and the image is saved
     */
    protected void onImageProcessed() {
        // Runs on the UI thread, posted by processSelectedImage.
        if (currentImage == null || cameraFragment == null) {
            return;
        }

        cameraFragment.setProgressVisible(false);

        // Passing needs a loaded classifier and a sharp result; if the classifier failed to load,
        // every image goes to the confirmation fragment.
        boolean passed = blurClassifier != null && !isBlurry;
        if (passed) {
            SpotNavigator.trackImageQualityChecked(this, false, blurScore, captureMode, "Continue");
            // image is sharp, continue to save
            onAnnotationChanged(null);
        } else {
            // open confirmation to approve the image
            ConfirmationFragment confirmFragment = ConfirmationFragment.newInstance(
                    Collections.singletonList(currentImage),
                    isBlurry, blurScore, captureMode);
            // The confirmation fragment takes over the preview container and the controls are
            // hidden, which also changes what back does.
            showFragment(confirmFragment, cameraPreviewId);
            // hide guide / capture button
            setCameraControlsVisible(false);
        }
    }

    /**
     * Copies an image picked from the library into a new file and processes it
     */
    @Override
    protected void launchCameraIntent(Intent data, int imageType) {
        // Copies the picked content into a new app file so later steps can decode and overwrite it
        // by path. Any failure, including a missing row, is logged and the image is dropped.
        super.launchCameraIntent(data, imageType);
        try {
            Uri uri = data.getData();
            byte[] bytes = BitmapUtils.readStreamToBytes(this, getContentResolver().openInputStream(uri));
            File file = BitmapUtils.createImageFile(this, imageType, false);
            BitmapUtils.writeBytes(this, file, bytes);
            // substring(1) drops the leading character of the absolute path, so "/a/b.jpg" becomes
            // "a/b.jpg".
            String fileName = file.getAbsolutePath().substring(1);
            currentImage = new ImageExport(fileName, ImageExport.ImageType.ONE_X_IMAGE, CameraXActivity.CameraFacing.REAR, 1.0F);
            // Both columns are requested, but only datetaken is read; with no first row, dateTaken
            // stays null.
            Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), uri,
                    new String[]{"datetaken", "orientation"});
            String dateTaken = cursor.moveToFirst() ? DateFormatter.formatIsoTimestamp(cursor.getLong(0)) : null;
            cursor.close();
            // Library images get a zoom of 0 and the media store date in their specs.
            currentImage.caption = buildSpecsJson(fileName, 0.0F, dateTaken);
            processSelectedImage();
        } catch (Exception ex) {
            AppLogger.logException(this, ex, getClass(), "Exception: " + ex.getMessage(), "", AppLogger.ActionType.none, "", "");
        }
    }

    /**
     * Processes the image that was selected from a device's internal storage
     */
    protected void processSelectedImage() {
        // The gallery path runs this off the UI thread and posts onImageProcessed back. Blur is
        // measured on the untouched file before cropping or filtering, and errors are logged
        // without reaching onImageProcessed.
        if (currentImage == null) {
            return;
        }
        try {
            // get file path and create bitmap of image
            String fileName = currentImage.name;
            analyzeBlurFromFile(fileName);
            Bitmap bitmap = BitmapFactory.decodeFile(fileName);
            AppLogger.logInfo(this, "Image type: " + captureMode);

            // crop overviews to a square
            if (captureMode == SnapItem.ImageType.CLINICAL.ordinal()) {
                // crop the bitmap to 1:1 aspect ratio
                bitmap = BitmapUtils.cropToSquare(bitmap);
            }

            // perform image enhancement
            bitmap = BitmapUtils.applyPacsFilter(this, molePacs, bitmap, captureMode);

            // save JSON specs
            if (currentImage.caption == null) {
                // Camera captures have no caption yet, so one is built from the image's zoom;
                // library images already carry one with the date taken.
                currentImage.caption = buildSpecsJson(currentImage.name, currentImage.zoom, null);
            }
            // The blur score is appended on every pass, including to a caption built earlier.
            currentImage.caption = appendBlurScore(currentImage.caption);

            // overwrite existing file
            if (libraryUsed) {
                // library images are saved as they are
                BitmapUtils.saveBitmap(this, fileName, bitmap);
            } else {
                // apply rotation and save file to device
                Bitmap rotated = BitmapUtils.rotateForCamera(bitmap, currentImage.captureMode);
                // Camera images are rotated according to the image's own captureMode, then saved
                // over the original file.
                BitmapUtils.saveBitmap(this, fileName, rotated);
            }

            // create image thumbnail for server upload
            File resultFile = BitmapUtils.createImageFile(this, captureMode, true);
            // If no thumbnail file could be created, filePath keeps its earlier value.
            if (resultFile != null) {
                currentImage.filePath = resultFile
                        .getAbsolutePath()
                        .substring(1);
                // The thumbnail is scaled to the sync_width_thumbnail integer resource.
                BitmapUtils.resizeImage(this, fileName, currentImage.filePath, getResources().getInteger(R.integer.sync_width_thumbnail));
            }

            // trigger post image processing
            runOnUiThread(this::onImageProcessed);
        } catch (OutOfMemoryError ex) {
            AppLogger.logError(this, ex, getClass(), "OutOfMemoryError: " + ex.getMessage(), -1, "",
                    AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, "", "", "failure", AppLogger.Severity.warning);
            // garbage collection to free up space
            System.gc();
        } catch (Exception ex) {
            AppLogger.logWarning(this, ex, getClass(), "Exception: " + ex.getMessage(), -1, "",
                    AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    // region " Image Gallery Selection "

    @Override
    public void onImagesReady(List<ImageExport> images) {
        // A null or empty list is ignored, so onImagesSelected always receives at least one image.
        if (images == null || images.size() == 0) {
            return;
        }
        // continue off the UI thread
        ThemeHelper.runInBackground(this, () -> onImagesSelected(images));
    }

    // endregion

    // endregion

    // region " Lifecycle "

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_derm_engine_camera);

        // Order matters: readIntentExtras sets mole, captureMode and the launcher, which initViews
        // and initMacroModeButton then read.
        setupFullscreenToolbar();

        // read intent extras
        readIntentExtras();

        // load blur detection model
        loadBlurClassifier();

        // view controls
        initViews();
        // Must follow initViews, because setCaptureMode inside it calls setTorchMode, which
        // dereferences torchButton.
        initMacroModeButton();

        // check camera permissions
        requestCameraPermission();

        // render UI state
        onContentRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the draggable capture button's position so it is restored on the next visit.
        saveDraggableButtonLocation(draggableCaptureButton, R.string.key_draggable_button_X, R.string.key_draggable_button_Y, 0f);
    }

    @Override
    protected void onResume() {
        // Images may change while away, so the thumbnail for the current mode is reloaded on every
        // resume.
        super.onResume();
        // update thumbnails to latest versions
        updateThumbnails(captureMode == SnapItem.ImageType.MICROIMAGE.ordinal() ? nonClinicalIcon : clinicalIcon);
    }

    @Override
    protected void onDragLayoutUpdated() {
        // Does nothing until the shortcuts fragment has supplied dxButton. The dx button is moved
        // clear of the capture button and macro controls first, then the capture button is moved
        // clear of the macro controls.
        if (rootLayout == null || dxButton == null || draggableCaptureButton == null) {
            return;
        }

        alignOverlay(dxButton, draggableCaptureButton);
        alignOverlay(dxButton, macroModeButton);
        alignOverlay(dxButton, macroModeIndicator);
        alignOverlay(draggableCaptureButton, macroModeButton);
        alignOverlay(draggableCaptureButton, macroModeIndicator);
    }

    // endregion

    // region " View Setters "

    protected void alignOverlay(View baseView, View topView) {
        // Moves baseView, never topView.
        if (baseView == null || topView == null) {
            return;
        }

        // The dx button is treated as right-aligned and checked with 0 as the third argument;
        // other views pass their own width.
        boolean rightAligned = baseView.getId() == R.id.button_dx;
        int newX = rightAligned ? 0 : baseView.getWidth();

        // check if views overlap
        if (!isViewOverlappingHorizontally(topView, baseView.getX(), newX)) {
            return;
        }

        if (rightAligned) {
            // move to the right edge
            newX = rootLayout.getWidth() - baseView.getWidth() - baseView.getPaddingStart() - baseView.getPaddingEnd();
            baseView.setX(newX);
        } else if (isViewOverlappingVertically(topView, baseView.getY(), baseView.getHeight())) {
            // move to the left edge, half way down
            baseView.setX(0);
            // A left-aligned view moves only if it also overlaps vertically, and then goes to half
            // the root height: 960 for a root 1920 tall.
            baseView.setY(rootLayout.getHeight() / 2f);
        }
    }

    @Override
    public void onShortcutsShown() {
        // The dx button exists only once the shortcuts fragment has inflated, so it is looked up
        // here and the layout is realigned at once.
        dxButton = findViewById(R.id.button_dx);
        onDragLayoutUpdated();
    }

    @Override
    public void onShortcutSubmitted() {
        // A submitted shortcut can change the spot's images and details, so the thumbnail and
        // header are refreshed.
        updateThumbnails(captureMode == SnapItem.ImageType.MICROIMAGE.ordinal() ? nonClinicalIcon : clinicalIcon);
        updateSpotInfo();
    }

    protected void showDiagnosticShortcuts(boolean show) {
        // Users with the patient role never get shortcuts, whatever show is.
        if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
            return; // do not show shortcuts for patients
        }

        // The first request to show adds the fragment. Later calls only toggle the button, and
        // only when diagnostics are enabled; hiding before the button exists does nothing.
        if (show && dxButton == null) {
            DiagnosticShortcutsFragment fragment = new DiagnosticShortcutsFragment();
            showFragment(fragment, R.id.container_diagnostic_shortcuts);
        } else if (dxButton != null && diagnosticsEnabled) {
            dxButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void setCaptureMode(int imageType) {
        // Clinical mode reapplies the stored torch state and a 1:1 height-based guide; any other
        // mode writes OFF into torchMode and clears the guide.
        super.setCaptureMode(imageType);
        if (imageType == SnapItem.ImageType.CLINICAL.ordinal()) {
            setTorchMode(torchMode);
            takeImageText.setText(R.string.overview_image_title);
            showGuide("h,1:1");
        } else {
            setTorchMode(CameraXActivity.TorchState.OFF);
            takeImageText.setText(R.string.camera_dermoscopic_guide);
            showGuide(null);
        }
    }

    @Override
    protected void setControlsEnabled(boolean enabled) {
        super.setControlsEnabled(enabled);
        // Null checks cover the parent calling this before the views are bound.
        View[] controls = {
            libraryButton, delaySnapButton, torchButton, nextButton
        };
        for (View button : controls) {
            if (button != null) {
                button.setEnabled(enabled);
            }
        }
    }

    /**
     * Initializes the camera views
     */
    @Override
    protected void initMacroModeButton() {
        super.initMacroModeButton();

        // Must be set before the updateThumbnails calls below, which query it for any saved spot.
        moleDatabase = ImageRepository.getInstance(this);

        rootLayout = findViewById(R.id.layout);

        // register camera preview
        cameraPreviewId = R.id.camera_preview;

        // Read by processSelectedImage for image enhancement.
        molePacs = new MolePacs();

        takeImageText = findViewById(R.id.text_view_take_image);

        // get views
        nonClinicalToggle = findViewById(R.id.button_type_dermoscopic);
        clinicalToggle = findViewById(R.id.button_type_overview);
        nonClinicalIcon = findViewById(R.id.image_type_dermoscopic);
        clinicalIcon = findViewById(R.id.image_type_overview);
        // Toggles and icons all route here; onClickImageTypeChange tells them apart by view id.
        nonClinicalToggle.setOnClickListener(this::onClickImageTypeChange);
        clinicalToggle.setOnClickListener(this::onClickImageTypeChange);
        nonClinicalIcon.setOnClickListener(this::onClickImageTypeChange);
        clinicalIcon.setOnClickListener(this::onClickImageTypeChange);

        // initialize site info
        updateSpotInfo();

        // register button
        captureButton = findViewById(R.id.button_capture);
        captureButton.setOnClickListener(this::captureImage);

        // resolve draggable capture button
        draggableCaptureButton = findViewById(R.id.draggable_capture_button);
        draggableCaptureButton.setOnClickListener(this::captureImage);
        // Makes the draggable capture button movable over the camera preview.
        setupDraggableCaptureButton(findViewById(cameraPreviewId), draggableCaptureButton);

        // fix initial UI state
        setCaptureMode(captureMode);
        updateThumbnails(clinicalIcon);
        updateThumbnails(nonClinicalIcon);

        // hide dermoscopic controls
        nonClinicalToggle.setVisibility(View.GONE);
        // Only the overview controls stay visible; the dermoscopic toggle and icon are hidden but
        // still wired.
        nonClinicalIcon.setVisibility(View.GONE);
    }

    /**
     * Triggers the torch flash
     */
    public void toggleTorch(View view) {
        // Any state other than ON becomes ON.
        setTorchMode(torchMode == CameraXActivity.TorchState.ON ? CameraXActivity.TorchState.OFF : CameraXActivity.TorchState.ON);
    }

    /**
     * Switches the torch (flash light) on/off
     */
    protected void setTorchMode(CameraXActivity.TorchState torchMode) {
        // The new state is stored even without a fragment, so the next fragment created from
        // torchMode picks it up.
        this.torchMode = torchMode;

        if (cameraFragment != null) {
            cameraFragment.setTorchMode(torchMode);
        }

        // The icon shows the stored state, and the button appears only in clinical mode.
        torchButton.setImageResource(this.torchMode == CameraXActivity.TorchState.ON ? R.drawable.ic_icon_torch_on : R.drawable.ic_icon_torch_off);
        torchButton.setVisibility(captureMode == SnapItem.ImageType.CLINICAL.ordinal() ? View.VISIBLE : View.GONE);
    }

    /**
     * Displays the icon for latest dermoscopic/nonClinical photo for current site
     */
    protected void updateThumbnails(ImageView icon) {
        // get latest mole progress
        mole = MoleRepository.getInstance(this)
                .findExistingMole(mole);

        // calculate latest photo
        SnapItem.ImageType imageType = SnapItem.ImageType.CLINICAL;
        // A dermoscopic icon selects the dermoscopic type and count view; any other icon falls
        // back to the overview ones.
        int countViewId = R.id.image_count_overview;
        if (icon.getId() == R.id.image_type_dermoscopic) {
            imageType = SnapItem.ImageType.MICROIMAGE;
            countViewId = R.id.image_count_dermoscopic;
        }
        // A missing mole or a spot index of 0 clears both the count badge and the thumbnail.
        ImageView countView = findViewById(countViewId);

        // no saved spot, clear the thumbnails
        if (mole == null || mole.getSpotIndex() == 0) {
            setThumbnail(countView, 0);
            loadImageIntoView(icon, null);
            return;
        }

        // update latest photo
        Answer lastPhoto = moleDatabase.getLastImageByMoleId(mole.getSsid(),
                imageType.ordinal());
        // Shows the newest image of this type for the mole, then its count badge; a count of 0
        // leaves the badge empty.
        loadImageIntoView(icon, lastPhoto);

        // update photo count
        int count = moleDatabase.countImagesByType(mole.getSsid(), imageType);
        setThumbnail(countView, count);
    }

    /**
     * Updates UI for new site Id
     */
    protected void updateSpotInfo() {
        // Skipped when there is no mole.
        if (mole == null) {
            return;
        }

        // get icon and draw image
        ImageView imageIcon = findViewById(R.id.image_body_map_site);
        TextView spotOrderText = findViewById(R.id.text_spot_order);
        TextView titleText = findViewById(R.id.text_spot_location);
        TextView subtitleText = findViewById(R.id.text_date_created);

        // read mole data
        int pxIconSize = getResources().getDimensionPixelOffset(R.dimen.camera_size);
        // The marker is drawn square at the camera_size dimension, and its white pixels are made
        // transparent so it sits over the header.
        Bitmap bitmap = BodyMapGeometry.buildMarkerBitmap(this, mole, pxIconSize, pxIconSize, 1.0F);

        BitmapUtils.makeWhiteTransparent(bitmap);

        // render UI
        imageIcon.setImageBitmap(bitmap);
        spotOrderText.setText(String.format(getString(R.string.spot_order_smart_snap),
                mole.getListOrder()));
        titleText.setText(mole.buildBodySiteLabel(this));
        subtitleText.setText(String.format(getString(R.string.date_created_on), DateFormatter.formatLocalDate(mole)));
    }

    /**
     * Applies the guide ratio to the camera preview
     */
    protected void showGuide(String ratio) {
        // A null ratio passes no guide ratio; "h,1:1" is the ConstraintLayout ratio format for a
        // square whose height follows its width.
        applyConstraintAlignment(rootLayout, cameraPreviewId, ratio);
    }

    // endregion

    // region " Data Setters "

    protected void setMole(Mole plcMole) {
        // A null argument is replaced by an empty Mole so later calls can dereference it.
        mole = plcMole == null ? new Mole()
                : plcMole;
    }

    protected void setThumbnail(ImageView view, int count) {
        // A count of 0 removes the badge instead of drawing a zero.
        if (count == 0) {
            view.setImageDrawable(null);
        } else {
            Drawable icon = createClinicIconDrawable(count, false);
            view.setImageDrawable(icon);
        }
    }

    protected void setDiagnosticsEnabled(boolean diagnosticsEnabled) {
        this.diagnosticsEnabled = diagnosticsEnabled;
    }

    // endregion

    // region " Derived Methods "

    protected void readIntentExtras() {
        // get intent
        Intent i = getIntent();
        // read intent ints and strings
        int moleSsid = i.getIntExtra(getString(R.string.mole_id), -1);
        String moleUuid = i.getStringExtra(getString(R.string.mole_uuid));
        mole = new Mole();
        mole.setSsid(moleSsid);
        mole.setUuid(moleUuid);

        // get latest mole data
        mole = MoleRepository.getInstance(this)
                .findExistingMole(mole);

        // default to the clinical image type
        final int defaultCaptureMode = SnapItem.ImageType.CLINICAL.ordinal();
        int intentCaptureMode = i.getIntExtra(getString(R.string.intent_image_type), -1);
        // A missing or negative image type falls back to clinical; for example, an absent extra
        // gives -1, which yields the CLINICAL ordinal.
        captureMode = intentCaptureMode >= 0 ? intentCaptureMode : defaultCaptureMode;
        // Registered here in onCreate because launchers must be registered before the activity
        // starts.
        imagePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onPickerResult);
    }

    public void onClickImageTypeChange(View view) {
        AppLogger.logInfo(this, "onClickImageTypeChange");
        // reselecting the current image type opens the smart snap viewer
        if (view.getId() == R.id.image_type_dermoscopic && captureMode == SnapItem.ImageType.MICROIMAGE.ordinal()
            || view.getId() == R.id.image_type_overview && captureMode == SnapItem.ImageType.CLINICAL.ordinal()) {
            launchSmartSnapViewer();
            return;
        }

        boolean isClinical = view.getId() == clinicalToggle.getId()
                || view.getId() == R.id.image_type_overview;

        boolean isCell = view.getId() == nonClinicalToggle.getId()
                || view.getId() == R.id.image_type_dermoscopic;

        // The dermoscopic check comes first, so a view matching both lists selects dermoscopic.
        if (isCell) {
            setCaptureMode(SnapItem.ImageType.MICROIMAGE.ordinal());
        } else if (isClinical) {
            setCaptureMode(SnapItem.ImageType.CLINICAL.ordinal());
        }
    }

    // endregion
}
