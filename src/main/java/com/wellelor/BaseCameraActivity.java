/*
 * Shared base for camera screens. It lets the user drag a capture button and a second button
 * (button_dx) across the camera preview, and it stores their positions per user and per activity
 * in SharedPreferences. It also keeps the macro-mode controls in step with the camera fragment,
 * picks images from the gallery behind a storage permission check, and scores a centre crop of a
 * saved image with a blur classifier. It then builds a JSON specs string from EXIF tags plus that
 * blur score. onCreate must register the gallery launcher before launchImagePicker runs, and
 * loadBlurClassifier must succeed before analyzeBlurFromFile does anything; the isBlurry and
 * blurScore fields carry the analysis result into buildSpecsJson.
 */
package com.wellelor;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.ImageProxy;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.drmolescope.R;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the camera fragment's capture and interaction listener and the confirmation listener.
 * The cameraFragment field, the clinical and non-clinical toggles and their icons are never
 * assigned in this class; they are only read here.
 */
public class BaseCameraActivity extends BaseActivity implements CameraCaptureFragment.CaptureResultListener, ConfirmationFragment.ConfirmationListener, CameraCaptureFragment.CameraInteractionListener {

    protected CameraCaptureFragment cameraFragment;
    protected ImageView macroModeButton;
    protected TextView macroModeIndicator;
    protected MolePacs molePacs;

    /**
     * Holds an ordinal of SnapItem.ImageType. It is compared with the CLINICAL and BODY_PART_IMAGE
     * ordinals and passed on when a gallery image is returned.
     */
    protected int captureMode;

    /**
     * Set to true by launchCameraIntent and written into the specs JSON as the string "true" or
     * "false". Nothing in this class resets it.
     */
    protected boolean libraryUsed;
    /**
     * isBlurry and blurScore are filled by applyBlurResult and reset by loadBlurClassifier. A
     * blurScore of exactly 0 makes appendBlurScore leave the JSON untouched.
     */
    protected boolean isBlurry;
    protected float blurScore;
    /**
     * Registered in onCreate; launchImagePicker depends on it having been set there.
     */
    private ActivityResultLauncher<Intent> mLibLauncher;

    protected BlurClassifier blurClassifier;
    protected ToggleButton nonClinicalToggle;
    protected ToggleButton clinicalToggle;
    protected ImageView nonClinicalIcon;
    protected ImageView clinicalIcon;

    /**
     * Finger position recorded on ACTION_DOWN, used as the origin for the drag-start threshold on
     * ACTION_MOVE.
     */
    private float touchStartX;
    private float touchStartY;

    /**
     * Drag listener body. The dxButton parameter is the drop target, which bindDragListeners
     * passes as the camera preview; its position and size bound where the dragged button may land.
     * Every drag action it handles returns true so the remaining events of the drag keep arriving.
     * It returns false when either view is null or when the drag belongs to a different button.
     */
    private boolean handleDragEvent(View dxButton, View draggableCaptureButton, DragEvent dragEvent, boolean dragInY) {
        if (dxButton != null && draggableCaptureButton != null) {
            // See if we captured this draggable button
            View capturedButton = (View) dragEvent.getLocalState();
            if (capturedButton != null) {
                // We captured some other button, so ignore the event
                if (capturedButton.getId() != draggableCaptureButton.getId()) {
                    return false;
                }
            }

            // Views the dropped button must not land on. Null or hidden entries never count as
            // overlapping, because the overlap helpers check visibility first.
            List<View> avoidButtons = new ArrayList<>();
            // Only need to avoid these buttons if they are visible
            View dxBtn = findViewById(R.id.button_dx);
            View macroModeBtn = findViewById(R.id.button_macro_mode);
            if (macroModeBtn != null && macroModeBtn.getVisibility() == View.VISIBLE) {
                avoidButtons.add(macroModeBtn);
                // The indicator is added together with the macro button even when the indicator
                // itself is hidden; the overlap test then ignores it.
                avoidButtons.add(macroModeIndicator);
            }

            // Only button_dx, which moves horizontally, needs the preview's top added to its own Y
            // before being compared with the avoid views.
            float yOffset = 0;
            if (draggableCaptureButton.getId() == R.id.button_dx) {
                avoidButtons.add(findViewById(R.id.draggable_capture_button));
                // Vertical overlap checks are offset by the top of the camera preview
                View cameraPreview = findViewById(R.id.camera_preview);
                yOffset = cameraPreview == null ? 0 : cameraPreview.getY();
            } else if (dxBtn != null && dxBtn.getVisibility() == View.VISIBLE) {
                avoidButtons.add(dxBtn);
            }

            // Use the size of the draggable button
            float bWidth = draggableCaptureButton.getWidth();
            float halfWidth = bWidth / 2;

            // Buttons must not extend past the bounds of their parent container (the camera preview)
            float minX = dxButton.getX();
            float minY = dxButton.getY();
            // Example: a preview at x 0 with width 1080 and a 200 px button gives minX 0 and maxX
            // 880.
            float maxX = dxButton.getX() + dxButton.getWidth() - bWidth;
            float maxY = dxButton.getY() + dxButton.getHeight() - bWidth;

            float x = dragEvent.getX();
            // When dragInY is false, the button keeps its current Y and only X follows the drag.
            float y = dragInY ? dragEvent.getY() : draggableCaptureButton.getY();

            switch(dragEvent.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Accept the drag so that the following drag events are delivered
                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:
                case DragEvent.ACTION_DRAG_EXITED:
                    // Nothing - we allow buttons to be overlapped
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                    // We don't care where the drag is - we are handling position when dropped
                    return true;
                // A drop onto a visible avoid view leaves the button where it was. The event is
                // still consumed, so getResult is true in the following ACTION_DRAG_ENDED.
                case DragEvent.ACTION_DROP:
                    // Ignore drops on top of another visible button
                    boolean dropOnOtherButton = false;
                    for (View icon : avoidButtons) {
                        if (isViewOverlappingHorizontally(icon, x, halfWidth) &&
                            (dragInY ? isViewOverlappingVertically(icon, y, halfWidth) : isViewOverlappingVertically(icon, draggableCaptureButton.getY() + yOffset, bWidth))) {
                            dropOnOtherButton = true;
                            break;
                        }
                    }
                    if (dropOnOtherButton) {
                        return true;
                    }
                    // Clamp the drop position to the camera preview bounds
                    float dropX = clampToRange(minX, maxX, x, halfWidth);
                    float dropY = dragInY ? clampToRange(minY, maxY, y, halfWidth) : draggableCaptureButton.getY();
                    draggableCaptureButton.setX(dropX);
                    draggableCaptureButton.setY(dropY);
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    // True means ACTION_DROP already handled the drop. Otherwise the drag was
                    // released elsewhere, and the button is placed from the last coordinates.
                    if (dragEvent.getResult()) {
                        // User dropped
                        return true;
                    }
                    // Mirror the y position when the drag ended above the camera preview
                    float dragEndPointY = y < minY ? -y : y;
                    float finalX = clampToRange(minX, maxX, x, halfWidth);
                    float finalY = dragInY ? clampToRange(minY, maxY, dragEndPointY, halfWidth) : draggableCaptureButton.getY();
                    // Check we are not overlapping with other objects
                    boolean overlapOtherButton = false;
                    for (View icon : avoidButtons) {
                        if (isViewOverlappingHorizontally(icon, finalX, bWidth) &&
                                (dragInY ? isViewOverlappingVertically(icon, finalY - minY, bWidth) : isViewOverlappingVertically(icon, draggableCaptureButton.getY() + yOffset, bWidth))) {
                            overlapOtherButton = true;
                            break;
                        }
                    }
                    // If the fallback spot would cover another button, the drag is abandoned and
                    // the button stays put.
                    if (!overlapOtherButton) {
                        // put the capture button back into where it fits in the display
                        draggableCaptureButton.setX(finalX);
                        draggableCaptureButton.setY(finalY);
                    }
                    return true;
            }
        }
        return false;
    }

    /**
     * Interval test with half-extent dragDimen around the point, using strict comparisons so
     * touching edges do not count. Example: view x 100, width 50, point 90, dimen 20 gives 110 >
     * 100 and 70 < 150, so they overlap.
     */
    protected boolean isViewOverlappingHorizontally(View v, float x, float dragDimen) {
        return v != null && v.getVisibility() == View.VISIBLE && x + dragDimen > v.getX() && x - dragDimen < (v.getX() + v.getWidth());
    }

    /**
     * Same test on the Y axis against the view's top and height; null or non-visible views never
     * overlap.
     */
    protected boolean isViewOverlappingVertically(View v, float y, float dragDimen) {
        return v != null && v.getVisibility() == View.VISIBLE && y + dragDimen > v.getY() && y - dragDimen < (v.getY() + v.getHeight());
    }

    /**
     * Empty hook. It is called after the macro indicator changes, after the capture mode changes
     * and before a stored button position is applied, so a subclass can recompute dependent
     * layout.
     */
    protected void onDragLayoutUpdated() {
    }

    /**
     * Adapts the OnDragListener signature; the listening view v is ignored because the preview is
     * already captured.
     */
    private boolean onDragTargetEvent(View dxButton, View draggableCaptureButton, boolean dragInY, View v, DragEvent dragEvent) {
        return handleDragEvent(dxButton, draggableCaptureButton, dragEvent, dragInY);
    }

    /**
     * The listener callbacks from here to saveMole only log in this class.
     */
    @Override
    public void onAnnotationChanged(Bitmap annotatedImage) {
        AppLogger.logInfo(this,"imagesConfirmed");
    }

    @Override
    public void onImagesReady(List<ImageExport> results) {
        AppLogger.logInfo(this, "ImagesCaptured");
    }

    @Override
    public void onFrameAnalyzed(ImageProxy imageProxy, int rotationDegrees) {
        AppLogger.logInfo(this,"analyzeImage with ImageProxy");
    }

    @Override
    public void onRetakeRequested() {
        AppLogger.logInfo(this,"retakeImage");
    }

    protected void onImagesSaved() {
        AppLogger.logInfo(this,"imagesSaved");
    }

    protected void showImagingTips() {
        AppLogger.logInfo(this,"showImagingTips");
    }

    protected void checkConsent() {
        AppLogger.logInfo(this,"checkConsent");
    }

    protected void saveMole() {
        AppLogger.logInfo(this,"saveMole");
    }

    // Camera fragment listener
    @Override
    public void onMacroModeChanged(CameraCaptureFragment.MacroMode macroMode, boolean cameraHasUltraWide) {
        // Without the macro button there is nothing to update, and the indicator is skipped as
        // well.
        if (macroModeButton == null)
            return;

        // Macro controls appear only in CLINICAL mode on a camera without an ultra-wide lens.
        boolean showMacroControls = captureMode == SnapItem.ImageType.CLINICAL.ordinal() && !cameraHasUltraWide;
        boolean enabled = macroMode == CameraCaptureFragment.MacroMode.ON;

        macroModeButton.setVisibility(showMacroControls ? View.VISIBLE : View.GONE);

        // Macro button colors
        int bgColor = enabled ? R.color.yellow : R.color.transparent_white_background;
        int iconColor = enabled ? Color.BLACK : Color.WHITE;
        int iconResId = enabled ? R.drawable.ultra_wide_is_on_button : R.drawable.ultra_wide_is_off_button;

        macroModeButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(bgColor)));
        macroModeButton.setImageResource(iconResId);
        Drawable backgroundDrawable = macroModeButton.getDrawable();
        // mutate gives this button its own drawable state, so the SRC_IN tint does not affect
        // other users of the same drawable resource.
        backgroundDrawable.mutate().setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));

        // Show macro mode indicator
        if (macroModeIndicator != null && captureMode != SnapItem.ImageType.BODY_PART_IMAGE.ordinal()) {
            boolean showMacroOnIndicator = showMacroControls && enabled;
            macroModeIndicator.setVisibility(!showMacroOnIndicator ? View.GONE : View.VISIBLE);
            macroModeIndicator.setText(R.string.macro_mode_on);
            // Posted so the hook runs after the visibility change has been laid out.
            macroModeButton.post(this::onDragLayoutUpdated);
        }
    }

    protected void launchImagePicker() {
        // Controls stay disabled until onActivityResult runs with the picker result, or until the
        // picker cannot be started.
        setControlsEnabled(false);
        // Launch the ACTION_PICK intent
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            // Use the registered launcher to start the activity
            mLibLauncher.launch(galleryIntent);
        } catch (ActivityNotFoundException e) {
            setControlsEnabled(true);
            Toast.makeText(getApplicationContext(),
                    R.string.error_storage,
                    Toast.LENGTH_SHORT).show();
        }
    }

    protected String appendBlurScore(String jsonResult) {
        // Leaves the input unchanged when no blur score is present (0) or the JSON is blank. On a
        // parse or put failure, the original string is logged and returned.
        if (blurScore != 0 && !StringUtils.isBlank(jsonResult)) {
            try {
                JSONObject metadata = new JSONObject(jsonResult);
                metadata.put(getString(R.string.specs_key_blur_detected), isBlurry);
                metadata.put(getString(R.string.specs_key_blur_score), blurScore);
                // Reassigned only after both puts succeed, so a failure never returns a
                // half-updated string.
                jsonResult = metadata.toString();
                AppLogger.logInfo(this, "updateSpecsBlurScore " + jsonResult);
            } catch (Exception e) {
                AppLogger.logException(this, e, this.getClass(), e.getMessage(), "", AppLogger.ActionType.create, jsonResult, "");
            }
        }
        return jsonResult;
    }

    /**
     * From API 33 the media permission READ_MEDIA_IMAGES replaces READ_EXTERNAL_STORAGE. Request
     * code 2 is matched in onRequestPermissionsResult; a denial there does nothing.
     */
    protected void checkStoragePermissionAndPick() {
        UxCamTracker.logEvent(this, "add_image_file");
        // Runtime permissions are only needed from Android 6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permissionString = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
            if (ContextCompat.checkSelfPermission(this, permissionString) != PackageManager.PERMISSION_GRANTED) {
                // Request permission (request code 2: storage)
                ActivityCompat.requestPermissions(this, new String[]{permissionString},
                        2);
            } else {
                // Permission has already been granted
                launchImagePicker();
            }
        } else {
            // Permission is automatically granted below Android 6.0
            launchImagePicker();
        }
    }

    /**
     * Restores a stored X and Y and allows dragging on both axes.
     */
    protected void setupDraggableCaptureButton(View cameraPreview, View draggableCaptureButton) {
        restoreButtonPosition(cameraPreview, draggableCaptureButton, R.string.key_draggable_button_X, R.string.key_draggable_button_Y);
        bindDragListeners(cameraPreview, draggableCaptureButton, true);
    }

    /**
     * Passes 0 as the Y key, so only X is restored, and the button drags horizontally only.
     */
    protected void setupDxButton(View cameraPreview, View draggableCaptureButton) {
        restoreButtonPosition(cameraPreview, draggableCaptureButton, R.string.key_dx_button_X, 0);
        bindDragListeners(cameraPreview, draggableCaptureButton, false);
    }

    /**
     * Decodes only the bounds first, then decodes just the centre-crop region rather than the
     * whole image, scales it to 512x512 and classifies it. If anything throws before
     * applyBlurResult, isBlurry and blurScore keep their previous values.
     */
    public void analyzeBlurFromFile(String filePath) {
        if (blurClassifier == null) return;
        BitmapRegionDecoder regionDecoder = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            regionDecoder = BitmapRegionDecoder.newInstance(filePath, true);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            Rect crop = getCenterCropRect(imageWidth, imageHeight);
            AppLogger.logInfo(this, String.format("analyzeImage with center crop %s", crop));
            options.inJustDecodeBounds = false;
            // Mobilenet expects a 512x512 image
            Bitmap result = regionDecoder.decodeRegion(crop, options);
            // The crop is square, so scaling to 512x512 keeps its aspect ratio.
            Bitmap nonSquareBitmap = Bitmap.createScaledBitmap(result, 512, 512, true);
            BlurClassifier.Result blurResult = blurClassifier.classify(nonSquareBitmap);
            applyBlurResult(blurResult);
        } catch (Exception e) {
            AppLogger.logWarning(this, e, this.getClass(), "Error analyzing BlurClassifier: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        } finally {
            if (regionDecoder != null) {
                // The region decoder is released on every path, including failures.
                regionDecoder.recycle();
            }
        }
    }

    // Centered square crop whose side is 30% of the smaller image side
    private Rect getCenterCropRect(int imageWidth, int imageHeight) {
        // Example: 4000x3000 gives a side of min(1200, 900) = 900, left (4000-900)/2 = 1550, top
        // 1050, so the rect is (1550, 1050, 2450, 1950).
        final float percent = 0.3f;
        float width = Math.min(percent * imageWidth, percent * imageHeight);
        float left = (imageWidth - width) / 2;
        float top = (imageHeight - width) / 2;
        Rect crop = new Rect();
        new RectF(left, top, left + width, top + width).round(crop);
        return crop;
    }

    /**
     * Clears the old result first, so a null result, or a null label that throws before the score
     * is read, leaves isBlurry false and blurScore 0.
     */
    private void applyBlurResult(BlurClassifier.Result blurResult) {
        isBlurry = false;
        blurScore = 0;
        if (blurResult == null) {
            return;
        }
        try {
            AppLogger.logInfo(this, String.format("Blur classifier result for image: %s %s %s", blurResult.label, blurResult.score, blurResult.elapsedMs));
            isBlurry = blurResult.label.equals("blurry");
            blurScore = blurResult.score;
        } catch (Exception e) {
            AppLogger.logWarning(this, e, this.getClass(), "Error analyzing BlurClassifier: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    /**
     * Hides the capture button and disables the controls for the whole countdown. Only
     * onCountdownFinished runs at the end, and in this class it leaves the controls disabled.
     */
    protected void startCaptureCountdown() {
        TextView timer = (TextView)findViewById(R.id.timer);
        View button = findViewById(R.id.button_capture);
        if (button != null)
            button.setVisibility(View.GONE);
        setControlsEnabled(false);
        final int maxSeconds = 5;

        // 6 second countdown ticking every 100 ms
        CountDownTimer countDownTimer = new CountDownTimer(6000L, 100L) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Math.ceil widens the long to a double, so the division is floating point and is
                // zero only when no time remains.
                if(Math.ceil(millisUntilFinished) / 1000 != 0) {
                    int intMilliSeconds = (int)Math.ceil(millisUntilFinished);
                    // Integer seconds, capped at 5. The first tick near 6000 ms shows 5, 5900 ms
                    // shows 5, and 999 ms gives 0, which clears the text.
                    int remainingSeconds = intMilliSeconds / 1000;
                    if (remainingSeconds > maxSeconds)
                        remainingSeconds = maxSeconds;
                        
                    if (timer != null) {
                        timer.setText(remainingSeconds > 0 ? String.valueOf(remainingSeconds) : "");
                    }
                }
            }

            @Override
            public void onFinish() {
                onCountdownFinished();
            }

        };
        countDownTimer.start();
    }

    /**
     * The base version keeps controls disabled; resetCaptureUi is what enables them again.
     */
    public void onCountdownFinished() {
        setControlsEnabled(false);
    }

    /**
     * Read from the indicator's UI state rather than from the camera fragment, so it is false
     * whenever the indicator is missing or hidden.
     */
    public boolean isMacroModeOn() {
        return macroModeIndicator != null && macroModeIndicator.getVisibility() == View.VISIBLE &&
                        macroModeIndicator.getText().equals(getString(R.string.macro_mode_on));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Controls are re-enabled for every request code, including a cancelled pick.
        setControlsEnabled(true);
        // Request code 3: image picked from the library
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                launchCameraIntent(data, captureMode);
            }
        }
    }

    protected void launchCameraIntent(Intent data, int imageType) {
        // Marks the image as coming from the library, and buildSpecsJson records that flag.
        libraryUsed = true;
        SpotNavigator.trackImageAddedFromGallery(this, imageType, getCaptureRequestCode());
    }

    /**
     * Default request code handed to SpotNavigator; 0 unless a subclass overrides it.
     */
    protected int getCaptureRequestCode() {
        return 0;
    }

    /**
     * Dialog click handler used when camera permission is denied; any button closes the activity.
     */
    private void finishOnDialogClick(DialogInterface dialogInterface, int which) {
        finish();
    }

    /**
     * Preference keys are format strings filled with the user id and the activity's local class
     * name, so each user and screen keeps its own positions. A missing key reads as -1, and a Y
     * key of 0 means no Y is read (y = 0).
     */
    private void restoreButtonPosition(View cameraPreview, View draggableCaptureButton, int keyButtonX, int keyButtonY) {
        if (cameraPreview == null || draggableCaptureButton == null) return;
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        int userId = SessionState.getUserId(this);
        int capturedX = sharedPref.getInt(String.format(getString(keyButtonX), userId, getLocalClassName()), -1);
        int capturedY = keyButtonY > 0 ? sharedPref.getInt(String.format(getString(keyButtonY), userId, getLocalClassName()),-1) : 0;

        // Move the button to its stored location asynchronously
        new Handler().post(() -> positionDraggableButton(cameraPreview, capturedX, capturedY, keyButtonY, draggableCaptureButton));
    }

    /**
     * A half-width of 0 reduces the overlap helpers to a point-in-preview test. A stored -1
     * against a preview at x 0 fails (-1 > 0 is false), so the layout position is kept. With a Y
     * key both axes must fall inside the preview; without one only X is applied.
     */
    private void positionDraggableButton(View cameraPreview, int x, int y, int keyButtonY, View draggableCaptureButton) {
        onDragLayoutUpdated();
        final float halfWidth = 0;
        boolean inFrameX = isViewOverlappingHorizontally(cameraPreview, x, halfWidth);
        boolean inFrameY = isViewOverlappingVertically(cameraPreview, y, halfWidth);
        if (inFrameX && inFrameY && keyButtonY > 0) {
            draggableCaptureButton.setX(x);
            draggableCaptureButton.setY(y);
        } else if (inFrameX && keyButtonY <= 0) {
            draggableCaptureButton.setX(x);
        }
    }

    /**
     * Saves only a visible button and only when the user id is positive. Coordinates are truncated
     * to int, and yOffset is added to Y before storing.
     */
    protected void saveDraggableButtonLocation(View actionToSave, int keyX, int keyY, float yOffset) {
        // Store the x and y value of the draggable button
        int userId = SessionState.getUserId(this);
        if (actionToSave != null && actionToSave.getVisibility() == View.VISIBLE && userId > 0) {
            String xKey = String.format(getString(keyX), userId, getLocalClassName());
            String yKey = String.format(getString(keyY), userId, getLocalClassName());
            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            AppLogger.logInfo(this,String.format("saveDraggableButtonLocation %s %s %s %s", keyX, actionToSave.getX(), keyY, actionToSave.getY()));
            editor.putInt(xKey, (int) actionToSave.getX()).apply();
            // The two apply calls commit the X and Y values on the same editor one after the
            // other.
            editor.putInt(yKey, (int) (actionToSave.getY() + yOffset)).apply();
        }
    }

    /**
     * Copies the layout's current constraints, changes the dimension ratio of one child and writes
     * them back. side is passed as the ratio string, in ConstraintLayout's format such as "1:1" or
     * "H,3:4".
     */
    protected void applyConstraintAlignment(ConstraintLayout form, int targetConstraintId, String side) {
        if (form == null) return;
        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(form);

        constraints.setDimensionRatio(targetConstraintId, side);

        // Apply constraints
        constraints.applyTo(form);
    }

    protected void setupFullscreenToolbar() {
        // Hide the status bar to enable drawing on the full screen
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // An empty title keeps the support action bar from showing a label over the camera.
        setTitle("");
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    /**
     * A null answer, empty bytes or bytes that BitmapFactory cannot decode (it returns null) all
     * clear the view's background.
     */
    protected void loadImageIntoView(ImageView body_part_image, Answer image) {
        if (image == null) {
            setImageBackground(body_part_image, null);
            return;
        }
        Bitmap bitmap = null;
        byte[] imageBytes = image.getImageBytes();
        if (imageBytes != null && imageBytes.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }
        setImageBackground(body_part_image, bitmap);
    }

    /**
     * The bitmap is set as the view background rather than its image. Only the dermoscopic-type
     * view gets a circular crop first.
     */
    protected void setImageBackground(ImageView imageView, Bitmap bitmap) {
        if (bitmap != null) {
            if (imageView.getId() == R.id.image_type_dermoscopic) {
                bitmap = BitmapUtils.cropToCircle(bitmap);
            }
            Drawable d = new BitmapDrawable(getResources(), bitmap);
            imageView.setBackground(d);
        } else {
            imageView.setBackground(null);
        }
    }

    /**
     * The fragment is told first so the camera adapts. Then the toggles act as a two-way choice:
     * CLINICAL checks the clinical toggle, and any other mode checks the non-clinical one. The
     * selected icon gets the app colour and the other the disabled colour.
     */
    protected void setCaptureMode(int imageMode) {
        captureMode = imageMode;
        if (cameraFragment != null) {
            cameraFragment.onImageTypeChanged(captureMode);
            onDragLayoutUpdated();
        }

        if (nonClinicalToggle != null && clinicalToggle != null) {
            if (imageMode == SnapItem.ImageType.CLINICAL.ordinal()) {

                nonClinicalToggle.setChecked(false);
                clinicalToggle.setChecked(true);
                clinicalIcon.setColorFilter(getResources().getColor(R.color.app_color));
                nonClinicalIcon.setColorFilter(getResources().getColor(R.color.textColorDisabled));
            } else {
                clinicalToggle.setChecked(false);
                nonClinicalToggle.setChecked(true);
                nonClinicalIcon.setColorFilter(getResources().getColor(R.color.app_color));
                clinicalIcon.setColorFilter(getResources().getColor(R.color.textColorDisabled));
            }
        }
    }

    /**
     * Uses findViewById, so it must run after the content view is set. The indicator is looked up
     * even when the button is missing.
     */
    protected void initMacroModeButton() {
        macroModeButton = findViewById(R.id.button_macro_mode);
        macroModeIndicator = findViewById(R.id.tbp_ghost_on_indicator);

        if (macroModeButton == null)
            return;

        // A click only asks the fragment to toggle; the button's look changes when
        // onMacroModeChanged is called.
        macroModeButton.setOnClickListener(this::onMacroModeClicked);
    }

    private void onMacroModeClicked(View view) {
        notifyCameraFragment();
    }

    private void notifyCameraFragment() {
        if (cameraFragment == null)
            return;
        cameraFragment.toggleMacroMode();
    }

    // Enable or disable all capture controls
    protected void setControlsEnabled(boolean isEnabled) {
        // Views are looked up on each call, and any missing one is skipped, so one list serves
        // every layout variant.
        View[] controls = new View[]{
                findViewById(R.id.button_capture),
                findViewById(R.id.action_flash),
                findViewById(R.id.button_capture_draggable),
                findViewById(R.id.message_info_button),
                findViewById(R.id.action_library),
                findViewById(R.id.action_delay_snap),
                findViewById(R.id.action_flip_camera),
                findViewById(R.id.message_capture),
                findViewById(R.id.draggable_capture_button),
                clinicalToggle,
                clinicalIcon,
                nonClinicalToggle,
                nonClinicalIcon
        };
        for (View control : controls) {
            if (control != null) {
                control.setEnabled(isEnabled);
            }
        }
        // Asks the framework to rebuild the options menu so menu items can follow the new enabled
        // state.
        invalidateOptionsMenu();
    }

    /**
     * Touches on the button start the drag, and the preview receives the drag events; dragInY
     * decides whether vertical movement is kept.
     */
    private void bindDragListeners(View cameraPreview, View draggableCaptureButton, boolean dragInY) {
        if (cameraPreview == null || draggableCaptureButton == null) return;

        draggableCaptureButton.setOnTouchListener((view, event) -> handleDraggableTouch(view, event));
        cameraPreview.setOnDragListener((v, dragEvent) -> onDragTargetEvent(cameraPreview, draggableCaptureButton, dragInY, v, dragEvent));
    }

    /**
     * Converts a centre point relative to the target into a left or top edge in parent
     * coordinates, then clamps it. With min 0 and max 880: value 500, offset 100 gives 400; value
     * 50 gives 0; value 1050 gives 880.
     */
    private float clampToRange(float min, float max, float value, float offset) {
        return Math.min(max, Math.max(min, value + min - offset));
    }

    /**
     * Gives the launcher result the request code 3 so onActivityResult handles gallery picks.
     */
    private void onCaptureResult(ActivityResult result) {
        // Forward the picker result
        onActivityResult(3, result.getResultCode(), result.getData());
    }

    /**
     * Consumes every touch, so the button's normal click handling does not run. ACTION_UP calls
     * performClick to keep click listeners working.
     */
    private boolean handleDraggableTouch(View view, MotionEvent event) {
        if (view == null)
            return true;
        View draggableCaptureButton = view;
        int dragDimen = draggableCaptureButton.getWidth() / 2;
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                touchStartY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(draggableCaptureButton);
                // Only start dragging once the touch has moved past half the button width
                if (Math.abs(event.getX() - touchStartX) > dragDimen ||
                        Math.abs(event.getY() - touchStartY) > dragDimen) {
                    // The button itself is passed as local state, and handleDragEvent checks it to
                    // reject drags started by other buttons.
                    draggableCaptureButton.startDrag(null, dragShadowBuilder, view, 0);
                }

                break;

            case MotionEvent.ACTION_UP:
                draggableCaptureButton.performClick();
                break;
        }
        return true;
    }

    /**
     * startCameraFragment and setupCamera only log here; startCameraFragment runs once camera
     * permission is available.
     */
    protected void startCameraFragment() {
        AppLogger.logInfo(this, "startCameraFragment");
    }

    protected void setupCamera() {
        AppLogger.logInfo(this, "setupCamera");
    }

    /**
     * Enables the capture controls again and sets the camera up for the next image.
     */
    protected void resetCaptureUi() {
        setControlsEnabled(true);
        setupCamera();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AndroidX requires registerForActivityResult to be called before the activity reaches
        // STARTED, so it is done in onCreate.
        mLibLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onCaptureResult(result));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores button_dx's X and Y with no preview offset; setupDxButton restores only the X.
        saveDraggableButtonLocation(findViewById(R.id.button_dx), R.string.key_dx_button_X, R.string.key_dx_button_Y, 0);
    }

    // Callback for permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as from an interrupted request, counts as denied.
        boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        // Request code 1: camera, 2: storage
        if (requestCode == 1) {
            // A denied camera permission leaves the screen unusable, so the dialog's click closes
            // the activity.
            if (isGranted) {
                // Permission is granted, start the camera fragment
                startCameraFragment();
            } else {
                // Permission denied, show a message and finish on click
                buildClickDialog(getResources().getString(R.string.cameraPermissionError), getString(R.string.error),
                        this::finishOnDialogClick);
            }
        } else if (requestCode == 2) {
            // A denied storage permission does nothing, and the picker is not opened.
            if (isGranted) {
                launchImagePicker();
            }
        }
    }

    protected void requestCameraPermission() {
        // Both paths lead to startCameraFragment once the permission is held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request permission (request code 1: camera)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            // Permission is already granted, start the camera fragment
            startCameraFragment();
        }
    }

    /**
     * Builds specs from app fields plus a fixed list of EXIF tags read from the file. For a tag
     * the file lacks, getAttribute returns null. Any failure, such as an unreadable path, is
     * logged and yields an empty string. The result passes through appendBlurScore, so the latest
     * blur analysis is added.
     */
    public String buildSpecsJson(String imagePath, float focalWidth, String specsDateStr) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            JSONObject metadata = new JSONObject();
            metadata.accumulate(getString(R.string.specsApp), getString(R.string.app_name));
            metadata.accumulate(getString(R.string.specsAppVersion), getString(R.string.app_version));
            // Stored as the text "true" or "false", not as a JSON boolean.
            metadata.accumulate(getString(R.string.specsLibrary), String.valueOf(libraryUsed));
            metadata.accumulate(getString(R.string.date), specsDateStr);
            String[] tags = new String[]{ExifInterface.TAG_DATETIME, ExifInterface.TAG_IMAGE_LENGTH, ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_ORIENTATION,
                    ExifInterface.TAG_APERTURE_VALUE, ExifInterface.TAG_BRIGHTNESS_VALUE, ExifInterface.TAG_COLOR_SPACE,
                    ExifInterface.TAG_DATETIME_DIGITIZED, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DIGITAL_ZOOM_RATIO,
                    ExifInterface.TAG_EXIF_VERSION, ExifInterface.TAG_EXPOSURE_BIAS_VALUE, ExifInterface.TAG_EXPOSURE_MODE,
                    ExifInterface.TAG_EXPOSURE_PROGRAM, ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_FLASH,
                    ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
                    ExifInterface.TAG_ISO_SPEED, ExifInterface.TAG_LENS_MAKE, ExifInterface.TAG_LENS_MODEL,
                    ExifInterface.TAG_LENS_SPECIFICATION, ExifInterface.TAG_LIGHT_SOURCE, ExifInterface.TAG_METERING_MODE,
                    ExifInterface.TAG_OFFSET_TIME, ExifInterface.TAG_OFFSET_TIME_DIGITIZED, ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
                    ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, ExifInterface.TAG_PIXEL_X_DIMENSION, ExifInterface.TAG_PIXEL_Y_DIMENSION,
                    ExifInterface.TAG_SCENE_TYPE, ExifInterface.TAG_SENSING_METHOD, ExifInterface.TAG_SHUTTER_SPEED_VALUE,
                    ExifInterface.TAG_SUBJECT_AREA, ExifInterface.TAG_SUBJECT_DISTANCE, ExifInterface.TAG_SUBJECT_DISTANCE_RANGE,
                    ExifInterface.TAG_SUBSEC_TIME, ExifInterface.TAG_SUBSEC_TIME_DIGITIZED, ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,
                    ExifInterface.TAG_WHITE_BALANCE};
            for (String tag : tags) {
                putExifAttribute(metadata, exif, tag);
            }
            return appendBlurScore(metadata.toString());
        } catch (Exception e) {
            AppLogger.logFailure(this, e, this.getClass(), "Exception: " + e.getMessage(), -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.IMAGE, "", "" );
        }
        return "";
    }

    private void putExifAttribute(JSONObject jsonExif, ExifInterface exif, String key) throws JSONException {
        // Values stay as the EXIF attribute strings; nothing is parsed into numbers.
        jsonExif.accumulate(key, exif.getAttribute(key));
    }

    /**
     * showCrop false hides the crop view and disables cropping. When decoding runs out of memory,
     * BitmapUtils.resizeImageToMax is called on the same path and the decode is tried again.
     */
    public void startManualCrop(String imagePath, boolean showCrop, int aspectRatioMode) {
        CropImageView cropImageView = findViewById(R.id.crop_image_view);

        if (showCrop) {
            AppLogger.logInfo(this, "in function startManualCrop in CameraActivity.");
            cropImageView.setVisibility(View.VISIBLE);
            cropImageView.setCropEnabled(true);
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(imagePath);
            } catch (OutOfMemoryError e) {
                BitmapUtils.resizeImageToMax(BaseCameraActivity.this, imagePath);
                bitmap = BitmapFactory.decodeFile(imagePath);
            }
            cropImageView.setImageBitmap(bitmap);
            cropImageView.setMinFrameSizeInPx((int)getResources().getDimension(R.dimen.min_width_image));
            // MICROIMAGE uses a square frame and BODY_PART_IMAGE a free one; any other mode keeps
            // the view's current crop mode.
            if (aspectRatioMode == SnapItem.ImageType.MICROIMAGE.ordinal()) {
                cropImageView.setCropMode(CropImageView.CropMode.SQUARE);
            } else if(aspectRatioMode == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()) {
                cropImageView.setCropMode(CropImageView.CropMode.FREE);
            }
        } else {
            cropImageView.setCropEnabled(false);
            cropImageView.setVisibility(View.GONE);
        }
    }

    protected void loadBlurClassifier() {
        try {
            // Copies the bundled model asset to a file path the classifier can open. A null path
            // leaves blurClassifier unchanged, so analyzeBlurFromFile returns early if it was
            // never set.
            String path = ThemeHelper.copyAssetToFile(this, "QAT_MobilenetV2_512.ptl");
            if (path != null) {
                File blurFile = new File(path);
                // The size 512 matches the 512x512 bitmap analyzeBlurFromFile passes to classify.
                blurClassifier = new BlurClassifier(blurFile.getAbsolutePath(), 512, .88065f);
            }
            // Clears the blur state so a stale score is not appended to the next specs JSON.
            isBlurry = false;
            blurScore = 0;
        } catch (Exception e) {
            AppLogger.logWarning(this, e, this.getClass(), "Error creating BlurClassifier: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }
}
