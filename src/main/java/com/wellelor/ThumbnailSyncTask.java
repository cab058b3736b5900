/*
 * Downloads a body-part image from the server, scales it to the screen width, and stores it as the
 * record's annotation data in the body-part database. onPreExecute runs first on the main thread:
 * it shows progress, computes the target width and builds the URL used to pick PNG or JPEG. A
 * record that already has annotation data is reported as success without downloading. Results go
 * to a FullBodyImagingViewActivity host for display, or to other hosts as a sync broadcast, and
 * failures show a toast.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.drmolescope.R;

import java.io.ByteArrayOutputStream;

class ThumbnailSyncTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;

    private BodyPartImage imageRecord;

    /**
     * Screen width minus twice the vertical margin; a 1080px screen with a 32px margin gives 1016.
     */
    private int thumbnailWidth;

    /**
     * Used only to choose the compression format from its extension.
     */
    private String imagePath;

    private View progressView;
    
    ThumbnailSyncTask(Context con, BodyPartImage image) {
        context = con;
        imageRecord = image;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        BodyPartDatabase database = BodyPartDatabase.getInstance(context);
        // Replaced by the stored record, or by null when there is none, which leads to false.
        imageRecord = database.findExistingImage(imageRecord);
        if (imageRecord != null) {
            // Annotation data already stored means there is nothing to download.
            if (imageRecord.getAnnotationData() != null && imageRecord.getAnnotationData().length > 0)
                return Boolean.TRUE;
            Bitmap image = null;
            // The image is fetched only when a request may be sent; otherwise image stays null and
            // the task returns false.
            if (HttpRequest.canSendRequestFlagged(context, true))
                image = HttpRequest.loadObjectBitmap(context, imageRecord, thumbnailWidth);
            // Images no wider than sync_width_thumbnail are not stored, and the task returns false
            // for them.
            if (image != null && image.getWidth() > context.getResources().getInteger(R.integer.sync_width_thumbnail)) {
                float factor = 1f * image.getHeight() / image.getWidth();
                // Keeps the aspect ratio: a 2000x1500 image with width 1016 gives factor 0.75 and
                // height 762.
                int thumbnailHeight = (int) (factor * thumbnailWidth);
                Bitmap bitmap = Bitmap.createScaledBitmap(image, thumbnailWidth, thumbnailHeight, true);
                if (bitmap != null) {
                    Bitmap.CompressFormat format = imagePath.endsWith(".png") ?
                        Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    // Paths ending in .png are written as PNG and all others as JPEG; 1000000 is
                    // passed as the limit.
                    BitmapUtils.compressWithinLimit(bitmap, 1000000, format, jpeg);
                    byte[] imageData = jpeg.toByteArray();
                    imageRecord.setAnnotationData(imageData);

                    if (context instanceof PushNotificationActivity) {
                        // For a push notification host whose record has no small image, a square
                        // thumbnail is cut from the compressed bytes and saved at JPEG quality 90.
                        // OPTIONS_RECYCLE_INPUT frees the decoded bitmap.
                        if (imageRecord.getImageData().length == 0) {
                            int size = (int) context.getResources().getDimension(R.dimen.thumbnail_size);
                            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.
                                decodeByteArray(imageData, 0, imageData.length), size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                            ByteArrayOutputStream thumbnailJpeg = new ByteArrayOutputStream();
                            thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, thumbnailJpeg);
                            byte[] thumbnailData = thumbnailJpeg.toByteArray();
                            imageRecord.setImageData(thumbnailData);
                        }
                    }
                    database.insertImage(imageRecord);
                }
                // Both the scaled and the downloaded bitmaps are recycled once their bytes are
                // stored.
                if (bitmap != null)
                    bitmap.recycle();
                image.recycle();
                return Boolean.TRUE;
            }
            if (image != null)
                image.recycle();
        }
        return Boolean.FALSE;
    }

    @Override
    protected void onPreExecute() {
        if (context instanceof FullBodyImagingViewActivity) {
            progressView = ((FullBodyImagingViewActivity) context).findViewById(R.id.progressBar);
            String message = context.getString(R.string.progress_image_server);
            HttpRequest.showProgress(progressView, true, message);
        }
        else if (context instanceof Activity) {
            progressView = ((Activity) context).findViewById(R.id.progressBar);
            HttpRequest.setProgressVisible(progressView, true);
        }
        int padding = (int) context.getResources().getDimension(R.dimen.activity_vertical_margin);
        // Computed on the main thread before doInBackground reads it.
        thumbnailWidth = context.getResources().getDisplayMetrics().widthPixels - padding * 2;
        imagePath = WelleLorApplication.baseUrl + imageRecord.getTitle();
    }

    @Override
    protected void onPostExecute(Boolean value) {
        HttpRequest.setProgressVisible(progressView, false);
        if (value) {
            if (context instanceof FullBodyImagingViewActivity) {
                if (imageRecord != null)
                    ((FullBodyImagingViewActivity) context).showBodyPartImage(imageRecord);
                else
                    ((Activity) context).finish();
            }
            else
                context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
        }
        else {
            if (imageRecord == null || imageRecord.getAnnotationData() == null || imageRecord.getAnnotationData().length == 0) {
                // The backup preference defaults to true and selects which download error message
                // the toast shows.
                boolean useBackupServer = PreferenceManager.getDefaultSharedPreferences(context).
                    getBoolean(context.getString(R.string.key_preference_backup), true);
                if (!useBackupServer)
                    Toast.makeText(context, R.string.error_image_fullsize_download, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, R.string.error_image_download, Toast.LENGTH_LONG).show();
            }
        }
    }
}
