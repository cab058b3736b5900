/*
 * Crops a region out of a stored image on a background thread, writes the crop and a square
 * thumbnail to new files, then hands both paths to an ImageProcessingTask. onPreExecute shows the
 * progress bar, doInBackground does the file work, and onPostExecute hides the bar and either
 * passes the follow-up task to the camera screen's serial fragment or runs it on the thread pool.
 * The two constructors differ only in what the follow-up task receives, a body site and diagram or
 * left, top and right offsets; both crop by cropRect. On failure the error is logged, a storage
 * error toast appears and the activity is finished.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.drmolescope.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class ImageCropTask extends AsyncTask<Void, Void, Boolean> {
    private Activity activity;
    private String sourcePath, croppedPath;
    private int imageType;
    private RectF cropRect;
    /**
     * cropLeft, cropTop and cropRight are only passed on to the follow-up task; the crop itself
     * always uses cropRect.
     */
    private int cropLeft, cropTop, cropRight, cropIndex;
    private String description;
    private boolean isSpotType;
    private ImagingBodySite checkupImage;
    private BodyDiagram sessionInfo;
    private ProgressBar progressBar;
    private boolean useRectCrop;
    private SnapItem mole;

    public ImageCropTask(Activity activity, String sourcePath, String croppedPath, int cropIndex, ImagingBodySite checkupImage, BodyDiagram sessionInfo, RectF cropRect, String description, SnapItem mole, ProgressBar progressBar, boolean isSpotType) {
        this.activity = activity;
        this.sourcePath = sourcePath;
        this.croppedPath = croppedPath;
        // Both constructors fix imageType to the body part type, so onPostExecute always builds a
        // follow-up task.
        imageType = SnapItem.ImageType.BODY_PART_IMAGE.ordinal();
        this.cropRect = cropRect;
        this.description = description;
        this.mole = mole;
        this.progressBar = progressBar;
        this.cropIndex = cropIndex;
        this.isSpotType = isSpotType;
        this.checkupImage = checkupImage;
        this.sessionInfo = sessionInfo;
        // Selects which ImageProcessingTask constructor onPostExecute calls.
        useRectCrop = true;
    }

    public ImageCropTask(Activity activity, String sourcePath, String croppedPath, int cropIndex, int cropLeft, int cropTop, int cropRight, RectF cropRect, String description, SnapItem mole, ProgressBar progressBar, boolean isSpotType) {
        this.activity = activity;
        this.sourcePath = sourcePath;
        this.croppedPath = croppedPath;
        imageType = SnapItem.ImageType.BODY_PART_IMAGE.ordinal();
        this.cropRect = cropRect;
        this.description = description;
        this.mole = mole;
        this.progressBar = progressBar;
        this.cropIndex = cropIndex;
        this.cropLeft = cropLeft;
        this.cropTop = cropTop;
        this.cropRight = cropRight;
        this.isSpotType = isSpotType;
        useRectCrop = false;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Stays false unless every step completes, which makes onPostExecute skip the follow-up
        // task.
        Boolean success = false;
        try {
            SyncedRecord.EntityType eventEntityType = imageType == 0 ? SyncedRecord.EntityType.IMAGE : SyncedRecord.EntityType.BODY_PART_IMAGE;
            AppLogger.logEvent(activity, "cropping tbp image in serial imaging",
                    AppLogger.ActionType.update, eventEntityType, AppLogger.Severity.information, "");
            File croppedImage = CameraActivity.createImageFile(activity, imageType, true);
            // croppedPath is replaced by the new thumbnail file's path with its first character
            // removed; the caller's value is not used.
            croppedPath = croppedImage.getAbsolutePath().substring(1);
            Bitmap bitmapTbp = BitmapFactory.decodeFile(sourcePath);
            if (bitmapTbp == null) {
                throw new IOException("could not decode image at " + sourcePath);
            }
            File resizedImage = CameraActivity.createImageFile(activity, imageType, false);
            // sourcePath is likewise reassigned, to the file that will hold the cropped full-size
            // bitmap, so after this method it no longer names the input image.
            sourcePath = resizedImage.getAbsolutePath().substring(1);

            Log.i("imageCropTask", bitmapTbp.getWidth() + " " + bitmapTbp.getHeight() + " " + cropRect.left + " "
                    + cropRect.top + " " + cropRect.width() + " " + cropRect.height());
            // Rectangle values are truncated to ints; Bitmap.createBitmap throws
            // IllegalArgumentException when the region leaves the bitmap, e.g. left 900 and width
            // 200 on a 1000-pixel-wide image, and the catch below handles it.
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmapTbp, (int)cropRect.left, (int)cropRect.top, (int)cropRect.width(), (int)cropRect.height());
            BitmapUtils.saveBitmap(activity, sourcePath, resizedBitmap);
            FileOutputStream cropFOS = new FileOutputStream(croppedPath);
            try {
                // The thumbnail gets the same width and height, so a non-square crop is stretched;
                // it is written as JPEG at quality 80 and then recycled.
                Bitmap squareResizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, activity.getResources().getInteger(R.integer.sync_width_thumbnail),
                        activity.getResources().getInteger(R.integer.sync_width_thumbnail), true);
                squareResizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, cropFOS);
                squareResizedBitmap.recycle();
            } finally {
                // finally closes the stream even if scaling or compression throws.
                cropFOS.close();
            }
            success = true;
        } catch (OutOfMemoryError | IOException | IllegalArgumentException e) {
            if (e instanceof OutOfMemoryError) {
                AppLogger.logError(activity, (OutOfMemoryError) e, this.getClass(), "caught OutOfMemoryError at doInBackground in ImageCropTask. "
                        + "Error is: " + e.getLocalizedMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, "", "", "failure", AppLogger.Severity.warning);
            } else if (e instanceof IOException) {
                AppLogger.logFailure(activity, (Exception) e, this.getClass(), "caught IOException while executing background thread"
                        + "in ImageCropTask in ImageCropActivity: " + ((IOException) e).getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, "", "");
            } else {
                AppLogger.logFailure(activity, (Exception) e, this.getClass(), "caught IllegalArgumentException while executing background thread"
                        + "in ImageCropTask in ImageCropActivity: " + ((IllegalArgumentException) e).getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, "", "");
            }
            // The toast and finish must run on the UI thread because this catch executes on the
            // background thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, activity.getString(R.string.error_storage), Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
            });
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {

        // The progress bar is hidden on both outcomes.
        HttpRequest.setProgressVisible(progressBar, false);
        // task is non-null below because imageType is always the body part type.
        if (success) {
            ImageProcessingTask task = null;
            if (imageType == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()) {
                if (useRectCrop)
                    task = new ImageProcessingTask(this.activity, sourcePath, croppedPath, description, cropIndex, checkupImage, sessionInfo, mole, isSpotType);
                else
                    task = new ImageProcessingTask(this.activity, sourcePath, croppedPath, description, cropIndex, cropLeft, cropTop, cropRight, mole, isSpotType);
            }
            // adds the task to the thread pool manager
            if (activity instanceof CameraActivity && ((CameraActivity) activity).serialFragment != null) {
                ((CameraActivity) activity).serialFragment.onImageConfirmed(task, imageType);
            } else {
                // Outside the camera screen's serial flow the follow-up task starts at once on the
                // shared thread pool.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        Log.i("imageCropTask", "ImageCropTask");
        HttpRequest.setProgressVisible(progressBar, true);
    }
}
