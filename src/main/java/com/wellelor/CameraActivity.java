/*
 * Runs an Android camera screen that captures or imports one image, re-encodes it, and then either
 * returns it to the caller or hands it to a save or crop task. Capture paths are the legacy
 * Camera, a CameraCaptureFragment, the media library and the QuickSnap gallery. Each path fills
 * imagePath (and sometimes currentBitmap and metadataJson) and then starts ImageProcessTask. Its
 * background processImage rewrites the file, and its onPostExecute either shows a confirmation
 * step or calls saveImage directly. saveImage picks the downstream task from captureMode,
 * hasParent, serialFragment and the crop view's visibility. A file must be created through
 * createImageFile before writing, because that call is what sets imagePath and thumbnailPath, and
 * cameraLock serialises every open, release and use of the legacy camera.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.PathParser;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.drmolescope.R;
import com.google.gson.Gson;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the touch and pinch listener for the live preview: a released finger focuses the
 * camera at that point, and a pinch is turned into a zoom step.
 */
public class CameraActivity extends BaseCameraActivity implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener
{
    /**
     * Static, so it is one monitor shared by every instance. It is held whenever the legacy camera
     * is used for preview, capture or release, and also around the ghost-image update in
     * showGhostImage.
     */
    public static final Object cameraLock = new Object();
    /**
     * Holds "on" or "off"; it is passed to the preview or fragment at capture time, and
     * onCreateOptionsMenu forces it back to "off" while macro mode is on.
     */
    private String flashMode = "off";
    private Camera camera;
    private CameraPreview cameraPreview;
    /**
     * Degrees the captured frame is rotated by in processImage and launchCameraIntent. startCamera
     * recomputes it from the sensor and display orientation, and a library import replaces it with
     * the media store's orientation or 0.
     */
    private int cameraRotation = 90;
    private int screenWidth;
    private int screenHeight;
    /**
     * Read from the intent with a default of true; it selects the request code, whether body-part
     * captures go through confirmation, and which branch of saveImage runs.
     */
    private boolean hasParent;
    /**
     * Set after a QuickSnap import so that createImageView re-decodes the picture from imagePath
     * and processImage skips the capture rotation; resetCamera clears it.
     */
    private boolean fromSavedImage;
    /**
     * Gates inflation of the profile overlay in resetCamera; cleared after any library import and
     * after permission request 1 in profile modes, so the overlay is inflated at most while it
     * stays true.
     */
    private boolean firstLaunch = true;
    private Bitmap currentBitmap;
    private TextView messageView;
    private ProgressBar progressBar;
    private ImageButton captureButton;
    private ImageButton draggableCaptureButton;
    private ImageButton confirmButton;
    private BodyDiagram tbpTemplate;
    ImagingBodySite tbpTemplateGroup;
    SerialImagingFragment serialFragment;
    private int bodySiteCode;
    private int facingCode;
    /**
     * Read by onKeyDown, onTouch and onCreateOptionsMenu; setBusy is the only place it is written.
     */
    protected boolean controlsDisabled;
    private boolean isTotalBody;
    private int bodySideCode;
    private boolean isTbpSerial;
    private ImageProcessTask imageTask;
    private CropImageView cropView;
    /**
     * Side length used when cropping to a square; processImage lowers it to the bitmap width for
     * micro images and launchCameraIntent sets it to the shorter decoded side.
     */
    private int squareSize;
    private int patientId;
    /**
     * Number of existing images for the current template group. A value of 0 makes showGhostImage
     * return early, and any value above 0 makes showGhostOverlay hide the template ghost;
     * setGhostOffset overwrites it.
     */
    private int imageCount = 0;
    private ImageView selectionView;
    private View ghostIndicator;
    /**
     * Index of the thumbnail whose ghost is shown. showThumbnails re-clicks that index after
     * rebuilding the strip, and hideSelection resets it to 0.
     */
    private int selectedIndex;
    private CameraMode cameraMode;
    /**
     * Persisted through saveGhostPreference under key_tbp_use_ghost_template and read back in
     * onCreate with a default of true.
     */
    private boolean ghostVisible;
    private ScaleGestureDetector scaleDetector;
    /**
     * Both paths are stored by createImageFile with the first character of the absolute path
     * removed, and are cleared by resetCapture.
     */
    private String thumbnailPath;
    private String imagePath;
    /**
     * Metadata JSON passed on to every save task; ensureMetadata builds it when blank, and
     * resetCamera clears it.
     */
    private String metadataJson;
    private String imageDate;
    /**
     * Computed by computeJpegQuality from the current bitmap; it must be refreshed before each
     * compress call so it matches the bitmap being written.
     */
    private int jpegQuality;

    /**
     * UI states of the parented body-part flow. setCameraMode switches the three tbp buttons and
     * the capture controls for each state, and onCreateOptionsMenu hides flash and library unless
     * the mode is CAMERA.
     */
    enum CameraMode
    {
        CAMERA,  // 0
        CONFIRMATION, // 1
        CROPPING // 2
    }

    /**
     * Builds a still-image view that replaces the live preview in onResume. Its height is the
     * screen height minus the capture button strip, for example 1920 - 200 = 1720 pixels. A
     * saved-image import re-decodes the picture from imagePath, and a missing or recycled bitmap
     * leaves the view empty instead of failing.
     */
    private ImageView createImageView()
    {
        ImageView imageView = new AppCompatImageView(this)
        {
            @Override
            protected void onDraw(Canvas canvas)
            {
                // drawing may throw; log it instead of crashing
                try
                {
                    super.onDraw(canvas);
                }
                catch (Exception e)
                {
                    AppLogger.logWarning(CameraActivity.this, e, getClass(), "Exception while onDraw at getImageView in CameraActivity: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
                }
            }
        };
        int height = screenHeight - (int) getResources().getDimension(R.dimen.camera_buttons_size);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, height));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (fromSavedImage)
        {
            currentBitmap = BitmapFactory.decodeFile(imagePath);
        }
        // onDestroy recycles currentBitmap, and setting a recycled bitmap on a view fails when it
        // is drawn, hence the isRecycled check.
        if ((currentBitmap != null) && !currentBitmap.isRecycled())
        {
            imageView.setImageBitmap(currentBitmap);
        }
        return imageView;
    }

    private void showStorageError()
    {
        Toast.makeText(this, getString(R.string.error_storage), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the ImageProcessTask worker thread. It decodes or re-crops the captured file,
     * applies the capture rotation, and overwrites imagePath with a JPEG at the computed quality.
     * The return value is the quality warning for micro images, or null; doInBackground treats
     * null as success.
     */
    private String processImage()
    {
        String errorMessage = null;

        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inDither = true;
            // A 32768-byte scratch buffer for the decoder, and inMutable so later steps can draw
            // on or transform the decoded bitmap.
            options.inTempStorage = new byte[32768];
            options.inMutable = true;
            // Only these four types run through molePacs.processImage, and only they get default
            // metadata from ensureMetadata. Profile and other types keep whatever metadataJson
            // already holds.
            if ((captureMode == SnapItem.ImageType.MICROIMAGE.ordinal()) ||
                    (captureMode == SnapItem.ImageType.CLINICAL.ordinal()) ||
                    (captureMode == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()) ||
                    (captureMode == SnapItem.ImageType.PATHOLOGY.ordinal()))
            {
                currentBitmap = BitmapFactory.decodeFile(imagePath, options);
                currentBitmap = molePacs.processImage(this, currentBitmap, captureMode);
                if (captureMode == SnapItem.ImageType.MICROIMAGE.ordinal())
                {
                    // Keeps the square no wider than the processed image. For example, a width of
                    // 1500 with squareSize 2000 lowers squareSize to 1500.
                    if (currentBitmap.getWidth() < squareSize)
                    {
                        squareSize = currentBitmap.getWidth();
                    }
                    errorMessage = molePacs.getQualityErrorMessage(this);
                }
                ensureMetadata();
            }
            if ((captureMode == SnapItem.ImageType.PROFILE_DOCTOR.ordinal()) ||
                    (captureMode == SnapItem.ImageType.PROFILE_PATIENT.ordinal()))
            {
                // A profile capture may already hold a bitmap from a library or gallery import;
                // the file is decoded only when none is loaded yet.
                if (currentBitmap == null)
                {
                    currentBitmap = BitmapFactory.decodeFile(imagePath, options);
                }
                currentBitmap = BitmapUtils.cropToSquare(currentBitmap);
            }
            else if ((serialFragment != null) && (currentBitmap.getWidth() != currentBitmap.getHeight()) &&
                    (!isTbpSerial) &&
                    (captureMode != SnapItem.ImageType.MICROIMAGE.ordinal()))
            {
                AppLogger.logSuccess(this, "image cropped to square", AppLogger.ActionType.none, SyncedRecord.EntityType.IMAGE, -1, "-1");
                BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(imagePath, true);
                // With inJustDecodeBounds set, the decode only fills outWidth and outHeight; no
                // pixels are loaded, and the returned bitmap is null until decodeRegion replaces
                // it.
                options.inJustDecodeBounds = true;
                int x = 0;
                int y = 0;
                currentBitmap = BitmapFactory.decodeFile(imagePath, options);
                // The offset centres the square on the longer side. A 4000x3000 frame with a live
                // camera gives x = (4000 - 3000) / 2 = 500, and a 3000x4000 image without one
                // gives y = 500.
                if (camera != null)
                {
                    x = (int) ((options.outWidth - options.outHeight) / 2.0f);
                }
                else
                {
                    y = (int) ((options.outHeight - options.outWidth) / 2.0f);
                }
                squareSize = options.outWidth;
                options.inJustDecodeBounds = false;
                Rect rect = new Rect(x, y, squareSize + x, squareSize + y);
                currentBitmap = regionDecoder.decodeRegion(rect, options);
                // The region decoder holds native memory, so it is recycled as soon as the single
                // region has been read.
                regionDecoder.recycle();
            }
            // Quality is derived from the bitmap as it stands after cropping, so it reflects the
            // final size written below.
            computeJpegQuality();

            // Rotation applies only to raw legacy camera frames. Library imports were rotated in
            // launchCameraIntent, saved images are already upright, and fragment captures arrive
            // processed.
            if (!libraryUsed && !fromSavedImage && (cameraFragment == null))
            {
                Matrix matrix = new Matrix();
                if ((captureMode == SnapItem.ImageType.PROFILE_DOCTOR.ordinal()) ||
                        (captureMode == SnapItem.ImageType.PROFILE_PATIENT.ordinal()) &&
                        (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT))
                {
                    // Scale -1 mirrors around x = 0, which moves the image to negative x; the
                    // translate by the width shifts it back into view before the rotation is
                    // added.
                    matrix.setScale(-1, 1);
                    matrix.postTranslate(currentBitmap.getWidth(), 0f);
                }
                matrix.postRotate(cameraRotation);
                // Passing filter=true smooths the pixels when the matrix rotates or flips the
                // image; the result replaces currentBitmap, which is then written back over the
                // original file.
                currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), matrix, true);
            }
            FileOutputStream fileOutputStream = new FileOutputStream(imagePath);
            currentBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fileOutputStream);
            fileOutputStream.close();
        }
        catch (OutOfMemoryError e)
        {
            AppLogger.logError(this, e, getClass(), "caught OutOfMemoryError at cropImage. Error is: " + e.getLocalizedMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, "", "", "failure", AppLogger.Severity.warning);
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Toast.makeText(CameraActivity.this, getString(R.string.error_storage), Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            System.gc();
        }
        catch (Exception e)
        {
            imageTask.cancel(false);
            handleError(e, true);
        }
        return errorMessage;
    }

    /**
     * Logs the error and, on the UI thread because callers include worker threads, shows a storage
     * toast and stops the camera. With shouldContinue it drops the bitmap and returns to live
     * capture; otherwise it closes the activity.
     */
    private void handleError(Exception e, boolean shouldContinue)
    {
        AppLogger.logWarning(this, e, getClass(), "Exception in CameraActivity. shouldContinue: " + shouldContinue + ", exception message: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(getApplicationContext(), R.string.error_storage, Toast.LENGTH_SHORT).show();
                stopCamera();
                if (shouldContinue)
                {
                    currentBitmap = null;
                    resetCamera();
                }
                else
                {
                    finish();
                }
            }
        });
    }

    /**
     * Returns a string resource id that doubles as the request code. Java groups the first test as
     * (body-part and hasParent) or serialFragment, so any serial session gets the TBP name before
     * the profile check is reached.
     */
    @Override
    protected int getCaptureRequestCode()
    {
        if ((captureMode == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()) && hasParent ||
                (serialFragment != null))
        {
            return R.string.camera_view_name_tbp;
        }
        else if ((captureMode == SnapItem.ImageType.PROFILE_DOCTOR.ordinal()) ||
                (captureMode == SnapItem.ImageType.PROFILE_PATIENT.ordinal()))
        {
            return R.string.camera_view_name_profile_picture;
        }
        else if (hasParent)
        {
            return R.string.camera_view_name_patient_spot;
        }
        return super.getCaptureRequestCode();
    }

    /**
     * Hiding hides both the scroll view and the image strip. Showing reloads thumbnails from
     * BodyPartDatabase, filtered by patient, total-body flag, template group and site codes, so
     * the strip reflects images saved since it was last shown.
     */
    void setPanelsVisible(boolean visible)
    {
        View imagesScrollView = findViewById(R.id.scrollView);
        View imagesLayout = findViewById(R.id.layout_tbp_images);
        if (!visible)
        {
            imagesScrollView.setVisibility(View.GONE);
            imagesLayout.setVisibility(View.GONE);
        }
        else
        {
            imagesLayout.setVisibility(View.VISIBLE);
            imagesScrollView.setVisibility(View.VISIBLE);
            ViewGroup thumbnailsLayout = findViewById(R.id.imagesLayout);
            List<BodyPartImage> images = BodyPartDatabase.getInstance(this).
                    getImageListFiltered(patientId, isTotalBody, tbpTemplateGroup,
                            bodySiteCode,facingCode, bodySideCode);
            showThumbnails(thumbnailsLayout, images);
        }
    }

    /**
     * Opens a camera only when none is held, then installs a fresh CameraPreview under cameraLock.
     * The front camera is chosen for a doctor-profile capture, and for a patient-profile capture
     * only when the user role is patient and more than one camera exists; every other case uses
     * the back camera.
     */
    private void startCamera(FrameLayout cameraPreviewLayout)
    {
        if (camera == null)
        {
            int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            if ((captureMode == SnapItem.ImageType.PROFILE_DOCTOR.ordinal()) ||
                    (captureMode == SnapItem.ImageType.PROFILE_PATIENT.ordinal()) &&
                            (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) &&
                            (Camera.getNumberOfCameras() > 1))
            {
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // Takes the first camera whose facing matches. If none matches, camera stays null, the
            // preview is not installed, and the rotation below is computed from whichever camera
            // info was read last.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++)
            {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == cameraFacing)
                {
                    camera = Camera.open(i);
                    break;
                }
            }
            //Store display rotation
            WindowManager windowManager = getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            int rotation = display.getRotation();
            int degrees = 0;
            switch (rotation)
            {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            //Calculate final rotation
            int rotate = (degrees + cameraInfo.orientation) % 360;
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                rotate = (360 - rotate) % 360;
            }
            else
            {
                rotate = (cameraInfo.orientation - degrees + 360) % 360;
            }
            cameraRotation = rotate;
        }
        // The lock keeps the preview from being built around a camera that stopCamera is releasing
        // at the same moment.
        synchronized (cameraLock)
        {
            if (camera != null)
            {
                cameraPreview = new CameraPreview(this, camera, screenHeight, cameraRotation);
                cameraPreviewLayout.removeAllViews();
                cameraPreviewLayout.addView(cameraPreview);
                cameraPreviewLayout.setOnTouchListener(this);
            }
        }
    }

    /**
     * Imports a picture chosen from the media library. createImageFile runs first to set
     * imagePath. Date taken and orientation come from the media store, the stream is decoded
     * downsampled, rotated by that orientation, and written as JPEG to imagePath. The live camera
     * is then stopped and ImageProcessTask runs with no gallery item.
     */
    @Override
    protected void launchCameraIntent(Intent data, int actionType)
    {
        super.launchCameraIntent(data, actionType);
        // copy the image chosen from the library into app storage
        try
        {
            // The returned File is ignored; the call matters because it sets imagePath, which the
            // JPEG is written to below.
            createImageFile();
            Uri uri = data.getData();
            InputStream inputStream = getContentResolver().openInputStream(uri);
            Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), uri, new String[]{MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.ORIENTATION});
            // When the query returns no row, imageDate keeps its previous value and no rotation is
            // applied.
            if (cursor.moveToFirst())
            {
                // Column 0 is DATE_TAKEN and column 1 is ORIENTATION, in the order of the
                // projection array above.
                imageDate = DateFormatter.formatIsoTimestamp(cursor.getLong(0));
                cameraRotation = cursor.getInt(1);
            }
            else
            {
                cameraRotation = 0;
            }
            cursor.close();
            try
            {
                byte[] imageBytes = BitmapUtils.readStreamToBytes(this, inputStream);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inTempStorage = new byte[32768];
                options.inMutable = true;
                // The first pass only reads the dimensions, so the full-size image is never held
                // in memory just to choose a sample size.
                options.inJustDecodeBounds = true;
                currentBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                float maxSize = getResources().getDimension(R.dimen.max_width_image);
                if ((actionType != SnapItem.ImageType.MICROIMAGE.ordinal()) && (actionType != SnapItem.ImageType.BODY_PART_IMAGE.ordinal()))
                {
                    // other image types are decoded at half the maximum width
                    maxSize /= 2.0f;
                }
                // The sample size comes from the shorter side against the target; for a non-micro,
                // non-body-part import a maxSize of 1024 pixels is halved to 512 first.
                int sampleLevel = BaseActivity.calculateSampleSize(Math.min(options.outWidth, options.outHeight), (int) maxSize);
                options.inSampleSize = sampleLevel;
                options.inJustDecodeBounds = false;
                currentBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                // After a real decode, outWidth and outHeight give the downsampled size, so
                // squareSize is the shorter side of the bitmap that is actually kept.
                squareSize = Math.min(options.outHeight, options.outWidth);
                computeJpegQuality();
                Matrix matrix = new Matrix();
                matrix.postRotate(cameraRotation);
                currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), matrix, true);
                FileOutputStream fileOutputStream = new FileOutputStream(imagePath);
                currentBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fileOutputStream);
                fileOutputStream.close();
            }
            catch (OutOfMemoryError e)
            {
                AppLogger.logError(this, e, getClass(), "caught OutOfMemoryError. Error is: " + e.getLocalizedMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, "", "", "failure", AppLogger.Severity.warning);
                runOnUiThread(this::showStorageError);
                finish();
                System.gc();
                return;
            }
            finally
            {
                // The input stream is closed on both the normal and the out-of-memory path; the
                // cursor was already closed above.
                inputStream.close();
            }
            stopCamera();
            imageTask = new ImageProcessTask(null);
            imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Exception e)
        {
            handleError(e, true);
        }
        // Runs after both success and a caught exception, so the profile overlay is not inflated
        // again once any import has been tried.
        firstLaunch = false;
    }

    /**
     * Request code 101 is the one onActivityResult matches to import the chosen gallery item; the
     * current captureMode goes along with the request.
     */
    public void openQuickSnap()
    {
        Intent intent = new Intent(this, QuickSnapActivity.class);
        intent.putExtra("com.wellelor.cameraActivity.isFBIAssignment", true);
        intent.putExtra("com.wellelor.cameraActivity.imageType", captureMode);
        startActivityForResult(intent, 101);
    }

    /**
     * Clears the captured image and paths and returns to live capture. setBusy(true) here is
     * undone by the setBusy(false) inside resetCamera. With goToNext, a serial body-part session
     * also advances to the next lesion.
     */
    public void resetCapture(boolean goToNext)
    {
        currentBitmap = null;
        imagePath = null;
        thumbnailPath = null;
        setBusy(true);
        confirmButton.setVisibility(View.GONE);
        cropView.setVisibility(View.GONE);
        hideSelection();
        stopCamera();
        resetCamera();
        if ((serialFragment != null) && (captureMode == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()) && goToNext)
        {
            serialFragment.goToNext();
        }
    }

    /**
     * Rebuilds the thumbnail strip from the stored image bytes. A null layout is ignored and an
     * empty list hides the strip. Each view is tagged with the image's ssid, which showGhostImage
     * compares to tell a second click on the same thumbnail.
     */
    public void showThumbnails(ViewGroup thumbnailsLayout, List<BodyPartImage> fullImages)
    {
        if (thumbnailsLayout == null)
        {
            return;
        }
        thumbnailsLayout.removeAllViews();
        if ((fullImages == null) || (fullImages.size() == 0))
        {
            thumbnailsLayout.setVisibility(View.GONE);
            return;
        }
        int padding = (int) getResources().getDimension(R.dimen.border_size);
        thumbnailsLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < fullImages.size(); i++)
        {
            BodyPartImage item = fullImages.get(i);
            byte[] thumbnail = item.getImageData();
            // Each thumbnail decodes the full stored image data, with no sampling, at the
            // thumbnail_size view size.
            Bitmap thumbnailBitmap = BitmapFactory.decodeByteArray(thumbnail, 0, item.getImageData().length);
            ImageView imageView = new ImageView(this);
            int size = (int) getResources().getDimension(R.dimen.thumbnail_size);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            layoutParams.setMargins(padding, 0, padding, 0);
            imageView.setLayoutParams(layoutParams);
            imageView.setImageBitmap(thumbnailBitmap);
            imageView.setTag(item.getSsid());
            // The lambda needs a final copy of the loop index to pass it on to onThumbnailClicked.
            int finalI = i;
            imageView.setOnClickListener(v -> onThumbnailClicked(item, finalI, v));
            thumbnailsLayout.addView(imageView);
            // Re-selects the ghost that was showing before the rebuild. The click is posted so
            // that it runs after the view has been added and laid out.
            if ((i == selectedIndex) && ghostVisible)
            {
                imageView.post(imageView::performClick);
            }
        }
    }

    /**
     * Resets the screen to its pre-capture state and clears the library, saved-image and metadata
     * flags so the next capture starts fresh. It ends by calling onSyncComplete, which brings the
     * thumbnail panels back for parented body-part captures.
     */
    private void resetCamera()
    {
        confirmButton.setVisibility(View.GONE);
        resetCaptureUi();
        if ((captureMode == SnapItem.ImageType.PROFILE_DOCTOR.ordinal()) ||
                (captureMode == SnapItem.ImageType.PROFILE_PATIENT.ordinal()))
        {
            // the profile overlay is shown only before the first image is taken
            if (firstLaunch)
            {
                ViewGroup cameraContainer = findViewById(R.id.camera_preview);
                View cameraOverlay = getLayoutInflater().inflate(R.layout.activity_camera_profile, cameraContainer);
                View rectangle = cameraOverlay.findViewById(R.id.camera_crop);
                ViewGroup.LayoutParams params = rectangle.getLayoutParams();
                // The crop guide is set as tall as the screen is wide, and the draggable capture
                // button and message are hidden while the profile overlay is shown.
                params.height = screenWidth;
                draggableCaptureButton.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
            }
        }
        HttpRequest.setProgressVisible(progressBar, false);
        if (serialFragment != null)
        {
            serialFragment.setNavigationEnabled(true, false);
        }
        setBusy(false);
        libraryUsed = false;
        fromSavedImage = false;
        metadataJson = null;
        onSyncComplete();
    }

    /**
     * Shows the image panels again only for body-part captures that have a parent; other modes
     * keep their panel state.
     */
    @Override
    protected void onSyncComplete()
    {
        if ((captureMode == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()) && hasParent)
        {
            setCameraPanelVisible(true);
        }
    }

    /**
     * In a serial session the fragment owns the image list; otherwise the activity's own scroll
     * view and strip are toggled.
     */
    private void setCameraPanelVisible(boolean visible)
    {
        if (serialFragment != null)
        {
            serialFragment.setImageListVisible(visible);
        }
        else
        {
            setPanelsVisible(visible);
        }
    }

    /**
     * Detaches and releases the preview surface first, then clears the callbacks and releases the
     * camera under cameraLock. Setting camera to null is what lets startCamera open a new one.
     * Errors are logged rather than thrown, because this runs from lifecycle callbacks and error
     * paths.
     */
    private void stopCamera()
    {
        try
        {
            if (cameraPreview != null)
            {
                SurfaceHolder holder = cameraPreview.getHolder();
                holder.removeCallback(cameraPreview);
                cameraPreview.release();
            }
            synchronized (cameraLock)
            {
                if (camera != null)
                {
                    camera.setPreviewCallback(null);
                    camera.setOneShotPreviewCallback(null);
                    camera.release();
                    camera = null;
                }
            }
        }
        catch (Exception e)
        {
            AppLogger.logWarning(this, e, getClass(), "Exception at stopCamera in CameraActivity: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    /**
     * Receives the JPEG bytes from takePicture and writes them unchanged to a new file, whose path
     * createImageFile stores in imagePath for processImage. When createImageFile returns null
     * nothing further happens here; a write failure closes the activity through handleError.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            try
            {
                File imageFile = createImageFile();
                if (imageFile != null)
                {
                    FileOutputStream outputStream = new FileOutputStream(imageFile);
                    outputStream.write(data);
                    outputStream.close();
                    stopCamera();
                    imageTask = new ImageProcessTask(null);
                    imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            catch (IOException e)
            {
                handleError(e, false);
            }
        }
    };

    /**
     * BitmapUtils.compressBitmap picks the quality from currentBitmap, so currentBitmap must
     * already hold the image about to be written.
     */
    public void computeJpegQuality()
    {
        jpegQuality = BitmapUtils.compressBitmap(currentBitmap);
    }

    /**
     * Background step shared by all capture paths. image is the gallery item from a QuickSnap
     * import and null otherwise, and it is passed on to showConfirmation or saveImage.
     */
    public class ImageProcessTask extends AsyncTask<Void, Void, Boolean>
    {
        private SnapItem image;
        private String errorMessage;

        ImageProcessTask(SnapItem image)
        {
            this.image = image;
        }

        @Override
        protected Boolean doInBackground(Void... ignored)
        {
            // Success is simply the absence of a quality message; processImage's own error
            // handling does not change this flag.
            errorMessage = processImage();
            return (errorMessage == null);
        }

        /**
         * Three outcomes: a serial session restores capture and navigation and shows the
         * confirmation, a parented body-part capture shows the confirmation, and every other
         * capture is saved at once with no confirmation step.
         */
        @Override
        protected void onPostExecute(final Boolean success)
        {
            HttpRequest.setProgressVisible(progressBar, false);
            if (serialFragment != null)
            {
                captureButton.setVisibility(View.VISIBLE);
                serialFragment.setNavigationEnabled(true,true);
                showConfirmation(image, errorMessage);
            }
            else if ((captureMode == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()) && hasParent)
            {
                showConfirmation(image, errorMessage);
            }
            else
            {
                saveImage(null);
            }
            invalidateOptionsMenu();
        }

        /**
         * Shows the quality-check progress and disables controls until onPostExecute or an error
         * path re-enables them.
         */
        @Override
        protected void onPreExecute()
        {
            HttpRequest.showProgress(progressBar, true, getString(R.string.progress_image_quality));
            invalidateOptionsMenu();
            setBusy(true);
        }
    }

    /**
     * isNormal is true when entering crop mode and false when leaving it, as used by onCropClicked
     * and the crop menu toggle.
     */
    public void openCropper(String imagePath, boolean isNormal)
    {
        startManualCrop(imagePath, isNormal, captureMode);
    }

    /**
     * Disables the capture controls and shows progress while busy. Invalidating the menu makes
     * onCreateOptionsMenu re-evaluate camerasEnabled from controlsDisabled.
     */
    public void setBusy(boolean busy)
    {
        controlsDisabled = busy;
        captureButton.setEnabled(!busy);
        draggableCaptureButton.setEnabled(!busy);
        messageView.setEnabled(!busy);
        HttpRequest.setProgressVisible(progressBar, busy);
        invalidateOptionsMenu();
    }

    public int getCaptureMode()
    {
        return captureMode;
    }

    public void setSquareSize(int squareSize)
    {
        this.squareSize = squareSize;
    }

    public void setTbpTemplateGroup(ImagingBodySite imagingBodySite)
    {
        tbpTemplateGroup = imagingBodySite;
    }

    /**
     * Body-part captures switch the tbp buttons into CONFIRMATION mode; other types reveal the
     * single confirm button. The click listener is attached in both cases. It logs when a quality
     * warning was returned, saves with the gallery item if any, and disables itself so one tap
     * saves only once.
     */
    private void showConfirmation(final SnapItem selectedImageFromDb, final String errorMessage)
    {
        if (captureMode == SnapItem.ImageType.BODY_PART_IMAGE.ordinal())
        {
            findViewById(R.id.scrollView).setVisibility(View.INVISIBLE);
        }
        if (captureMode != SnapItem.ImageType.BODY_PART_IMAGE.ordinal())
        {
            confirmButton.setVisibility(View.VISIBLE);
        }
        else
        {
            setCameraMode(CameraMode.CONFIRMATION, selectedImageFromDb);
        }
        confirmButton.setEnabled(true);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (errorMessage != null)
                {
                    AppLogger.logRequestWithFlag(CameraActivity.this, "got error cropping image in CheckImageTask.", "", "", AppLogger.ActionType.none, SyncedRecord.EntityType.IMAGE, AppLogger.Severity.warning, "failure", false);
                }
                saveImage(selectedImageFromDb);
                confirmButton.setEnabled(false);
                if (serialFragment != null)
                {
                    serialFragment.setNavigationEnabled(false, true);
                }
                hideSelection();
            }
        });
    }

    /**
     * Starts a capture on whichever camera path is active: the fragment path sets the torch from
     * flashMode, and the legacy path sets the flash on the preview and takes a picture that
     * arrives in pictureCallback. Controls stay disabled until processing finishes or an error
     * resets them.
     */
    public void captureImage(View view)
    {
        setBusy(true);
        if (cameraFragment != null)
        {
            cameraFragment.setTorchEnabled(flashMode.equals("on"));
            cameraFragment.startCapture(this, captureMode);
        }
        if (serialFragment != null)
        {
            serialFragment.setNavigationEnabled(false, true);
        }
        synchronized (cameraLock)
        {
            if (camera != null)
            {
                cameraPreview.setFlashMode(flashMode);
                camera.takePicture(null, null, pictureCallback);
            }
        }
    }

    /**
     * Profile and pathology images are returned to the caller as a file path in the result intent,
     * and the activity closes. All other types first get a thumbnail file and are then handed to a
     * processing or crop task chosen by the branches below.
     */
    private void saveImage(final SnapItem selectedImageFromDb)
    {
        if ((captureMode == SnapItem.ImageType.PROFILE_DOCTOR.ordinal()) || (captureMode == SnapItem.ImageType.PROFILE_PATIENT.ordinal()))
        {
            SpotNavigator.trackImageAdded(this, "Image Added", captureMode, getCaptureRequestCode());
            Intent resultIntent = new Intent();
            resultIntent.putExtra(getString(R.string.profile_picture), imagePath);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
        else if (captureMode == SnapItem.ImageType.PATHOLOGY.ordinal())
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(getString(R.string.diagnosis_attachment), imagePath);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
        else
        {
            try
            {
                // create the thumbnail
                File thumbnail = createThumbnailFile();
                if (thumbnail != null)
                {
                    // The thumbnail is resized from imagePath into thumbnailPath, at the
                    // sync_width_thumbnail width, only when its file could be created.
                    BitmapUtils.resizeImage(this, imagePath, thumbnailPath, getResources().getInteger(R.integer.sync_width_thumbnail));
                }
                // Branch order matters. A serial body-part capture goes to the fragment first. A
                // capture without a parent becomes a standalone ImageProcessingTask. Only then are the
                // parented types split.
                if ((serialFragment != null) && (captureMode == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()))
                {
                    serialFragment.onCropConfirmed(thumbnailPath, imagePath, metadataJson,
                            selectedImageFromDb, captureMode, null, progressBar);
                }
                else if (!hasParent)
                {
                    HttpRequest.executeTask(this, new ImageProcessingTask(this, captureMode, imagePath, thumbnailPath, metadataJson, false));
                }
                else if ((captureMode == SnapItem.ImageType.MICROIMAGE.ordinal()) || captureMode == SnapItem.ImageType.CLINICAL.ordinal())
                {
                    // When the intent carries neither a server id (-1 by default) nor a uuid, the
                    // task is built with the gallery item; otherwise it is tied to that server id
                    // and uuid.
                    String eid = getIntent().getStringExtra(getString(R.string.uuid));
                    int serverId = getIntent().getIntExtra(getString(R.string.ssid), -1);
                    if ((serverId == -1) && (eid == null))
                    {
                        HttpRequest.executeTaskOn(this, new ImageProcessingTask(this, captureMode, imagePath, thumbnailPath, metadataJson, true, selectedImageFromDb), AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else
                    {
                        HttpRequest.executeTaskOn(this, new ImageProcessingTask(this, captureMode, imagePath, thumbnailPath, metadataJson, true, serverId, eid), AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                else if (captureMode == SnapItem.ImageType.BODY_PART_IMAGE.ordinal())
                {
                    // A visible crop view means the user set a crop rectangle, so a crop task cuts
                    // that region. Cropping is disabled first so the rectangle can't change while
                    // the task runs.
                    if (cropView.getVisibility() == View.VISIBLE)
                    {
                        cropView.setCropEnabled(false);
                        if (isTotalBody)
                        {
                            new ImageCropTask(this, imagePath, thumbnailPath, patientId,
                                    tbpTemplateGroup, tbpTemplate, cropView.getActualCropRect(),
                                    metadataJson, selectedImageFromDb, progressBar, false)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        else
                        {
                            new ImageCropTask(this, imagePath, thumbnailPath, patientId,
                                    bodySiteCode, facingCode, bodySideCode,
                                    cropView.getActualCropRect(), metadataJson, selectedImageFromDb,
                                    progressBar, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                    else if (isTotalBody)
                    {
                        HttpRequest.executeTaskOn(this, new ImageProcessingTask(this, imagePath,
                                thumbnailPath, metadataJson, patientId, tbpTemplateGroup,
                                tbpTemplate, selectedImageFromDb, false),
                                AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else
                    {
                        HttpRequest.executeTaskOn(this, new ImageProcessingTask(this, imagePath,
                                thumbnailPath, metadataJson, patientId, bodySiteCode,
                                facingCode, bodySideCode, selectedImageFromDb, false),
                                AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
            catch (Exception e)
            {
                handleError(e, true);
            }
        }
    }

    /**
     * Creates an empty file in the app's files directory, named from a timestamp, an optional
     * thumbnail prefix and a prefix per image type; annotation and signature images get .png and
     * all others .jpg. When the activity is a CameraActivity it also stores the path in imagePath
     * or thumbnailPath. An IOException is logged, shown as a toast, and the method returns null.
     */
    public static File createImageFile(Activity activity, int actionType, boolean isThumbnail)
    {
        File imageFile = null;
        try
        {
            String timeStamp = DateFormatter.isoTimestamp(0) + "_";
            String filePrefix = "";
            String extension = ".jpg";
            if (isThumbnail)
            {
                filePrefix = activity.getString(R.string.thumbnail) + "_";
            }
            if ((actionType == SnapItem.ImageType.PROFILE_DOCTOR.ordinal()) ||
                    (actionType == SnapItem.ImageType.PROFILE_PATIENT.ordinal()))
            {
                filePrefix += activity.getString(R.string.profile_picture);
            }
            else if (actionType == SnapItem.ImageType.ANNOTATION.ordinal())
            {
                filePrefix += activity.getString(R.string.annotation_image);
                extension = ".png";
            }
            else if (actionType == SnapItem.ImageType.SIGNATURE.ordinal())
            {
                filePrefix += activity.getString(R.string.consent_signature);
                extension = ".png";
            }
            else if (actionType == SnapItem.ImageType.BODY_PART_IMAGE.ordinal())
            {
                filePrefix += activity.getString(R.string.body_part_image);
            }
            else if (actionType == SnapItem.ImageType.PATHOLOGY.ordinal())
            {
                filePrefix += activity.getString(R.string.diagnosis_attachment);
            }
            // createTempFile adds a unique part between prefix and extension, so repeated calls
            // never return the same name. A body-part thumbnail, for example, is named timestamp,
            // "_", the thumbnail string, "_", the body_part_image string, the unique part, then
            // ".jpg".
            imageFile = File.createTempFile(timeStamp + filePrefix, extension, activity.getFilesDir());

            // The stored path drops the first character of the absolute path, and that shortened
            // string is what the later FileOutputStream and decode calls open.
            if ((activity instanceof CameraActivity) && !isThumbnail)
            {
                ((CameraActivity) activity).imagePath = imageFile.getAbsolutePath().substring(1);
            }
            else if (activity instanceof CameraActivity)
            {
                ((CameraActivity) activity).thumbnailPath = imageFile.getAbsolutePath().substring(1);
            }
        }
        catch (IOException e)
        {
            AppLogger.logWarning(activity, e, activity.getClass(), "IOException at createImageFile in CameraActivity: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            Toast.makeText(activity, R.string.error_storage, Toast.LENGTH_SHORT).show();
        }
        return imageFile;
    }

    public File createImageFile()
    {
        return createImageFile(this, captureMode, false);
    }

    public File createThumbnailFile()
    {
        return createImageFile(this, captureMode, true);
    }

    /**
     * Opens the cropper on the current image and swaps the tbp buttons to cancel and retake.
     */
    private void onCropClicked(SnapItem selectedImageFromDb, View view)
    {
        openCropper(imagePath, true);
        setCameraMode(CameraMode.CROPPING, selectedImageFromDb);
    }

    /**
     * Goes back to live capture without advancing the serial session, and shows the ghost overlay
     * again if it was on.
     */
    private void onRetakeClicked(SnapItem selectedImageFromDb, View view)
    {
        resetCapture(false);
        if (ghostVisible)
        {
            selectionView.setVisibility(View.VISIBLE);
        }
        setCameraMode(CameraMode.CAMERA, selectedImageFromDb);
    }

    /**
     * Disabling the button before saving keeps a second tap from starting a second save task.
     */
    private void onConfirmClicked(Button diagnoseParentButton, SnapItem selectedImageFromDb, View view)
    {
        diagnoseParentButton.setEnabled(false);
        saveImage(selectedImageFromDb);
    }

    /**
     * Configures the three tbp buttons, the capture controls and the image panels for one mode,
     * and records the mode for onCreateOptionsMenu. Each call replaces the button listeners, so
     * every listener holds the gallery item passed at that time. The ghost indicator is hidden in
     * every mode.
     */
    public void setCameraMode(final CameraMode mode, final SnapItem selectedImageFromDb)
    {
        cameraMode = mode;
        Button tbpLeftCameraButton = findViewById(R.id.tbp_left_camera_button);
        Button tbpCenterCameraButton = findViewById(R.id.tbp_center_camera_button);
        Button tbpRightCameraButton = findViewById(R.id.tbp_right_camera_button);
        ImageButton tbpLeftCropButton = findViewById(R.id.tbp_left_crop_button);
        if (mode == CameraMode.CAMERA)
        {
            // show skip
            tbpLeftCameraButton.setVisibility(View.VISIBLE);
            tbpCenterCameraButton.setVisibility(View.GONE);
            tbpRightCameraButton.setVisibility(View.GONE);
            tbpLeftCropButton.setVisibility(View.GONE);
            captureButton.setVisibility(View.VISIBLE);
            draggableCaptureButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
            setCameraPanelVisible(true);
            // The left button reads Skip outside TBP serial sessions and while more lesions
            // remain, and Done on the last serial lesion; for example a non-serial body-part
            // capture always shows Skip.
            if (((serialFragment != null) && serialFragment.hasNextLesion()) || !isTbpSerial)
            {
                tbpLeftCameraButton.setText(getString(R.string.action_skip));
            }
            else
            {
                tbpLeftCameraButton.setText(getString(R.string.done));
            }
            tbpLeftCameraButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Skip advances a serial session, or closes the activity otherwise, and then
                    // re-enters CAMERA mode so the label matches the new position.
                    if (serialFragment != null)
                    {
                        serialFragment.goToNext();
                    }
                    else
                    {
                        finish();
                    }
                    setCameraMode(CameraMode.CAMERA, selectedImageFromDb);
                }
            });
        }
        else if (mode == CameraMode.CONFIRMATION)
        {
            selectionView.setVisibility(View.GONE);
            // show crop, retake, next
            tbpLeftCameraButton.setVisibility(View.GONE);
            tbpCenterCameraButton.setVisibility(View.VISIBLE);
            tbpRightCameraButton.setVisibility(View.VISIBLE);
            tbpLeftCropButton.setVisibility(View.VISIBLE);
            captureButton.setVisibility(View.GONE);
            draggableCaptureButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            setCameraPanelVisible(false);
            tbpCenterCameraButton.setText(getString(R.string.retake));
            tbpRightCameraButton.setTextColor(ContextCompat.getColor(this, R.color.teal));
            // The confirm button reads Next when more lesions follow, and Done otherwise or
            // outside a serial session.
            if ((serialFragment != null) && serialFragment.hasNextLesion())
            {
                tbpRightCameraButton.setText(getString(R.string.next));
            }
            else
            {
                tbpRightCameraButton.setText(getString(R.string.done));
            }
            tbpRightCameraButton.setEnabled(true);
            tbpLeftCropButton.setOnClickListener(v -> onCropClicked(selectedImageFromDb, v));
            tbpCenterCameraButton.setOnClickListener(v -> onRetakeClicked(selectedImageFromDb, v));
            tbpRightCameraButton.setOnClickListener(v -> onConfirmClicked(tbpRightCameraButton, selectedImageFromDb, v));
        }
        else if (mode == CameraMode.CROPPING)
        {
            selectionView.setVisibility(View.GONE);
            // show cancel, retake
            tbpLeftCameraButton.setVisibility(View.VISIBLE);
            tbpCenterCameraButton.setVisibility(View.GONE);
            tbpRightCameraButton.setVisibility(View.VISIBLE);
            tbpLeftCropButton.setVisibility(View.GONE);
            captureButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            setCameraPanelVisible(false);
            tbpLeftCameraButton.setText(getString(R.string.cancel));
            tbpRightCameraButton.setText(getString(R.string.retake));
            tbpRightCameraButton.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            tbpLeftCameraButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // return to the confirmation mode
                    openCropper(imagePath, false);
                    setCameraMode(CameraMode.CONFIRMATION, selectedImageFromDb);
                }
            });
            tbpRightCameraButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    resetCapture(false);
                    setCameraMode(CameraMode.CAMERA, selectedImageFromDb);
                }
            });
        }
        // The ghost indicator is hidden on every mode change; showGhostImage sets it again when a
        // ghost is chosen.
        ghostIndicator.setVisibility(View.GONE);
    }

    /**
     * Shows guide prompts only before anything is captured, and only in micro, clinical and
     * body-part modes. The alignment prompt is added only for body-part captures whose thumbnail
     * strip is on screen.
     */
    @Override
    protected void onHelpShown()
    {
        if ((currentBitmap == null) && ((captureMode == SnapItem.ImageType.MICROIMAGE.ordinal()) ||
                (captureMode == SnapItem.ImageType.CLINICAL.ordinal()) ||
                (captureMode == SnapItem.ImageType.BODY_PART_IMAGE.ordinal())))
        {
            String timerMessage = getString(R.string.help_timer);
            String capturePanelMessage = getString(R.string.help_draggable_button);
            GuideActivity.showPromptBelow(this, capturePanelMessage, draggableCaptureButton, GuideActivity.GuideDirection.left);
            int timerButtonId = R.id.action_delay_snap;
            GuideActivity.showPromptBeside(this, timerMessage, findViewById(timerButtonId), GuideActivity.GuideDirection.left);
            View imagesScrollView = findViewById(R.id.scrollView);
            if ((captureMode == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()) && (imagesScrollView != null) && (imagesScrollView.getVisibility() == View.VISIBLE))
            {
                String message = getString(R.string.help_fbi_image_alignment);
                GuideActivity.showPrompt(this, message, screenWidth / 2, imagesScrollView.getHeight(), GuideActivity.GuideDirection.center);
            }
        }
    }

    @Override
    protected void setControlsEnabled(boolean enabled)
    {
        super.setControlsEnabled(enabled);
        // The base class's enabled flag is the inverse of busy, so disabling controls also shows
        // progress and greys the menu.
        setBusy(!enabled);
    }

    /**
     * A permission fragment replaces the whole screen while the camera permission is missing.
     * Otherwise any captureMode whose ordinal is at most BODY_PART_IMAGE uses
     * CameraCaptureFragment, and all later types open the legacy camera; this relies on the
     * declared order of SnapItem.ImageType.
     */
    @Override
    protected void setupCamera()
    {
        super.setupCamera();
        if (CameraPermissionFragment.isPermissionNeeded(this))
        {
            getSupportFragmentManager().beginTransaction().replace(R.id.drawer_layout, CameraPermissionFragment.newInstance()).commit();
        }
        else if (captureMode <= SnapItem.ImageType.BODY_PART_IMAGE.ordinal())
        {
            AppLogger.logInfo(this, "CameraCaptureFragment newInstance");
            showFragment(cameraFragment = CameraCaptureFragment.newInstance(CameraXActivity.ImageSource.DERMTECH_SINGLE_IMAGE, CameraXActivity.TorchState.OFF, captureMode),
                    R.id.camera_preview);
        }
        else
        {
            startCamera((FrameLayout) findViewById(R.id.camera_preview));
        }
    }

    @Override
    public void onMacroModeChanged(CameraCaptureFragment.MacroMode macroMode, boolean macroModeUnavailable)
    {
        super.onMacroModeChanged(macroMode, macroModeUnavailable);
        // Refreshes the menu so the flash item follows the new macro state.
        invalidateOptionsMenu();
    }

    /**
     * Sets full brightness and a fullscreen layout, binds the views, and reads capture mode,
     * parent and serial flags from the intent, with MICROIMAGE and true as defaults. The two
     * body-part branches then build either the template or body-site header or the serial
     * fragment, and both start in CAMERA mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = 1.0F;
        getWindow().setAttributes(layout);
        setupFullscreenToolbar();
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // The activity itself receives the scale callbacks, which drive zoom through onScale.
        scaleDetector = new ScaleGestureDetector(this, this);
        molePacs = new MolePacs();
        progressBar = findViewById(R.id.progressBar);
        captureButton = findViewById(R.id.button_capture);
        draggableCaptureButton = findViewById(R.id.button_capture_draggable);
        cropView = findViewById(R.id.crop_image_view);
        confirmButton = findViewById(R.id.button_confirm);
        messageView = findViewById(R.id.device_message);
        selectionView = findViewById(R.id.selection);
        ghostIndicator = findViewById(R.id.tbp_ghost_on_indicator);
        View cameraPreviewLayout = findViewById(R.id.camera_preview);
        setupDraggableCaptureButton(cameraPreviewLayout, draggableCaptureButton);
        isTbpSerial = false;
        Intent intent = getIntent();
        captureMode = intent.getIntExtra(getString(R.string.image_type), SnapItem.ImageType.MICROIMAGE.ordinal());
        hasParent = intent.getBooleanExtra(getString(R.string.has_parent), true);
        isTbpSerial = intent.getBooleanExtra(getString(R.string.is_tbp_serial_imaging), false);
        cropView.setVisibility(View.GONE);
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        isTotalBody = sharedPreferences.getBoolean(getString(R.string.total_body_2), false);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // get the selected flash mode
        if (isTbpSerial)
        {
            flashMode = defaultSharedPreferences.getString(getString(R.string.key_flash_mode_serial_tbp), "off");
        }
        else if (serialFragment != null)
        {
            flashMode = defaultSharedPreferences.getString(getString(R.string.key_flash_mode_serial_spot), "off");
        }
        ghostVisible = defaultSharedPreferences.getBoolean(getString(R.string.key_tbp_use_ghost_template), true);
        if ((captureMode == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()) && hasParent  && !isTbpSerial)
        {
            // choose an appropriate template
            patientId = SessionState.getPatient(this).getSsid();
            if (isTotalBody)
            {
                // For total-body captures the template group and body diagram arrive as JSON
                // extras. imageCount starts at the stored image count for the group, which decides
                // whether the ghost template is offered.
                Gson gson = new Gson();
                String tbpTemplateGroupJson = getIntent().getStringExtra("TbpTemplateGroupExtra");
                tbpTemplateGroup = gson.fromJson(tbpTemplateGroupJson, ImagingBodySite.class);
                String jsonTemplate = getIntent().getStringExtra("TbpTemplateExtra");
                BodyDiagram bodyDiagram = gson.fromJson(jsonTemplate, BodyDiagram.class);
                tbpTemplate = bodyDiagram;
                String displayName = "";
                if (tbpTemplateGroup != null)
                {
                    displayName = tbpTemplateGroup.getDisplayName(this);
                    imageCount = (int) BodyPartDatabase.getInstance(this).
                            countImagesByFilter(patientId, tbpTemplateGroup);
                }
                findViewById(R.id.tbpImageHolder).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.text_tbp_group_name)).setText(displayName);
                showTbpTemplate();
            }
            else
            {
                bodySiteCode = getIntent().getIntExtra(getString(R.string.body_site), -1);
                facingCode = intent.getIntExtra(getString(R.string.facing), -1);
                bodySideCode = intent.getIntExtra(getString(R.string.body_side), -1);
                setupBodySiteView();
            }
            findViewById(R.id.tbp_camera_button_view).setVisibility(View.VISIBLE);
            setCameraMode(CameraMode.CAMERA, null);
        }
        else if ((captureMode == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()) && hasParent && isTbpSerial)
        {
            String jsonTemplate = getIntent().getStringExtra("TbpTemplateExtra");
            tbpTemplate = new Gson().fromJson(jsonTemplate, BodyDiagram.class);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The serial fragment takes over navigation between lesions; its presence changes
            // routing in onPostExecute, saveImage, setCameraPanelVisible and setGhostState.
            serialFragment = SerialImagingFragment.newTbpInstance(tbpTemplate, isTotalBody);
            transaction.replace(R.id.layout_serial_imaging, serialFragment);
            transaction.commit();
            messageView.setVisibility(View.GONE);
            findViewById(R.id.tbp_camera_button_view).setVisibility(View.VISIBLE);
            setCameraMode(CameraMode.CAMERA, null);
        }
        invalidateOptionsMenu();
        initMacroModeButton();
    }

    /**
     * Shows the body-site label and picks its picture from SerialImagingFragment.thumbnailTable.
     * Each row holds site, facing and side codes, then a drawable for gender 1 and one for other
     * genders. The search stops at the first matching row.
     */
    private void setupBodySiteView()
    {
        messageView.setVisibility(View.GONE);
        UserProfile patient = SessionState.getPatient(this);
        String bodySiteLabel = BodyPartImage.formatBodySite(this, bodySiteCode, facingCode, bodySideCode);
        ((TextView) findViewById(R.id.text_tbp_group_name)).setText(bodySiteLabel);
        int index = 0;
        int[][] table = SerialImagingFragment.thumbnailTable;
        for (int[] initMap : table)
        {
            if ((initMap[0] == bodySiteCode) && (initMap[1] == facingCode) && (initMap[2] == bodySideCode))
            {
                break;
            }
            index++;
        }
        ImageView imageView = findViewById(R.id.body_site_image_view);
        // With no match the loop leaves index equal to table.length, so the picture view is
        // hidden; a match at row 3, for example, leaves index 3.
        if (index < table.length)
        {
            if (patient.getGender() == 1)
            {
                imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), table[index][3], null));
            }
            else
            {
                imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), table[index][4], null));
            }
        }
        else
        {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilt on every invalidateOptionsMenu call. Library, timer and flash are enabled only while
     * controls are free and no progress bar is showing. Which items are visible, and the hint
     * text, depend on capture mode, parent flag, camera mode and whether the confirm button is
     * shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.camera, menu);
        boolean camerasEnabled = !controlsDisabled && ((progressBar == null) || (progressBar.getVisibility() == View.GONE));
        MenuItem flashAction = menu.findItem(R.id.action_flash);
        MenuItem action_delay_snap = menu.findItem(R.id.action_delay_snap);
        MenuItem action_library = menu.findItem(R.id.action_library);
        MenuItem cropMenuItem = menu.findItem(R.id.action_crop);
        MenuItem retakeMenuItem = menu.findItem(R.id.action_retake);
        boolean macroMode = isMacroModeOn();
        // Macro mode forces the stored flashMode to "off", not just the icon, so a later capture
        // also runs without flash.
        if (macroMode)
        {
            flashMode = "off";
        }
        if (flashMode.equals("on"))
        {
            flashAction.setIcon(R.drawable.ic_camera_flash_on);
        }
        else
        {
            flashAction.setIcon(R.drawable.ic_camera_flash_off);
        }
        action_library.setEnabled(camerasEnabled);
        action_delay_snap.setEnabled(camerasEnabled);
        flashAction.setEnabled(camerasEnabled && !macroMode);
        action_library.setVisible(true);
        if (captureMode == SnapItem.ImageType.MICROIMAGE.ordinal())
        {
            action_delay_snap.setVisible(true);
            flashAction.setVisible(false);
            messageView.setText(getString(R.string.camera_dermoscopic_guide));
        }
        else if (captureMode == SnapItem.ImageType.CLINICAL.ordinal())
        {
            action_delay_snap.setVisible(false);
            flashAction.setVisible(true);
            messageView.setText(hasParent ? R.string.camera_detach_device : R.string.overview_image_title);
        }
        else if ((captureMode == SnapItem.ImageType.PROFILE_DOCTOR.ordinal())
                || (captureMode == SnapItem.ImageType.PROFILE_PATIENT.ordinal()))
        {
            action_delay_snap.setVisible(false);
            flashAction.setVisible(false);
            action_library.setVisible(true);
        }
        // The confirm button's visibility marks a capture waiting for confirmation in the
        // non-body-part modes, and it decides whether retake and crop replace the camera actions.
        boolean confirmButtonVisible = (confirmButton.getVisibility() == View.VISIBLE);
        if ((captureMode == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()) && !hasParent)
        {
            action_delay_snap.setVisible(false);
            flashAction.setVisible(true);
            action_library.setVisible(true);
            retakeMenuItem.setVisible(false);
            cropMenuItem.setVisible(false);
            messageView.setText(R.string.take_total_body_title);
        }
        else if (captureMode == SnapItem.ImageType.BODY_PART_IMAGE.ordinal())
        {
            if (cameraMode != CameraMode.CAMERA)
            {
                flashAction.setVisible(false);
                action_library.setVisible(false);
            }
            else
            {
                flashAction.setVisible(true);
                action_library.setVisible(true);
            }
            action_delay_snap.setVisible(false);
            cropMenuItem.setVisible(false);
            retakeMenuItem.setVisible(false);
        }
        else if (confirmButtonVisible)
        {
            action_delay_snap.setVisible(false);
            action_library.setVisible(false);
            flashAction.setVisible(false);
            retakeMenuItem.setVisible(true);
            cropMenuItem.setVisible(isTbpSerial || (captureMode == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()));
        }
        else
        {
            retakeMenuItem.setVisible(false);
            cropMenuItem.setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Releases the camera and recycles the bitmap's native memory; the field is nulled so
        // later checks treat the image as gone.
        super.onDestroy();
        stopCamera();
        if (currentBitmap != null)
        {
            currentBitmap.recycle();
        }
        currentBitmap = null;
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Either volume key acts as a shutter while controls are enabled; returning true consumes
        // the key so the volume does not change.
        if (!controlsDisabled && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP))
        {
            captureButton.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.action_delay_snap)
        {
            startCaptureCountdown();
        }
        else if (itemId == R.id.action_library)
        {
            // Patients, profile captures and captures without a parent go straight to the library
            // picker; other users get a popup to choose between the library and QuickSnap.
            if ((LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT)
                    || (captureMode == SnapItem.ImageType.PROFILE_DOCTOR.ordinal())
                    || (captureMode == SnapItem.ImageType.PROFILE_PATIENT.ordinal())
                    || !hasParent)
            {
                checkStoragePermissionAndPick();
            }
            else
            {
                pickFromLibraryOrQuickSnap(findViewById(R.id.action_library));
            }
        }
        else if (itemId == R.id.action_flash)
        {
            toggleFlash();
        }
        else if (itemId == R.id.action_retake)
        {
            resetCapture(false);
        }
        else if (itemId == R.id.action_crop)
        {
            // The crop item toggles: with the crop view showing it leaves crop mode, otherwise it
            // enters it.
            if (cropView.getVisibility() == View.VISIBLE)
            {
                openCropper(imagePath, false);
            }
            else
            {
                openCropper(imagePath, true);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        stopCamera();
        // The draggable button's position is saved with the message view's height passed along, so
        // its placement can be restored later.
        saveDraggableButtonLocation(draggableCaptureButton, R.string.key_draggable_button_X, R.string.key_draggable_button_Y, messageView.getHeight());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 in profile modes clears firstLaunch so the profile overlay is not
        // inflated again after the permission dialog.
        if ((requestCode == 1) &&
                ((captureMode == SnapItem.ImageType.PROFILE_PATIENT.ordinal()) ||
                        captureMode == SnapItem.ImageType.PROFILE_DOCTOR.ordinal()))
        {
            firstLaunch = false;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // With no captured bitmap the UI returns to capture mode; otherwise the still image
        // replaces the preview so a pending confirmation survives pause and resume.
        if (currentBitmap == null)
        {
            resetCamera();
        }
        else if ((camera != null) || libraryUsed || fromSavedImage)
        {
            FrameLayout cameraPreviewLayout = findViewById(R.id.camera_preview);
            cameraPreviewLayout.removeAllViews();
            cameraPreviewLayout.addView(createImageView());
            selectionView.setVisibility(View.GONE);
            setCameraPanelVisible(false);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        stopCamera();
    }

    @Override
    public boolean onTouch(View v, MotionEvent mv)
    {
        // Touches are ignored while busy, but the event is always reported as handled.
        if (!controlsDisabled)
        {
            if (scaleDetector != null)
            {
                scaleDetector.onTouchEvent(mv);
            }
            switch (mv.getActionMasked())
            {
                // Both the last finger and a secondary finger lifting trigger focus at that
                // pointer's position in the preview's coordinates.
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    // focus on the released point
                    int x = (int) mv.getX();
                    int y = (int) mv.getY();
                    cameraPreview.focusAt(x, y);
            }
        }
        return true;
    }

    /**
     * Any value other than "off", including null, turns the flash off, so the field always ends up
     * as "on" or "off". The choice is persisted only for TBP serial and serial spot sessions.
     */
    public void toggleFlash()
    {
        if ((flashMode != null) && flashMode.equals("off"))
        {
            flashMode = "on";
        }
        else
        {
            flashMode = "off";
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (isTbpSerial)
        {
            defaultSharedPreferences.edit().putString(getString(R.string.key_flash_mode_serial_tbp), flashMode).apply();
        }
        else if (serialFragment != null)
        {
            defaultSharedPreferences.edit().putString(getString(R.string.key_flash_mode_serial_spot), flashMode).apply();
        }
        invalidateOptionsMenu();
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // Returning true is required for the detector to go on delivering onScale events for this
        // gesture.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        // Each scale step passes the current finger span and the incremental scale factor to the
        // preview's zoom adjustment.
        cameraPreview.adjustZoom(detector.getCurrentSpan(), detector.getScaleFactor());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
    }

    /**
     * Toggles a translucent overlay of an earlier image so a new capture can be lined up with it.
     * It returns early for null input or when imageCount is 0. A second click on the thumbnail
     * already shown hides the overlay; otherwise the full record is loaded, annotated bytes are
     * preferred over raw ones, and the result is filtered and shown.
     */
    public void showGhostImage(View v, BodyPartImage fullItem, int thumbnailIndex)
    {
        synchronized (cameraLock)
        {
            if ((v == null) || (fullItem == null) || (imageCount == 0))
            {
                return;
            }
            selectedIndex = thumbnailIndex;
            selectionView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectionView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.camera_preview);
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.camera_preview);
            selectionView.setLayoutParams(layoutParams);
            // The tag set below comes from the clicked thumbnail, so a matching tag with a visible
            // overlay means the same thumbnail was clicked twice.
            if ((selectionView.getVisibility() == View.VISIBLE) && (selectionView.getTag() == v.getTag()))
            {
                ghostVisible = false;
                selectionView.setVisibility(View.GONE);
            }
            else
            {
                ghostVisible = true;
                selectionView.setTag(v.getTag());
                selectionView.getLayoutParams().width = screenWidth;
                fullItem = BodyPartDatabase.getInstance(this).findExistingImage(fullItem);
                byte[] fullImageBytes;
                if ((fullItem.getAnnotationData() == null) || (fullItem.getAnnotationData().length == 0))
                {
                    // Without annotation data a thumbnail sync task is started in the background
                    // while the stored image bytes are used for now.
                    HttpRequest.executeTaskOn(this, new ThumbnailSyncTask(this,
                            fullItem), AsyncTask.THREAD_POOL_EXECUTOR);
                    fullImageBytes = fullItem.getImageData();
                }
                else
                {
                    fullImageBytes = fullItem.getAnnotationData();
                }
                if ((fullImageBytes != null) && (fullImageBytes.length != 0))
                {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(fullImageBytes, 0, fullImageBytes.length);
                    // apply gamma filter
                    GPUImage gpuImage = new GPUImage(this);
                    GPUImageGammaFilter gammaFilter = new GPUImageGammaFilter();
                    // A gamma of 0.5 is applied on the GPU before the channel conversion below.
                    gammaFilter.setGamma(0.5f);
                    gpuImage.setFilter(gammaFilter);
                    gpuImage.setImage(bitmap);
                    bitmap = gpuImage.getBitmapWithFilterApplied();

                    // derive a translucent grey overlay from the red channel
                    int size = bitmap.getWidth() * bitmap.getHeight();
                    int[] pixels = new int[size];
                    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    for (int p = 0; p < pixels.length; p++)
                    {
                        // Each pixel becomes grey with alpha equal to three times its red value,
                        // capped at 255. Red 60 gives an alpha and grey of 180, and red 100 gives
                        // 300, capped to 255; dark areas end up almost fully transparent.
                        int color = Color.red(pixels[p]) * 3;
                        color = Math.min(255, color);
                        pixels[p] = Color.argb(color, color, color, color);
                    }
                    bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    selectionView.setImageBitmap(bitmap);
                    selectionView.setPadding(0, 0, 0, 0);
                    selectionView.setVisibility(View.VISIBLE);
                }
            }
            ghostIndicator.setVisibility(ghostVisible ? View.VISIBLE : View.GONE);
            // The indicator and the stored preference are updated on both the show and the hide
            // path.
            saveGhostPreference();
        }
    }

    public void setGhostOffset(int offset)
    {
        // Overwrites the count that decides whether the ghost template or image ghosts are used.
        imageCount = offset;
    }

    /**
     * Offers the template ghost only when the group has no images yet. With images it hides the
     * holder and any selection, since image ghosts from thumbnails take over. Tapping the holder
     * toggles the ghost through onGhostClicked.
     */
    protected void showGhostOverlay(ViewGroup ghostImageHolder, Bitmap ghostBaseBitmap, Bitmap ghostSvgBitmap, Bitmap ghostOutline)
    {
        if (ghostImageHolder == null)
        {
            return;
        }
        if (imageCount > 0)
        {
            ghostImageHolder.setVisibility(View.GONE);
            hideSelection();
        }
        else
        {
            ghostImageHolder.setVisibility(View.VISIBLE);
            ImageView ghostBaseImage = ghostImageHolder.findViewById(R.id.ghost_body_site_image_image);
            ImageView ghostSvgImage = ghostImageHolder.findViewById(R.id.ghost_body_site_svg_path);
            FrameLayout ghostLayout = ghostImageHolder.findViewById(R.id.tbpGhostImageHolder);
            TextView ghostMessage = ghostImageHolder.findViewById(R.id.tbp_ghost_text_view);
            ghostBaseImage.setImageBitmap(ghostBaseBitmap);
            ghostSvgImage.setImageBitmap(ghostSvgBitmap);
            setGhostState(ghostVisible, ghostLayout, ghostMessage, ghostOutline);
            ghostImageHolder.setOnClickListener(v -> onGhostClicked(ghostLayout, ghostMessage, ghostOutline, v));
        }
    }

    private void onGhostClicked(FrameLayout ghostLayout, TextView ghostMessage, Bitmap ghostOutline, View view)
    {
        setGhostState(!ghostVisible, ghostLayout, ghostMessage, ghostOutline);
    }

    /**
     * Lays the selection view out between the image strip (or the serial layout) and the camera
     * background, with padding, and updates the on or off message. Active shows the outline bitmap
     * with a border; inactive hides it. The result is persisted.
     */
    void setGhostState(boolean active, ViewGroup ghostLayout, TextView ghostMessage, Bitmap ghostOutline)
    {
        ghostVisible = active;
        selectionView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectionView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.BELOW, (serialFragment == null) ? R.id.layout_tbp_images : R.id.layout_serial_imaging);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.camera_background);
        selectionView.setPadding(100, 150, 100, 150);
        int messageId = active ? R.string.tbp_ghost_on : R.string.tbp_ghost_off;
        int messageColor = active ? R.color.teal : R.color.grey;
        ghostMessage.setTextColor(ContextCompat.getColor(this, messageColor));
        ghostMessage.setText(messageId);
        if (ghostVisible)
        {
            ghostLayout.setBackground(getDrawable(R.drawable.border_clinical_mole_list));
            selectionView.setVisibility(View.VISIBLE);
            selectionView.setImageBitmap(ghostOutline);
        }
        else
        {
            ghostLayout.setBackground(null);
            selectionView.setVisibility(View.GONE);
        }
        saveGhostPreference();
    }

    private void onThumbnailClicked(BodyPartImage item, int whichIndex, View view)
    {
        showGhostImage(view, item, whichIndex);
    }

    /**
     * Clearing the bitmap drops the view's reference to the overlay, and the index is reset to 0,
     * not to "none".
     */
    void hideSelection()
    {
        selectionView.setImageBitmap(null);
        selectionView.setVisibility(View.GONE);
        selectedIndex = 0;
    }

    public void pickFromLibraryOrQuickSnap(View action_library)
    {
        PopupMenu popup = new PopupMenu(this, action_library);
        popup.inflate(R.menu.fullbody_quicksnap_or_gallery);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                int itemId = item.getItemId();
                if (itemId == R.id.action_photo_library)
                {
                    checkStoragePermissionAndPick();
                }
                else if (itemId == R.id.action_quick_snap)
                {
                    openQuickSnap();
                }
                // Returning false reports the click as not consumed; the chosen action has already
                // started.
                return false;
            }
        });
        popup.show();
    }

    void setBackgrounds()
    {
        findViewById(R.id.camera_background).setBackgroundColor(ContextCompat.getColor(this, R.color.serial_tbp_background_color));
        findViewById(R.id.layout_serial_imaging).setBackgroundColor(ContextCompat.getColor(this, R.color.serial_tbp_background_color));
    }

    /**
     * Shows the body picture and the highlighted region of the current template group.
     * User-defined groups get a generic drawable. Otherwise the group's body-part paths are merged
     * into one region, filled onto a bitmap the size of the body picture, and both images are cut
     * to the region's bounds plus padding. Total-body captures also get a ghost overlay.
     */
    private void showTbpTemplate()
    {
        messageView.setVisibility(View.GONE);
        setBackgrounds();

        ImageView baseImageView = findViewById(R.id.body_site_image_view);
        ImageView outlineImageView = findViewById(R.id.body_site_svg_path);

        if (tbpTemplateGroup.refreshUserDefined())
        {
            baseImageView.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_tbp_custom_body_part));
        }
        else
        {
            UserProfile patient = SessionState.getPatient(this);
            int gender = 0;
            if (patient != null)
            {
                gender = patient.getGender();
            }

            int bodyImageResource = tbpTemplate.getBodyImage(tbpTemplateGroup.getFacingCode(), gender);
            Bitmap bodyBitmap = BitmapFactory.decodeResource(getResources(), bodyImageResource);
            int bitmapHeight = bodyBitmap.getHeight();
            int bitmapWidth = bodyBitmap.getWidth();
            Bitmap bodyVector = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            int transparentOutlineColor = ContextCompat.getColor(this, R.color.tbpTransparentVectorOutlines);
            Canvas canvas = new Canvas(bodyVector);
            int bitmapWidthEstimate = 600;
            int bitmapHeightEstimate = 1186;
            // Every path is clipped to a fixed 600 by 1186 rectangle when converted to a region,
            // so shapes outside it are lost.
            Region globalBounds = new Region(0, 0, bitmapWidthEstimate, bitmapHeightEstimate);
            ArrayList<Region> bodySiteRegions = new ArrayList<>();
            for (int groupIndex : tbpTemplateGroup.getBodyParts())
            {
                int[] bodySiteIDs = tbpTemplate.getPathStringIds(gender);
                // Body-part indices are 1-based, hence the - 1 when reading the path string id.
                String pathString = getString(bodySiteIDs[groupIndex - 1]);
                Path path = PathParser.createPathFromPathData(pathString);
                Region bodyPartRegion = new Region();
                bodyPartRegion.setPath(path, globalBounds);
                bodySiteRegions.add(bodyPartRegion);
            }
            Region templateRegion = new Region();
            for (Region bodyPartRegion : bodySiteRegions)
            {
                // The union merges overlapping parts into one shape whose boundary path and bounds
                // are used for the fill, the crop and the ghost outline.
                templateRegion.op(bodyPartRegion, Region.Op.UNION);
            }
            Path templatePath = templateRegion.getBoundaryPath();
            Rect bounds = templateRegion.getBounds();

            Paint paint = new Paint();
            paint.setColor(transparentOutlineColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(templatePath, paint);
            // pad the template bounds on every side
            int nPixels = 50;

            // Padding is clamped to the bitmap. Bounds left 30 gives x = max(0, 30 - 50) = 0;
            // width is then the smaller of the room left and the padded width, so createBitmap
            // stays inside the body picture.
            int x = Math.max(0,bounds.left - nPixels);
            int y = Math.max(0,bounds.top - nPixels);
            int width = Math.min(bodyBitmap.getWidth() - x, bounds.width() + 2 * nPixels);
            int height = Math.min(bodyBitmap.getHeight() - y, bounds.height() + 2 * nPixels);
            Bitmap baseImage = Bitmap.createBitmap(bodyBitmap, x, y, width, height);

            Bitmap vectorImage = Bitmap.createBitmap(bodyVector, x, y, width, height);
            baseImageView.setImageBitmap(baseImage);
            outlineImageView.setImageBitmap(vectorImage);
            if (!isTotalBody)
            {
                return;
            }

            Bitmap ghostOutline = createOutlineBitmap(bitmapWidth, bitmapHeight, templatePath, bounds);
            ViewGroup ghostImageHolder = findViewById(R.id.ghost_container);
            showGhostOverlay(ghostImageHolder, baseImage, vectorImage, ghostOutline);
        }
    }

    /**
     * Draws the region once as a faint fill at alpha 25 and once as a 1-pixel rounded stroke on a
     * full-size bitmap, then cuts it to the exact bounds with no padding.
     */
    Bitmap createOutlineBitmap(int sizeX, int sizeY, Path path, Rect bounds)
    {
        Bitmap outline = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888);
        int outlineColor = ContextCompat.getColor(this, R.color.tbpVectorOutlines);
        int transparentOutlineColor = ContextCompat.getColor(this, R.color.tbpTransparentVectorOutlines);
        Canvas outlineCanvas = new Canvas(outline);
        Paint curvePaint = new Paint();
        curvePaint.setColor(outlineColor);
        curvePaint.setStrokeWidth(1f);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeJoin(Paint.Join.ROUND);
        curvePaint.setStrokeCap(Paint.Cap.ROUND);
        curvePaint.setDither(true);
        curvePaint.setAntiAlias(true);
        Paint fillCurvePaint = new Paint();
        fillCurvePaint.setColor(transparentOutlineColor);
        fillCurvePaint.setAlpha(25);
        fillCurvePaint.setStyle(Paint.Style.FILL);
        outlineCanvas.drawPath(path, fillCurvePaint);
        outlineCanvas.drawPath(path, curvePaint);
        return Bitmap.createBitmap(outline, bounds.left, bounds.top, bounds.width(), bounds.height());
    }

    /**
     * Stored in default preferences so onCreate restores the ghost choice the next time the screen
     * opens.
     */
    private void saveGhostPreference()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean(getString(R.string.key_tbp_use_ghost_template), ghostVisible).apply();
        AppLogger.logInfo(this, String.format("key_tbp_use_ghost_template: %s", ghostVisible));
    }

    /**
     * Callback from the capture fragment. Only the first exported image is used; its name becomes
     * imagePath, its filePath thumbnailPath, and its caption the metadata, and then the normal
     * processing task runs.
     */
    @Override
    public void onImagesReady(List<ImageExport> images)
    {
        AppLogger.logInfo(this, "ImagesCaptured");
        cameraFragment.setProgressVisible(false);
        ImageExport currentImage = images.get(0);
        imagePath = currentImage.name;
        thumbnailPath = currentImage.filePath;
        metadataJson = currentImage.caption;
        imageTask = new ImageProcessTask(null);
        imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCountdownFinished()
    {
        super.onCountdownFinished();
        // A finished timer takes the picture the same way as the capture button.
        captureImage(null);
    }

    /**
     * Handles the QuickSnap result from request 101. The stored item's bytes are written to a new
     * image file and processed with the item attached, so confirmation and saving can refer to it.
     * onResume is called at the end for every result, including cancelled ones.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 101) && (resultCode == RESULT_OK))
        {
            try
            {
                createImageFile();
                int ssid = data.getIntExtra("com.wellelor.QuickSnap.image_ssid", -1);
                GalleryImageDatabaseHandler databaseHandler = GalleryImageDatabaseHandler.getInstance(this);
                SnapItem item = databaseHandler.getImageBySsid(ssid);
                databaseHandler.close();
                byte[] bitmapBytes = item.getAnnotationData();
                // The item's storage path holds its metadata JSON, or the literal text "null" when
                // it has none, which is why the comparison below is against that string.
                metadataJson = item.getStoragePath();
                imageDate = item.getCaption();
                if (metadataJson.equals("null"))
                {
                    ensureMetadata();
                }
                else
                {
                    JSONObject metadataObject = new JSONObject(metadataJson);
                    try
                    {
                        // accumulate turns an existing date value into an array rather than
                        // overwriting it; a JSON failure here keeps the unmodified metadata.
                        metadataObject.accumulate(getString(R.string.date), item.getCaption());
                        metadataJson = metadataObject.toString();
                    }
                    catch (JSONException ignored)
                    {
                    }
                }
                currentBitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                computeJpegQuality();
                FileOutputStream fileOutputStream = new FileOutputStream(imagePath);
                currentBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fileOutputStream);
                fileOutputStream.close();
                // Set before processing so processImage skips the capture rotation and
                // createImageView re-reads the written file.
                fromSavedImage = true;
                stopCamera();
                imageTask = new ImageProcessTask(item);
                imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            catch (Exception e)
            {
                handleError(e, true);
            }
        }
        onResume();
    }

    /**
     * Builds default spec metadata from the image path and date only when none was supplied, so
     * metadata from QuickSnap or the fragment is kept.
     */
    private void ensureMetadata()
    {
        if (StringUtils.isBlank(metadataJson))
        {
            metadataJson = buildSpecsJson(imagePath, 0, imageDate);
        }
    }

    @Override
    public void onBackPressed()
    {
        AppLogger.logInfo(this, "back button pressed in CameraActivity");
        if ((imageTask != null) && !imageTask.isCancelled())
        {
            // cancel(true) may interrupt the worker thread, so a half-written file can be left
            // behind when the user backs out during processing.
            imageTask.cancel(true);
        }
        super.onBackPressed();
    }
}
