/*
 * Runs the camera screen that takes lesion images, or imports one from the photo library, prepares
 * each image and hands it on for upload before opening the submission screen. onCreate reads the
 * intent extras, then initCamera starts a CameraCaptureFragment; every capture trigger goes
 * through onCountdownFinished, and captured images come back through onImagesReady to
 * ImportImagesTask, which runs cropAndSave on each one in the background. onImagesCaptured then
 * either shows a ConfirmationFragment or goes straight to onAnnotationChanged, which crops,
 * restarts the camera for the next image, or starts ImageProcessTask. ImageProcessTask starts one
 * ImageProcessingTask per image, and onImagesSaved opens SubmissionImagesActivity. The steps share
 * state through capturedImages, screenMode, imageType, torchState, microImageCount and importDone.
 * readIntentExtras has to run before initCamera, because startCameraFragment reads the image
 * source, type and torch state.
 */
package com.wellelor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.drmolescope.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Camera activity that captures lesion images or imports them from the library.
 */
public class CameraXActivity extends BaseCameraActivity {

    /**
     * True while no ImportImagesTask is running: its onPreExecute sets it false and its
     * onPostExecute sets it true again. ImageProcessTask polls it through isImportDone.
     */
    private boolean importDone = true;
    /**
     * Torch state last requested for the camera fragment. setCaptureMode forces it OFF for micro
     * images, as do an import and updateMenuItems while macro mode is on. toggleTorch changes it
     * only when the fragment accepts the new mode.
     */
    protected TorchState torchState;
    /**
     * CAMERA after startCameraFragment, CONFIRMATION after onImagesCaptured, and CROP while the
     * cropper is shown. It decides what the back button does and which menu items are shown.
     */
    private CaptureMode screenMode;
    /**
     * Ordinal of SnapItem.ImageType for the current shot. It is read from the intent with CLINICAL
     * as the default, then replaced on each setCaptureMode call.
     */
    protected int imageType;
    protected ImageSource imageSource;
    private CameraFacing cameraFacing;
    /**
     * Images of the current capture. ImportImagesTask.onPostExecute replaces the list with a new
     * copy, and onRetakeRequested trims it.
     */
    private ArrayList<ImageExport> capturedImages;
    protected int imageIndex;
    /**
     * Counts micro images taken for a WELLELOR_IMAGE capture, so 0 means the next shot is the
     * micro image. In this class only onAnnotationChanged changes it.
     */
    protected int microImageCount = 0;
    protected Mole mole;
    private String conditionValue;
    Intent resultIntent = new Intent();

    /**
     * Non-null from the moment the confirmation fragment is created until a camera fragment commit
     * replaces it. onImagesCaptured uses it so that it builds only one confirmation fragment.
     */
    private ConfirmationFragment confirmationFragment;
    private boolean showInstructions;
    private String conditionKey;
    /**
     * ON on DermTech and OFF otherwise. Clinical shots and DermTech restarts go back to this
     * value.
     */
    private TorchState defaultTorchState;
    /**
     * Copy of the last value passed to setControlsEnabled. Every menu item takes its enabled state
     * from it.
     */
    private boolean captureEnabled;
    /**
     * Read only by onCountdownFinished for DERMTECH_CARD_IMAGES captures, in place of imageType.
     * This class never assigns it, so a card capture needs it set before the first capture, or the
     * ordinal() call there fails.
     */
    protected SnapItem.ImageType cardImageType;

    /**
     * Called from onCreateOptionsMenu with enabled true in CAMERA mode and false otherwise. For
     * example, on WelleLor with the rear camera, macro mode off and a micro image, the flash and
     * flip items are disabled and tinted grey.
     */
    private void updateMenuItems(Menu menu, boolean enabled) {
        MenuItem flashItem = menu.findItem(R.id.action_flash);
        MenuItem countdownItem = menu.findItem(R.id.action_delay_snap);
        MenuItem flipItem = menu.findItem(R.id.action_flip_camera);
        MenuItem libraryItem = menu.findItem(R.id.action_library);

        // setMenuItemVisible enables each item from captureEnabled alone. The setMenuItemEnabled
        // calls below then narrow that for flash, and on WelleLor also for flip.
        setMenuItemVisible(libraryItem, enabled);
        setMenuItemVisible(flashItem, enabled);
        setMenuItemVisible(countdownItem, enabled);
        setMenuItemVisible(flipItem, enabled);

        if (!enabled)
            return;

        // With macro mode on, the stored torch state is also set to OFF while the menu is rebuilt.
        boolean macroEnabled = isMacroModeOn();
        if (macroEnabled)
            torchState = TorchState.OFF;

        // Flash is usable only with the rear camera and only outside macro mode.
        boolean torchEnabled = cameraFacing == CameraFacing.REAR && !macroEnabled;

        // On WelleLor, the countdown is never shown, and flip and flash are only usable for
        // clinical images.
        if (WelleLorApplication.isWellelor()) {
            countdownItem.setVisible(false);
            boolean isClinicalImage = imageType == SnapItem.ImageType.CLINICAL.ordinal();
            setMenuItemEnabled(flipItem, isClinicalImage);
            setMenuItemEnabled(flashItem, isClinicalImage && torchEnabled);
        } else {
            // Outside WelleLor, flip and countdown keep the enabled state given by
            // setMenuItemVisible, which is captureEnabled.
            setMenuItemEnabled(flashItem, torchEnabled);
        }
    }

    /**
     * Starts a capture the same way as the capture button. initMacroModeButton wires it to the
     * draggable capture button.
     */
    private void onMacroModeClicked(View view) {
        onCountdownFinished();
    }

    /**
     * Visibility follows the argument, but the enabled state follows only captureEnabled.
     */
    private void setMenuItemVisible(MenuItem item, boolean enabled) {
        item.setVisible(enabled);
        item.setEnabled(captureEnabled);
    }

    /**
     * The JPEG quality comes from BitmapUtils.compressBitmap for this bitmap. cropAndSave and the
     * library import both pass it to Bitmap.compress.
     */
    private int computeJpegQuality(Bitmap croppedBitmap) {
        return BitmapUtils.compressBitmap(croppedBitmap);
    }

    /**
     * The item is enabled only when both captureEnabled and the argument are true, while the tint
     * follows only the argument. mutate() keeps the colour filter from reaching other users of the
     * same drawable resource.
     */
    private void setMenuItemEnabled(MenuItem item, boolean enabled) {
        item.setEnabled(captureEnabled && enabled);
        int color = getResources().getColor(enabled ? R.color.white : R.color.iconColorDisabled);
        item.getIcon().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    enum CameraFacing {
        REAR,
        FRONT,
    }

    /**
     * Values of screenMode. CONFIRMATION and CROP make the back button start a retake instead of
     * leaving.
     */
    enum CaptureMode {
        CAMERA,
        CONFIRMATION,
        CROP,
    }

    enum TorchState {
        ON,
        OFF,
    }

    /**
     * DERMTECH_SINGLE_IMAGE and DERMTECH_2_IMAGES keep the image type from the intent.
     * WELLELOR_IMAGE takes a micro image and then a clinical one. DERMTECH_CARD_IMAGES captures
     * with cardImageType and shows no message view.
     */
    enum ImageSource {
        DERMTECH_2_IMAGES,
        DERMTECH_SINGLE_IMAGE,
        DERMTECH_CARD_IMAGES,
        WELLELOR_IMAGE,
    }

    /**
     * The doctor role is checked first, so a doctor in the skin app still gets P2PCameraActivity.
     */
    public static Class<?> getCameraActivityClass() {
        UserProfile.UserRole role = LoginActivity.getUserRole();
        if (role == UserProfile.UserRole.DOCTOR) {
            return P2PCameraActivity.class;
        }
        if (WelleLorApplication.isSkinApp()) {
            return SkinAppCameraXActivity.class;
        }

        return CameraXActivity.class;
    }

    /**
     * Hides the capture controls and calls showCameraFragment with a null ratio, in place of the
     * "h,1:1" used while capturing, so the confirmation, crop or preview view gets the container's
     * alignment without the square ratio.
     */
    private void hideCaptureViews() {
        findViewById(R.id.capture_container).setVisibility(View.GONE);
        findViewById(R.id.message_view).setVisibility(View.GONE);
        findViewById(R.id.draggable_capture_button).setVisibility(View.GONE);
        macroModeButton.setVisibility(View.GONE);
        macroModeIndicator.setVisibility(View.GONE);
        showCameraFragment(null);
    }

    private void onCaptureClick(View view) {
        onCountdownFinished();
    }

    private void onInfoClick(View view) {
        showImagingTips();
    }

    /**
     * Undoes showImagingTips, which disabled the controls while the tips were on screen.
     */
    private void onGotItClick(View view) {
        // user clicked "Got it", hide the tip, show interface
        findViewById(R.id.imaging_tips_layout).setVisibility(View.GONE);
        setControlsEnabled(true);
    }

    /**
     * Runs once the confirmation fragment has replaced the preview. Afterwards the null checks on
     * cameraFragment skip torch, progress and capture calls.
     */
    private void clearPreviewFragment() {
        cameraFragment = null;
    }

    /**
     * Returning true consumes the long click, so no normal click follows it.
     */
    private boolean onCaptureLongClick(View view) {
        onCountdownFinished();
        return true;
    }

    /**
     * Runs once a new camera fragment has replaced the confirmation. This lets onImagesCaptured
     * build a fresh confirmation fragment next time.
     */
    private void clearConfirmFragment() {
        confirmationFragment = null;
    }

    /**
     * The ratio is a ConstraintLayout dimension ratio string. "h,1:1" gives the fragment container
     * a square shape, and null is used when capture views are hidden.
     */
    protected void showCameraFragment(String alignRatio) {
        ConstraintLayout constraintLayout = findViewById(R.id.constraint_layout);
        applyConstraintAlignment(constraintLayout, R.id.fragment_container, alignRatio);
    }

    protected void setContentLayout() {
        setContentView(R.layout.activity_camera_x);
    }

    /**
     * Looks up the mole by SSID, where a missing extra gives -1, and falls back to the UUID. The
     * mole can still be null; ImageProcessTask handles that with a retry dialog.
     */
    protected void readIntentExtras() {
        Intent intent = getIntent();
        MoleRepository moleRepository = MoleRepository.getInstance(this);

        int moleSSID = intent.getIntExtra(getString(R.string.mole_id), -1);
        String moleUuid = intent.getStringExtra(getString(R.string.mole_uuid));
        conditionKey = intent.getStringExtra(getString(R.string.selectedConditionKey));
        conditionValue = intent.getStringExtra(getString(R.string.selectedConditionValue));
        showInstructions = intent.getBooleanExtra(getString(R.string.show_instructions), false);
        mole = moleRepository.getMoleBySsid(moleSSID);
        if (mole == null) {
            mole = moleRepository.getMoleByColumn(getString(R.string.uuid), moleUuid);
        }

        imageType = intent.getIntExtra(getString(R.string.intent_image_type), SnapItem.ImageType.CLINICAL.ordinal());

        Serializable source = intent.getSerializableExtra(getString(R.string.type));
        // Only DERMTECH_SINGLE_IMAGE is taken from the extra. Any other or missing value picks
        // WELLELOR_IMAGE on a WelleLor device and DERMTECH_2_IMAGES otherwise, so
        // DERMTECH_CARD_IMAGES is never set here.
        if (source == ImageSource.DERMTECH_SINGLE_IMAGE) {
            imageSource = ImageSource.DERMTECH_SINGLE_IMAGE;
        } else {
            if (shouldUseDermoscope())
                imageSource = ImageSource.WELLELOR_IMAGE;
            else {
                imageSource = ImageSource.DERMTECH_2_IMAGES;
            }
        }

        // DermTech starts with the torch on; every other app starts with it off.
        defaultTorchState = WelleLorApplication.isDermTech() ? TorchState.ON : TorchState.OFF;
        torchState = defaultTorchState;
    }

    /**
     * Builds the specs metadata if it is missing and adds the blur score to it.
     */
    public void applyMetadata(ImageExport image, String userComment) {
        if (image.caption == null)
            image.caption = buildSpecsJson(image.name, image.zoom, userComment);

        // add blur score into specs
        image.caption = appendBlurScore(image.caption);
    }

    /**
     * If a blur classifier is loaded and the image is not blurry, confirmation is skipped: the
     * quality check is logged as "Continue" and onAnnotationChanged runs with no annotation.
     * Without a classifier, or for a blurry image, the confirmation fragment is shown instead.
     * screenMode becomes CONFIRMATION on both paths.
     */
    protected void onImagesCaptured(ArrayList<ImageExport> capturedImages) {
        screenMode = CaptureMode.CONFIRMATION;

        if (blurClassifier != null && !isBlurry) {
            SpotNavigator.trackImageQualityChecked(this, false, blurScore, imageType, "Continue");
            onAnnotationChanged(null);
        } else {
            // Create confirmation fragment only once
            if (confirmationFragment == null) {
                // The fragment gets the images together with the blur flag, the blur score and the
                // image type.
                confirmationFragment = ConfirmationFragment.newInstance(capturedImages, isBlurry, blurScore, imageType);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, confirmationFragment).runOnCommit(() -> clearPreviewFragment()).commit();
                hideCaptureViews();
                // Rebuilding the menu now hides the capture items, because screenMode is
                // CONFIRMATION.
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * The preference key is getLocalClassName(), so each activity class keeps its own first-use
     * flag, and a missing key counts as first use. When both conditions hold, the second
     * showImagingTips call does nothing, because the tips view is already visible.
     */
    protected void showHelpIfNeeded() {
        // Did the user use this feature for the first time. If so, we need to show a help
        // screen, and mark its usage as done.
        SharedPreferences settings = getSharedPreferences(
                getString(R.string.shared_preferences_help), Context.MODE_PRIVATE);
        if (settings.getBoolean(getLocalClassName(), true)) {
            showImagingTips();
            settings.edit().putBoolean(getLocalClassName(), false).apply();
        }

        if (showInstructions) {
            showImagingTips();
        }
    }

    /**
     * On WelleLor the earlier images of the capture are kept and only the newest are dropped. With
     * 3 images, index 2 and then index 1 are removed, leaving the first; with 2 images, only index
     * 1 goes. Removing the higher index first keeps imageCount - 2 a valid index. On other devices
     * the list is emptied.
     */
    @Override
    public void onRetakeRequested() {
        setControlsEnabled(true);

        int imageCount = capturedImages.size();
        if (isWellelorDevice() && imageCount > 2) {
            // remove the last two images
            capturedImages.remove(imageCount - 1);
            capturedImages.remove(imageCount - 2);
        } else if (isWellelorDevice() && imageCount > 0) {
            capturedImages.remove(imageCount - 1);
        } else {
            // otherwise start fresh
            capturedImages.clear();
        }

        // The camera restarts in the mode chosen by startCameraFragment. When a blur classifier is
        // loaded, the imaging tips are shown again.
        startCameraFragment();
        if (blurClassifier != null) {
            showImagingTips();
        }
        UxCamTracker.tagScreenName(this, "Capture BodypartMole Image", "recapture", "Submit Lesion");
    }

    protected void showOverviewInstructions() {
        buildMessageDialog(getString(R.string.overview_image_instructions), "");
    }

    /**
     * Handles the picked library image. It decodes the image at reduced size, crops it to a
     * centred square, filters it, adds metadata, writes it as JPEG with a thumbnail, appends it to
     * capturedImages and finishes through ImportImagesTask.onPostExecute. Any failure is logged
     * and shown as a toast.
     */
    @Override
    protected void launchCameraIntent(Intent resultIntent, int requestCode) {
        super.launchCameraIntent(resultIntent, imageType);
        // An imported image is taken without the torch, so the stored state is reset to OFF.
        torchState = TorchState.OFF;

        try {
            Uri selectedUri = resultIntent.getData();
            InputStream imageStream = getContentResolver().openInputStream(selectedUri);

            byte[] photoData = BitmapUtils.readStreamToBytes(this, imageStream);

            // Compute a sample size so we don't load too big an image.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this decode only fills outWidth and outHeight and
            // builds no pixels.
            BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);
            float targetWidth = getResources().getDimension(R.dimen.max_width_image) / 2;
            // The sample size comes from the smaller side of the image and half of the
            // max_width_image dimension.
            options.inSampleSize = calculateSampleSize(
                    Math.min(options.outWidth, options.outHeight), (int) targetWidth);
            options.inJustDecodeBounds = false;
            Bitmap croppedBitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);

            // crop the imported image to a centered square
            int width = croppedBitmap.getWidth();
            int height = croppedBitmap.getHeight();
            int cropDim = Math.min(width, height);
            // For example, a 4000x3000 bitmap gives cropDim 3000 and an offset of (500, 0), so it
            // keeps the middle 3000x3000.
            croppedBitmap = Bitmap.createBitmap(croppedBitmap, (width - cropDim) / 2, (height - cropDim) / 2, cropDim, cropDim);

            File photoFile = BitmapUtils.createImageFile(this, imageType, false);
            String fullPath = photoFile.getAbsolutePath().substring(1);  // Remove the '/'

            ImageExport image = new ImageExport(fullPath,
                    ImageExport.ImageType.ONE_X_IMAGE,
                    CameraFacing.REAR, 1.f);

            // apply filters if needed
            croppedBitmap = BitmapUtils.applyPacsFilter(this, molePacs, croppedBitmap, imageType);

            // Only column 0, DATE_TAKEN, is read. It becomes an ISO timestamp used as the user
            // comment, or null when the cursor has no row.
            Cursor mediaCursor = MediaStore.Images.Media.query(getContentResolver(), selectedUri, new String[]{MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION});
            String userComment = mediaCursor.moveToFirst() ? DateFormatter.formatIsoTimestamp(mediaCursor.getLong(0)) : null;
            mediaCursor.close();

            applyMetadata(image, userComment);

            int jpegQuality = computeJpegQuality(croppedBitmap);

            // Writes the JPEG to image.name. fullPath is then decoded again for the on-screen
            // preview.
            FileOutputStream fileOutputStream = new FileOutputStream(image.name);
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fileOutputStream);
            fileOutputStream.close();

            Bitmap bitmap = BitmapFactory.decodeFile(fullPath);

            ImageView imageView = findViewById(R.id.preview_image_view);
            // The preview is shown only when the layout has this view; hiding the capture views
            // comes first.
            if (imageView != null) {
                hideCaptureViews();
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            }

            // Create thumbnail image
            File thumbnailFile = BitmapUtils.createImageFile(this, image.imageType.ordinal(), true);
            if (thumbnailFile != null) {
                image.filePath = thumbnailFile.getAbsolutePath().substring(1);
                FileOutputStream thumbnailFileStream;
                thumbnailFileStream = new FileOutputStream(image.filePath);

                int thumbnailSize = getResources().getInteger(R.integer.sync_width_thumbnail);
                BitmapFactory.Options thumbnailOption = new BitmapFactory.Options();
                thumbnailOption.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(image.name, thumbnailOption);
                thumbnailOption.inJustDecodeBounds = false;
                // Integer division of the longer side by the thumbnail size. For example, 3000 px
                // with a size of 200 gives 15, and an image smaller than the size gives 0, which
                // BitmapFactory treats as 1. createScaledBitmap then forces an exact square.
                thumbnailOption.inSampleSize = (int) (Math.max(thumbnailOption.outWidth, thumbnailOption.outHeight) * 1.0F / thumbnailSize);

                Bitmap thumbnailBitmap = BitmapFactory.decodeFile(image.name, thumbnailOption);
                Bitmap scaledBitmap =
                        Bitmap.createScaledBitmap(
                                thumbnailBitmap, thumbnailSize, thumbnailSize, true);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, thumbnailFileStream);
                thumbnailFileStream.close();
            }

            if (capturedImages == null)
                capturedImages = new ArrayList<>();

            capturedImages.add(image);

            // Sets the blur result from the written file, so onImagesCaptured can read it.
            analyzeBlurFromFile(image.name);
            // Calling onPostExecute directly runs it on this thread and skips onPreExecute and
            // doInBackground. capturedImages therefore becomes a copy of itself and goes straight
            // to onImagesCaptured, with no second cropAndSave.
            new ImportImagesTask(capturedImages).onPostExecute(Boolean.TRUE);
        } catch (Exception ex) {
            String exMessage = ex.getMessage();
            AppLogger.logException(this, ex, CameraXActivity.class, "Error getting image from library: " + exMessage, "", AppLogger.ActionType.none, "", "");
            Toast.makeText(this, getString(R.string.error_library_image), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts only when the tips are hidden, so repeated calls do not disable the controls again.
     * Controls stay disabled until "Got it" is pressed.
     */
    @Override
    protected void showImagingTips() {
        View imagingTipsView = findViewById(R.id.imaging_tips_layout);
        if (imagingTipsView != null) {
            if (imagingTipsView.getVisibility() != View.VISIBLE) {
                imagingTipsView.setVisibility(View.VISIBLE);
                setControlsEnabled(false);
            }
        }
    }

    @Override
    protected void setCaptureMode(int mode) {
        // Only micro images get a MolePacs; clinical shots pass null to applyPacsFilter.
        molePacs = (mode == SnapItem.ImageType.MICROIMAGE.ordinal()) ? new MolePacs() : null;

        imageType = mode;
        captureMode = mode;
        TextView titleTextView = findViewById(R.id.dermoscopic_camera_title);
        titleTextView.setVisibility(View.VISIBLE);

        // Only MICROIMAGE and CLINICAL change the title and torch; any other mode keeps the
        // current torch state and title text.
        if (mode == SnapItem.ImageType.MICROIMAGE.ordinal()) {
            titleTextView.setText(getString(R.string.camera_dermoscopic_guide));
            torchState = TorchState.OFF;
        } else if (mode == SnapItem.ImageType.CLINICAL.ordinal()) {
            titleTextView.setText(getString(R.string.overview_image_title));
            torchState = defaultTorchState;
        }

        setControlsEnabled(true);
        invalidateOptionsMenu();
        showCameraFragment("h,1:1");
    }

    /**
     * Wires the capture, draggable capture, info and "Got it" buttons, shows the tips on first
     * use, and sets up dragging. On DermTech and the skin app the draggable button is then hidden.
     */
    @Override
    protected void initMacroModeButton() {
        super.initMacroModeButton();

        findViewById(R.id.button_capture).setOnClickListener(this::onCaptureClick);
        findViewById(R.id.draggable_capture_button).setOnClickListener(this::onMacroModeClicked);
        findViewById(R.id.message_info_button).setOnClickListener(this::onInfoClick);
        findViewById(R.id.got_it_imaging_tips).setOnClickListener(this::onGotItClick);

        showHelpIfNeeded();
        setupDraggableCaptureButton(findViewById(R.id.fragment_container), findViewById(R.id.draggable_capture_button));

        if (WelleLorApplication.isDermTechOrSkinApp() && findViewById(R.id.draggable_capture_button) != null)
            findViewById(R.id.draggable_capture_button).setVisibility(View.GONE);
    }

    /**
     * DermTech keeps its image type and uses a square preview with the default torch.
     * WELLELOR_IMAGE picks micro while microImageCount is 0 and clinical afterwards, and the two
     * DermTech image sources reuse imageType. A card source outside DermTech changes no mode. The
     * camera always restarts on the rear lens, with a new fragment built from the current source,
     * torch, type and facing.
     */
    @Override
    protected void startCameraFragment() {
        if (WelleLorApplication.isDermTech()) {
            // Dermtech always use 1:1
            showCameraFragment("h,1:1");
            torchState = defaultTorchState;
        } else if (imageSource == ImageSource.WELLELOR_IMAGE && microImageCount == 0) {
            setCaptureMode(SnapItem.ImageType.MICROIMAGE.ordinal());
        } else if (imageSource == ImageSource.WELLELOR_IMAGE) {
            setCaptureMode(SnapItem.ImageType.CLINICAL.ordinal());
        } else if (imageSource == ImageSource.DERMTECH_SINGLE_IMAGE || imageSource == ImageSource.DERMTECH_2_IMAGES) {
            setCaptureMode(imageType);
        }

        screenMode = CaptureMode.CAMERA;
        cameraFacing = CameraFacing.REAR;

        findViewById(R.id.capture_container).setVisibility(View.VISIBLE);

        // On Dermtech, except for card images, capture is done with a long click on the message
        boolean isMessageCapture = WelleLorApplication.isDermTech() && ImageSource.DERMTECH_CARD_IMAGES != imageSource;
        findViewById(R.id.button_capture).setVisibility(isMessageCapture ? View.GONE : View.VISIBLE);
        if (isMessageCapture) {
            View messageCaptureView = findViewById(R.id.message_capture);
            messageCaptureView.setVisibility(View.VISIBLE);
            messageCaptureView.setOnLongClickListener(this::onCaptureLongClick);
        }

        // No message view for card images
        if (ImageSource.DERMTECH_CARD_IMAGES != imageSource) {
            findViewById(R.id.message_view).setVisibility(View.VISIBLE);
        }

        // Reapplies the stored flag to the base controls. Every branch except DermTech and card
        // captures has just set it to true through setCaptureMode.
        setControlsEnabled(captureEnabled);
        invalidateOptionsMenu();

        // The camera permission request is made only outside DermTech.
        if (!WelleLorApplication.isDermTech() && CameraPermissionFragment.isPermissionNeeded(this))
            requestCameraPermission();

        cameraFragment = CameraCaptureFragment.newInstanceWithLens(imageSource, torchState, imageType, cameraFacing);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.fragment_container, cameraFragment)
                .runOnCommit(() -> clearConfirmFragment()).commit();

        libraryUsed = false;
        // Passes microImageCount as the index, so the first image of a capture is 0.
        onImageSelected(microImageCount);
    }

    /**
     * Called when the camera is started for image imageIndex of the capture: 0 is the first image,
     * which WELLELOR_IMAGE takes as the micro image.
     */
    protected void onImageSelected(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    /**
     * The menu is rebuilt before the torch is turned off. The fragment's torch goes off whenever
     * macro mode changes in either direction, while the stored torchState is left to
     * updateMenuItems.
     */
    @Override
    public void onMacroModeChanged(CameraCaptureFragment.MacroMode macroMode, boolean macroModeOn) {
        super.onMacroModeChanged(macroMode, macroModeOn);

        invalidateOptionsMenu();
        if (cameraFragment == null)
            return;

        cameraFragment.setTorchMode(TorchState.OFF);
    }

    @Override
    protected void checkConsent() {
        // With tracking disabled, the base consent check is skipped as well as the screen tag.
        if (UxCamTracker.isTrackingDisabled(this)) {
            return;
        }
        super.checkConsent();
        UxCamTracker.tagScreen(this, "Capture BodypartMole Image", "Submit Lesion");
    }

    @Override
    protected void saveMole() {
        MoleRepository moleRepository = MoleRepository.getInstance(this);
        // Replaces the field with the mole returned by the repository for this one.
        mole = moleRepository.findExistingMole(mole);
    }

    public void cancel(View view) {
        onBackPressed();
    }

    /**
     * An empty list only reports the view event. The images are copied, and ImportImagesTask runs
     * on the thread pool so that cropAndSave stays off the main thread.
     */
    @Override
    public void onImagesReady(List<ImageExport> images) {
        if (imageSource != ImageSource.DERMTECH_CARD_IMAGES)
            MarketingEvents.reportImageCaptureView(this);
        if (images.size() > 0)
            new ImportImagesTask(new ArrayList<>(images)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void startCaptureCountdown() {
        super.startCaptureCountdown();
        UxCamTracker.logEvent(this, "start_timer");
    }

    @Override
    public void onCountdownFinished() {
        super.onCountdownFinished();
        // Card captures use cardImageType; every other capture uses the current imageType. Without
        // a camera fragment nothing is captured.
        int activeImageType = imageSource == ImageSource.DERMTECH_CARD_IMAGES ? cardImageType.ordinal() : imageType;
        if (cameraFragment != null)
            cameraFragment.startCapture(this, activeImageType);
    }

    @Override
    public void onBackPressed() {
        // In confirmation or crop mode, back starts a retake instead of leaving the screen.
        if (screenMode == CaptureMode.CONFIRMATION || screenMode == CaptureMode.CROP)
            onRetakeRequested();
        else
            super.onBackPressed();
    }

    /**
     * The layout has to exist before the toolbar and the view lookups. captureEnabled is set true
     * before initCamera, so the controls come up enabled, and the button wiring runs last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setupFullscreenToolbar();
        readIntentExtras();

        captureEnabled = true;
        cameraFacing = CameraFacing.REAR;

        initCamera();
        capturedImages = new ArrayList<>();

        initMacroModeButton();
    }

    /**
     * The up button shows only in CAMERA mode. There, WelleLor gets the camera flash icons and
     * other apps get the torch icons, chosen from torchState. Confirmation and crop show a title
     * and hide every capture item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camerax, menu);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleTextView = toolbar.findViewById(R.id.toolbar_title);
        titleTextView.setVisibility(View.GONE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(screenMode == CaptureMode.CAMERA);
        }

        if (screenMode == CaptureMode.CAMERA) {
            toolbar.setTitle(null);

            boolean isWellelorOptics = WelleLorApplication.isWellelor();

            @DrawableRes int iconResId = isWellelorOptics ?
                    (torchState == TorchState.ON ? R.drawable.ic_camera_flash_on : R.drawable.ic_camera_flash_off) :
                    (torchState == TorchState.ON ? R.drawable.ic_icon_torch_on : R.drawable.ic_icon_torch_off);
            Drawable drawable = AppCompatResources.getDrawable(this, iconResId);

            if (drawable != null)
                menu.findItem(R.id.action_flash).setIcon(drawable);

            updateMenuItems(menu, true);
        } else if (screenMode == CaptureMode.CONFIRMATION || screenMode == CaptureMode.CROP) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(screenMode == CaptureMode.CONFIRMATION ? R.string.confirmation : R.string.help_crop);
            updateMenuItems(menu, false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every item ID not matched here, including home, goes to onBackPressed, and every selection
     * returns true. Flipping to the front lens turns the torch off; flipping back to the rear
     * restores torchState.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_library) {
            checkStoragePermissionAndPick();
        } else if (itemId == R.id.action_flash) {
            toggleTorch(null);
        } else if (itemId == R.id.action_delay_snap) {
            startCaptureCountdown();
        } else if (itemId == R.id.action_flip_camera) {
            if (cameraFragment != null) {
                cameraFacing = cameraFragment.switchLens(this);
                cameraFragment.setTorchMode(cameraFacing == CameraFacing.FRONT ? TorchState.OFF : torchState);
                invalidateOptionsMenu();
            }
        } else  {
            onBackPressed();
        }
        return true;
    }

    /**
     * Reapplies the stored torch state to the fragment on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (cameraFragment != null)
            cameraFragment.setTorchMode(torchState);
    }

    public boolean isImportDone() {
        return importDone;
    }

    /**
     * Only DermTech and the skin app add DigitalZoomRatio. If the JSON cannot be parsed or
     * updated, a warning is logged and the specs from super come back unchanged.
     */
    @Override
    public String buildSpecsJson(String path, float zoom, String userComment) {
        String specs = super.buildSpecsJson(path, zoom, userComment);

        if (!WelleLorApplication.isDermTechOrSkinApp())
            return specs;

        try {
            JSONObject specsJson = new JSONObject(specs);
            specsJson.put("DigitalZoomRatio", zoom);
            specs = specsJson.toString();
        } catch (Exception e) {
            AppLogger.logWarning(this, e, this.getClass(), "Exception " + e.getMessage(), -1, "", AppLogger.ActionType.create, SyncedRecord.EntityType.IMAGE);
        }

        return specs;
    }

    public boolean isCaptureEnabled() {
        return captureEnabled;
    }

    protected boolean isWellelorDevice() {
        return WelleLorApplication.isWellelor();
    }

    /**
     * True when the capture starts with a dermoscopic (micro) image, which picks WELLELOR_IMAGE as
     * the source.
     */
    protected boolean shouldUseDermoscope() {
        return isWellelorDevice();
    }

    /**
     * True when the images to confirm start with the micro image of a WELLELOR_IMAGE capture, so
     * the confirmation shows the images taken after it.
     */
    public boolean shouldSkipFinalClipping() {
        return imageSource == ImageSource.WELLELOR_IMAGE && microImageCount > 0;
    }

    /**
     * Card captures set their source, torch state and card type here, before the camera starts.
     * Other captures keep the values read from the intent.
     */
    protected void initCardCapture() {
        AppLogger.logInfo(this, "initCardCapture");
    }

    /**
     * Sets up the capture, loads the blur classifier and starts the camera preview.
     */
    protected void initCamera() {
        // The card hook runs first, so startCameraFragment already sees any card source, torch
        // state and card type it sets.
        initCardCapture();
        loadBlurClassifier();
        startCameraFragment();
    }

    @Override
    protected void setControlsEnabled(boolean enable) {
        // The flag is mirrored so the next menu rebuild enables or disables items to match.
        super.setControlsEnabled(enable);
        captureEnabled = enable;
    }

    /**
     * Needs a camera fragment. The stored state flips only when setTorchMode reports success; the
     * menu is rebuilt either way to refresh the icon.
     */
    public void toggleTorch(View view) {
        TorchState mode = torchState == TorchState.ON ? TorchState.OFF : TorchState.ON;
        if (cameraFragment.setTorchMode(mode))
            torchState = mode;

        invalidateOptionsMenu();
    }

    /**
     * With the push_camera extra the activity just closes. Otherwise it opens
     * SubmissionImagesActivity with the condition, the mole IDs and the last-modified value. The
     * from-camera flag is true only for DERMTECH_2_IMAGES, and the existing-spot flag is passed
     * only when it was set. mole must be non-null here.
     */
    @Override
    protected void onImagesSaved() {
        imageIndex -= 1;

        if (getIntent().getBooleanExtra(getString(R.string.push_camera), false)) {
            finish();
            return;
        }

        String lastModified = getIntent().getStringExtra(getString(R.string.last_modified));

        Intent submissionIntent = new Intent(CameraXActivity.this, SubmissionImagesActivity.class);
        submissionIntent.putExtra(getString(R.string.selectedConditionKey), conditionKey);
        submissionIntent.putExtra(getString(R.string.selectedConditionValue), conditionValue);
        submissionIntent.putExtra(getString(R.string.mole_id), mole.getSsid());
        submissionIntent.putExtra(getString(R.string.mole_uuid), mole.getUuid());
        submissionIntent.putExtra(getString(R.string.last_modified), lastModified);
        submissionIntent.putExtra(getString(R.string.intent_from_camera), (imageSource == ImageSource.DERMTECH_2_IMAGES));
        if (getIntent().getBooleanExtra(getString(R.string.intent_is_existing_spot), false)) {
            submissionIntent.putExtra(getString(R.string.intent_is_existing_spot), true);
        }
        ActivityNavigator.addTimeSlotExtra(this, submissionIntent);

        submissionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(submissionIntent);
        finish();
    }

    /**
     * A micro image that is not square goes to the cropper first. For WELLELOR_IMAGE the
     * pre-increment makes the first accepted image, with the count going from 0 to 1, restart the
     * camera for the clinical shot, while a later one, with the count going from 1 to 2, falls
     * through to processing. The count is increased only when the source is WELLELOR_IMAGE and no
     * crop was needed.
     */
    @Override
    public void onAnnotationChanged(Bitmap annotation) {
        String imagePath = capturedImages.get(0).name;

        boolean isMicroImage = imageType == SnapItem.ImageType.MICROIMAGE.ordinal();
        if (isMicroImage && !BitmapUtils.isSquareImage(imagePath)) {
            // A micro image that is not square has to be cropped first
            screenMode = CaptureMode.CROP;
            // Show cropper
            showFragment(CameraImageCropFragment.newInstance(imagePath, SnapItem.ImageType.MICROIMAGE.ordinal()), R.id.fragment_container);
            hideCaptureViews();
            invalidateOptionsMenu();
        } else if (imageSource == ImageSource.WELLELOR_IMAGE && ++microImageCount == 1) {
            // The micro image was just taken, continue with the clinical image
            startCameraFragment();

            // Show overview instructions (for clinical photo)
            showOverviewInstructions();
        } else {
            new ImageProcessTask(CameraXActivity.this, annotation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Runs on the ImportImagesTask thread when that task is executed. It measures blur on the raw
     * file, crops only clinical images to a square, filters the image, adds metadata with no user
     * comment, overwrites the same file, then writes a thumbnail. A failure is logged and the
     * image stays in the list.
     */
    protected void cropAndSave(ImageExport capturedImage) {
        try {
            analyzeBlurFromFile(capturedImage.name);

            Bitmap bitmap = BitmapFactory.decodeFile(capturedImage.name);

            AppLogger.logInfo(this, "Image type: " + imageType);
            if (imageType == SnapItem.ImageType.CLINICAL.ordinal()) {
                bitmap = BitmapUtils.cropToSquare(bitmap);
            }

            bitmap = BitmapUtils.applyPacsFilter(this, molePacs, bitmap, imageType);

            String userComment =  null; // nothing to set as user comment
            applyMetadata(capturedImage, userComment);
            int jpegQuality = computeJpegQuality(bitmap);
            FileOutputStream fileOutputStream;
            fileOutputStream = new FileOutputStream(capturedImage.name);
            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fileOutputStream);
            fileOutputStream.close();

            // Create the thumbnail
            File imageFile = BitmapUtils.createImageFile(this, imageType, true);
            if (imageFile != null) {
                capturedImage.filePath = imageFile.getAbsolutePath().substring(1);  // Remove the '/'
                FileOutputStream thumbnailFileStream;
                thumbnailFileStream = new FileOutputStream(capturedImage.filePath);
                try {
                    int thumbnailSize = getResources().getInteger(R.integer.sync_width_thumbnail);
                    BitmapFactory.Options thumbnailOption = new BitmapFactory.Options();
                    thumbnailOption.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(capturedImage.name, thumbnailOption);
                    thumbnailOption.inJustDecodeBounds = false;
                    thumbnailOption.inSampleSize = (int) (Math.max(thumbnailOption.outWidth, thumbnailOption.outHeight) * 1.0F / thumbnailSize);

                    Bitmap thumbnailBitmap = BitmapFactory.decodeFile(capturedImage.name, thumbnailOption);
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(thumbnailBitmap, thumbnailSize, thumbnailSize, true);
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, thumbnailFileStream);
                } finally {
                    thumbnailFileStream.close();
                }
            }
        } catch (OutOfMemoryError error) {
            AppLogger.logError(CameraXActivity.this, error, this.getClass(), "caught OutOfMemoryError at cropImage. Error is: " +
                    error.getLocalizedMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, "", "", "failure", AppLogger.Severity.warning);
            //clean up
            System.gc();
        } catch (Exception ex) {
            AppLogger.logException(this, ex, CameraXActivity.class, "Error processing captured image: " + ex.getMessage(), "", AppLogger.ActionType.none, "", "");
        }
    }

    @Override
    protected int getCaptureRequestCode() {
        // The request code is the integer ID of a string resource.
        return R.string.camera_view_name_teleconsult;
    }

    /**
     * Crops and saves a batch of images off the main thread, then hands the resulting list to
     * onImagesCaptured on the main thread.
     */
    class ImportImagesTask extends AsyncTask<Void, Void, Boolean> {
        private ArrayList<ImageExport> images;

        ImportImagesTask(ArrayList<ImageExport> images) {
            this.images = images;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            for (ImageExport image : images)  {
                cropAndSave(image);
            }

            // For WelleLor, earlier captures come first and new ones after. ImageProcessTask
            // relies on this order, treating the first entry as the micro image and the rest as
            // clinical.
            if (imageSource == ImageSource.WELLELOR_IMAGE && capturedImages != null) {
                ArrayList<ImageExport> allImages = new ArrayList<>();
                allImages.addAll(capturedImages);
                allImages.addAll(images);
                images = allImages;
            }

            return true;
        }

        @Override
        protected void onPreExecute() {
            // Cleared on the main thread before the background work starts, so an ImageProcessTask
            // started meanwhile waits.
            importDone = false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            importDone = true;

            // capturedImages becomes a new list, never the task's own one.
            capturedImages = new ArrayList<>(images);

            // Stop progress message
            if (cameraFragment != null)
                cameraFragment.setProgressVisible(false);

            onImagesCaptured(capturedImages);
        }
    }

    /**
     * Waits on a pool thread for any running import, then on the main thread starts one
     * ImageProcessingTask for each image in capturedImages, passing the annotation bitmap with it.
     */
    class ImageProcessTask extends AsyncTask<Void, Void, Boolean> {
        private CameraXActivity activity;
        private Bitmap bitmap;

        ImageProcessTask(CameraXActivity activity, Bitmap bitmap) {
            this.activity = activity;
            this.bitmap = bitmap;
        }

        private void onRetry(DialogInterface dialog, int which) {
            onRetakeRequested();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Wait until the import task has finished
            while (!activity.isImportDone()) {
            }

            return true;
        }

        @Override
        protected void onPreExecute() {
            // Indicate progress
            HttpRequest.setProgressVisible(findViewById(R.id.progressBar), true);

            // show the processing message unless the confirmation fragment is shown
            if (confirmationFragment == null && cameraFragment != null)
                cameraFragment.showProgressMessage(true, getString(R.string.processing));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Counts from 1 to the list size during the loop. onImagesSaved later takes one off.
            imageIndex = 0;

            for (ImageExport image : capturedImages) {
                if (capturedImages.size() > 1)
                    ImageProcessingTask.sleepOneSecond();
                String imagePath = image.name;
                String thumbnailPath = image.filePath;
                String specs = image.caption;
                imageIndex++;
                // Only the last image is marked done. With two images, the first goes with the
                // annotation bitmap and done false, and the second with a null bitmap and done
                // true.
                boolean done = (imageIndex == capturedImages.size());
                // The first image in the list is taken as the micro image. This only affects the
                // type when the device and source are WelleLor.
                boolean isMicroImage = imageIndex == 1;

                // A single image keeps the annotation bitmap even though it is also the last one.
                Bitmap activeImage = (capturedImages.size() > 1 && done) ? null : this.bitmap;
                int processImageType = imageType;

                // Only a WelleLor device with a WELLELOR_IMAGE capture overrides the type: the
                // first image is micro and the rest are clinical. Otherwise every image uses
                // imageType.
                if (isWellelorDevice() && imageSource == ImageSource.WELLELOR_IMAGE) {
                    // If the first of two images was just taken, then that will be a micro image.
                    if (isMicroImage) {
                        processImageType = SnapItem.ImageType.MICROIMAGE.ordinal();
                    } else {
                        processImageType = SnapItem.ImageType.CLINICAL.ordinal();
                    }
                }
                // The loop does not change mole, so either every image is dispatched or, on the
                // first pass, none is and a retry dialog is shown.
                if (mole == null) {
                    CameraXActivity.this.buildClickDialog(getString(R.string.error_try_again), getString(R.string.error),
                            (dialog, which) -> onRetry(dialog, which));
                    return;
                } else {
                    HttpRequest.executeTaskOn(activity, new ImageProcessingTask(activity, processImageType, imagePath,
                            thumbnailPath, specs, mole.getSsid(), mole.getUuid(), activeImage, done), AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }
}
