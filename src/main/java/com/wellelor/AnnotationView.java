/*
 * Lets the user draw colored marks over a snapshot and sends only those marks to the server as a
 * transparent PNG. The view starts with green as its color and with drawing off. Creating the
 * action mode turns drawing on, and the palette and tool buttons found in the activity are routed
 * to onClick. Saving runs exportAnnotation on the UI thread and then uploadAnnotation on a
 * background thread, which posts the image, stores it locally through storeAnnotationBitmap and
 * ends in finishAnnotation on the UI thread. Loading takes a similar path: openAnnotation
 * downloads in the background and ends in finishAnnotation.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.view.ActionMode;

import com.drmolescope.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class AnnotationView extends MappingOverlay {
    /**
     * Palette colors read from resources. They serve both as pen colors and as the set of colors
     * exportAnnotation keeps when it strips the photo out of the export.
     */
    protected final int blueColor;
    protected final int orangeColor;
    protected final int greenColor;

    /**
     * Last color picked through setColor; the pen and circle buttons apply it again to the shared
     * paint.
     */
    private int currentColor;

    public AnnotationView(Activity activity, SnapItem source) {
        super(activity, source);
        blueColor = activity.getResources().getColor(R.color.annotation_blue);
        orangeColor = activity.getResources().getColor(R.color.annotation_orange);
        greenColor = activity.getResources().getColor(R.color.annotation_green);
        // The color fields must be assigned before this call, because the initPaint override sets
        // green as the starting color.
        initPaint();
        setupButtons();
        setBackgroundColor(Color.TRANSPARENT);
        canvas.drawPath(strokePath, strokePaint);
        // Drawing stays off until onCreateActionMode turns it on, so until then taps toggle the
        // overlay instead.
        drawingEnabled = false;
        refreshOverlay(true);
    }

    /**
     * Two colors match when they are equal or when red, green and blue each differ by less than
     * 16; alpha is ignored. Example: red channels of 100 and 115 differ by 15 and can match, while
     * 100 and 116 cannot.
     */
    private boolean isSimilarColor(int color1, int color2) {
        int s = 16;
        return color1 == color2 ||
                ((Math.abs(Color.red(color1) - Color.red(color2)) < s) && (Math.abs(Color.green(color1) - Color.green(color2)) < s) && (Math.abs(Color.blue(color1) - Color.blue(color2)) < s));
    }

    /**
     * Shows the progress bar at once, then runs the download off the UI thread; finishAnnotation
     * hides the bar again.
     */
    protected static void openAnnotation(Activity activity, Answer source) {
        if (activity == null || source == null)
            return;
        HttpRequest.setProgressVisible(activity.findViewById(R.id.progressBar), true);
        ThemeHelper.runInBackground(activity, () -> loadAnnotationInBackground(activity, source));
    }

    protected static void loadAnnotatedImage(Activity activity, Answer source) {
        if (activity == null || source == null)
            return;
        // Any suffix between _ann and .png is dropped so the base annotation file is fetched; a
        // path ending in _ann_2.png becomes one ending in _ann.png.
        String url = (WelleLorApplication.baseUrl + source.getFilePath()).replaceAll("_ann.*\\.png", "_ann.png");
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.activity_vertical_margin);
        // Target width is the screen width minus the vertical margin on both sides.
        int width = activity.getResources().getDisplayMetrics().widthPixels - padding * 2;
        // The bitmap is returned directly, so this blocks the calling thread; openAnnotation runs
        // it as a background task.
        Bitmap bitmap = HttpRequest.downloadBitmap(activity, url, width, R.string.type_spot_annotation_image, source.getSsid());
        if (bitmap == null) {
            // On a failed download only the progress bar is hidden: nothing is stored and the
            // viewer is not refreshed.
            activity.runOnUiThread(() -> onLoadFailed(activity));
            return;
        }
        storeAnnotationBitmap(activity, source, bitmap);
        activity.runOnUiThread(() -> onLoadSucceeded(activity));
    }

    /**
     * Used by the erase button; the other tool buttons set mode themselves.
     */
    private void resetMode() {
        mode = modeEraser;
    }

    private static void loadAnnotationInBackground(Activity activity, Answer source) {
        loadAnnotatedImage(activity, source);
    }

    private static void onLoadFailed(Activity activity) {
        finishAnnotation(activity, false);
    }

    private static void onLoadSucceeded(Activity activity) {
        finishAnnotation(activity, true);
    }

    private static void showProgress(Activity activity) {
        HttpRequest.setProgressVisible(activity.findViewById(R.id.progressBar), true);
    }

    private static void uploadAnnotationInBackground(Activity activity, Answer source, Bitmap bitmap) {
        uploadAnnotation(activity, source, bitmap);
    }

    private static void onUploadSucceeded(Activity activity) {
        finishAnnotation(activity, true);
    }

    /**
     * Returns without showing progress when activity or source is null. The background task
     * captures the same bitmap reference, so the bitmap must not be changed until the upload ends.
     */
    protected static void saveAnnotation(Activity activity, Answer source, Bitmap bitmap) {
        if (activity == null || source == null)
            return;
        activity.runOnUiThread(() -> showProgress(activity));
        ThemeHelper.runInBackground(activity, () -> uploadAnnotationInBackground(activity, source, bitmap));
    }

    protected static void uploadAnnotation(Activity activity, Answer source, Bitmap bitmap) {
        if (activity == null || source == null)
            return;
        try {
            String url = WelleLorApplication.baseUrl + activity.getString(R.string.url_image);
            JSONObject jsonObject = new JSONObject();
            // Every key comes from a string resource, so those strings set the request format.
            jsonObject.accumulate(activity.getString(R.string.user_id), SessionState.getUserId(activity));
            jsonObject.accumulate(activity.getString(R.string.account_id), source.resolveAccountId(activity));
            jsonObject.accumulate(activity.getString(R.string.image_type), source.getType().ordinal());
            jsonObject.accumulate(activity.getString(R.string.ssid), source.getSsid());
            jsonObject.accumulate(activity.getString(R.string.checkup_id), source.getSpotId());
            jsonObject.accumulate(activity.getString(R.string.mole_id), source.resolveImageId(activity));
            jsonObject.accumulate(activity.getString(R.string.patient_id), source.getIndex());
            jsonObject.accumulate(activity.getString(R.string.last_modified), DateFormatter.isoTimestamp(0));
            jsonObject.accumulate(activity.getString(R.string.date), source.getCaption());
            jsonObject.accumulate(activity.getString(R.string.specs), source.getStoragePath());
            jsonObject.accumulate(activity.getString(R.string.comment), source.getName());
            jsonObject.accumulate(activity.getString(R.string.uuid), source.getUuid());
            source.addSourceTo(activity, jsonObject);
            String request = jsonObject.toString();
            SyncedRecord.EntityType entityType = SyncedRecord.EntityType.OTHER;
            AppLogger.logRequestWithFlag(activity, "annotation ", request, url, AppLogger.ActionType.create, entityType, AppLogger.Severity.information, "success", false);
            // The bitmap is written as a PNG to a fresh image file, and that path is passed to
            // postRequest along with the JSON.
            File file = CameraActivity.createImageFile(activity, SnapItem.ImageType.ANNOTATION.ordinal(), false);
            String filePath = file.getAbsolutePath();
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                BitmapUtils.compressWithinLimit(bitmap, 0, Bitmap.CompressFormat.PNG, out);
            }
            String result = HttpRequest.postRequest(activity, url, request, filePath);
            boolean success = true;
            // A null result counts as no reply. The request and file path are queued in the
            // not-synced database, and success stays true, so the local copy is still stored.
            if (result == null) {
                UploadRequest formRecord = new UploadRequest(url, request, filePath, SyncedRecord.EntityType.IMAGE);
                SyncDatabaseHandler.getInstance(activity).addToNotSynced(formRecord);
            } else {
                // The reply must hold a response object whose result string equals the success
                // resource. A missing key or bad JSON throws and lands in the catch below.
                JSONObject jsonResponse = new JSONObject(result);
                JSONObject responseObject = jsonResponse.getJSONObject(activity.getString(R.string.response));
                String serverResult = responseObject.getString(activity.getString(R.string.result));
                success = serverResult.equals(activity.getString(R.string.success));
            }
            if (success)
                storeAnnotationBitmap(activity, source, bitmap);
            // Called whether or not the server reported success. If an exception is thrown it is
            // logged, and the progress bar is hidden without refreshing the image.
            activity.runOnUiThread(() -> onUploadSucceeded(activity));
        } catch (Exception e) {
            AppLogger.logWarning(activity, e, activity.getClass(), "Exception" + e.getMessage(), -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.IMAGE);
            // onLoadFailed only hides the progress bar.
            activity.runOnUiThread(() -> onLoadFailed(activity));
        }
    }

    /**
     * Compresses the bitmap to PNG in memory, puts the bytes on the Answer and saves it in the
     * local image repository. Both the load path and the upload path call it on background
     * threads.
     */
    private static void storeAnnotationBitmap(Activity activity, Answer image, Bitmap bitmap) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        BitmapUtils.compressWithinLimit(bitmap, 0, Bitmap.CompressFormat.PNG, byteStream);
        image.setImageBytes(byteStream.toByteArray());
        ImageRepository.getInstance(activity).insertImage(image);
    }

    /**
     * When activity is non-null, the progress bar is always hidden. If showImage is true, the
     * viewer hosting the annotation is then refreshed; other activity types get no refresh.
     */
    protected static void finishAnnotation(Activity activity, boolean showImage) {
        if (activity == null)
            return;
        HttpRequest.setProgressVisible(activity.findViewById(R.id.progressBar), false);
        if (!showImage)
            return;
        if (activity instanceof DiagnosisActivity) {
            ((DiagnosisActivity) activity).showImage();
        } else if (activity instanceof ImageViewActivity) {
            ((ImageViewActivity) activity).restoreViewer();
        }
    }

    /**
     * Besides storing the color, this resets the stroke width and sets SRC_OVER on the shared
     * paint, so later strokes paint normally whatever mode the paint had before. It also tints the
     * palette button to match.
     */
    private void setColor(int color) {
        currentColor = color;
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(getResources().getDimension(R.dimen.annotation_circle_stroke));
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        rebuildCirclePath();
        ImageButton colourButton = activity.findViewById(R.id.annotation_colours);
        if (colourButton != null)
            colourButton.setColorFilter(color);
    }

    /**
     * True only after onCreateActionMode has run; the constructor starts it false.
     */
    public boolean isEditing() {
        return drawingEnabled;
    }

    /**
     * The save item is disabled after one tap so a second export and upload can't start. Every
     * item is reported as handled.
     */
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.saveButton) {
            exportAnnotation();
            item.setEnabled(false);
        }
        return true;
    }

    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        menu.clear();
        MenuInflater inflate = mode.getMenuInflater();
        inflate.inflate(R.menu.annotation_context_menu, menu);
        activity.findViewById(R.id.annotationColorMenu).setVisibility(VISIBLE);
        drawingEnabled = true;
        return true;
    }

    protected void exportAnnotation() {
        // Zoom is reset first so that the drawing cache lines up with the unscaled image at
        // offsetX and offsetY.
        resetZoom();
        buildDrawingCache(false);
        // Cuts the image area out of the view's cache, sized to the original bitmap.
        overlayBitmap = Bitmap.createBitmap(getDrawingCache(), offsetX, offsetY, originalBitmap.getWidth(), originalBitmap.getHeight());
        // With a clip rectangle, only that region is copied into a new bitmap of its size; a rect
        // from 10,20 to 110,70 gives a result of 100 by 50.
        if (clipRect != null) {
            int width = clipRect.right - clipRect.left;
            int height = clipRect.bottom - clipRect.top;
            Bitmap croppedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(croppedBitmap);
            canvas.drawBitmap(overlayBitmap, clipRect, new Rect(0, 0, clipRect.right - clipRect.left, clipRect.bottom - clipRect.top), null);
            overlayBitmap = croppedBitmap;
        }
        int size = overlayBitmap.getWidth() * overlayBitmap.getHeight();
        int[] pixels = new int[size];
        overlayBitmap.getPixels(pixels, 0, overlayBitmap.getWidth(), 0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
        // Keeps only pixels near an annotation color and makes all others transparent, which
        // removes the photo. Pixels near pure red become orange and pixels near pure green become
        // the palette green; blue, orange and green stay as drawn.
        for (int i = 0; i < size; i++) {
            int pixel = pixels[i];
            if (isSimilarColor(pixel, blueColor) || isSimilarColor(pixel, orangeColor) || isSimilarColor(pixel, greenColor) || isSimilarColor(pixel, Color.RED) || isSimilarColor(pixel, Color.GREEN)) {
                if (isSimilarColor(pixel, Color.RED))
                    pixels[i] = orangeColor;
                else if (isSimilarColor(pixel, Color.GREEN))
                    pixels[i] = greenColor;
            } else {
                pixels[i] = Color.TRANSPARENT;
            }
        }
        overlayBitmap.setPixels(pixels, 0, overlayBitmap.getWidth(), 0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
        // Releases the drawing cache now that the pixels have been copied out.
        setDrawingCacheEnabled(false);
        saveAnnotation(activity, source, overlayBitmap);
    }

    /**
     * Wires each palette and tool button to onClick; ids absent from the current layout are
     * skipped.
     */
    public void setupButtons() {
        int[] buttons = {
                R.id.annotation_blue, R.id.annotation_orange, R.id.annotation_green, R.id.annotation_erase,
                R.id.annotation_clear, R.id.annotation_circle, R.id.annotation_pen, R.id.annotation_colours,
                R.id.annotation_shape_help};
        for (int id : buttons) {
            View button = activity.findViewById(id);
            if (button != null)
                button.setOnClickListener(this::onClick);
        }
    }

    /**
     * Applies the chosen color, tool or action, then updates the color panel and redraws.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.annotation_blue) {
            setColor(blueColor);
        } else if (view.getId() == R.id.annotation_orange) {
            setColor(orangeColor);
        } else if (view.getId() == R.id.annotation_green) {
            setColor(greenColor);
        } else if (view.getId() == R.id.annotation_erase) {
            // Erase goes back to eraser mode through resetMode.
            setCircle(true);
            resetMode();
        } else if (view.getId() == R.id.annotation_clear) {
            resetImage();
        } else if (view.getId() == R.id.annotation_circle) {
            setColor(currentColor); // Restore stroke color
            setCircle(false);
        } else if (view.getId() == R.id.annotation_pen) {
            setCircle(true);
            setColor(currentColor);
            mode = modeNone;
        } else if (view.getId() == R.id.annotation_colours) {
            // Opening the palette leaves eraser mode, so the next stroke draws in the picked
            // color.
            if (mode == modeEraser)
                mode = modeNone;
        } else if (view.getId() == R.id.annotation_shape_help) {
            view.setVisibility(GONE);
        }
        ViewGroup annotationColorsLayout = activity.findViewById(R.id.layout_colors);
        // The colours button opens the panel when it is hidden and also hides the shape help. Any
        // other click, or a colours click while the panel is open, closes it.
        if (view.getId() == R.id.annotation_colours && annotationColorsLayout.getVisibility() == GONE) {
            annotationColorsLayout.setVisibility(VISIBLE);
            activity.findViewById(R.id.annotation_shape_help).setVisibility(GONE);
        } else {
            annotationColorsLayout.setVisibility(GONE);
        }
        invalidate();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // Outside editing, a tap shows or hides the overlay; while editing, taps only reach the
        // parent handler.
        if (!isEditing())
            toggleOverlay();
        return super.onSingleTapConfirmed(event);
    }

    @Override
    protected void initPaint() {
        super.initPaint();
        // Sets green as the starting pen color, along with its width, on top of the parent's paint
        // setup.
        setColor(greenColor);
    }
}
