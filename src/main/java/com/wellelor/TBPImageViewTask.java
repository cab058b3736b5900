/*
 * Fetches the full-size picture of one body part image off the UI thread, stores it in the local
 * database and hands it to the viewing activity. onPreExecute runs first on the UI thread and
 * shows progress, computes the target width and builds url_image, both of which doInBackground
 * reads. doInBackground returns early when a full-size blob is already stored; otherwise it
 * downloads, rescales, compresses and saves the image. onPostExecute then shows the image or a
 * toast.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.drmolescope.R;

import java.io.ByteArrayOutputStream;

/**
 * An Async Task that loads fullsize images from server and saves them locally (as blob)
 */

class TBPImageViewTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Built from the base URL plus the image's relative path; its extension also picks the
     * compression format.
     */
    private String url_image;
    /**
     * Replaced in doInBackground by the database copy, so the later steps and onPostExecute see
     * the stored record, or null.
     */
    private BodyPartImage image;
    private Context context;
    /**
     * Set only when the context is FullBodyImagingViewActivity; otherwise it is still null when
     * passed to showProgress in onPostExecute.
     */
    private View progressView;
    /**
     * Target width in pixels: the screen width minus the vertical margin on both sides, e.g. 1080
     * - 2 * 16 = 1048.
     */
    private int width;

    TBPImageViewTask(Context context, BodyPartImage image)
    {
        this.context = context;
        this.image = image;
    }

    @Override
    protected void onPreExecute() {

        if(context instanceof FullBodyImagingViewActivity) {
            progressView = ((FullBodyImagingViewActivity) context).findViewById(R.id.progressBar);
            String msg = context.getString(R.string.progress_image_server);
            HttpRequest.showProgress(progressView, true, msg);
        }

        int margins = (int) context.getResources().getDimension(R.dimen.activity_vertical_margin);
        width = context.getResources().getDisplayMetrics().widthPixels - margins * 2;

        url_image = WelleLorApplication.BASE_URL + image.getImage();
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        Bitmap bitmapSmall, bitmapFullsize = null;
        ByteArrayOutputStream baos;
        int height;

        BodyPartDatabaseHandler db = BodyPartDatabaseHandler.getInstance(context);
        // Reloads the record so that its stored full-size blob and thumbnail can be checked; a
        // missing record ends the task with false.
        image = db.getImage(image);

        if(image != null) {


            if(image.getFullsize() != null && image.getFullsize().length > 0)
            //already stored locally
                return true;

            // The download is tried only when shouldConnect allows it; otherwise bitmapFullsize
            // stays null and the task fails.
            if(HttpRequest.shouldConnect(context, true)) {
                bitmapFullsize = HttpRequest.getImage(context, url_image, width);
            }
            // A download no wider than the thumbnail sync width is rejected, recycled and reported
            // as failure.
            if(bitmapFullsize != null
                    && bitmapFullsize.getWidth() > context.getResources().getInteger(R.integer.sync_width_thumbnail)) {

                // Keeps the aspect ratio at the target width: a 2000x1500 download at width 1048
                // gives 1500 / 2000 * 1048 = 786.
                height = (int) (bitmapFullsize.getHeight() * 1.0f / bitmapFullsize.getWidth() * width);

                //scale the image to the available screen width
                bitmapSmall = Bitmap.createScaledBitmap(bitmapFullsize, width, height, true);
                if (bitmapSmall != null) {


                    Bitmap.CompressFormat format;
                    // The match is case-sensitive, so any other ending, including upper-case .PNG,
                    // is stored as JPEG.
                    if(url_image.endsWith(".png"))
                        format = Bitmap.CompressFormat.PNG;
                    else
                        format = Bitmap.CompressFormat.JPEG;


                    baos = new ByteArrayOutputStream();
                    ImageUtils.compressImage(bitmapSmall, 1000000, format, baos);
                    byte[] fullsize = baos.toByteArray();
                    image.setFullsize(fullsize);

                    //store thumbnail only in case coming from push notification and there is no thumbnail
                    if (context instanceof PushNotificationActivity && image.getThumbnail().length == 0) {
                        final int dimen = (int) context.getResources().getDimension(R.dimen.thumbnail_size);
                        // Decodes the compressed bytes back and center-crops a square of the
                        // thumbnail size; the recycle option frees the decoded bitmap.
                        Bitmap bitmapThumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length), dimen, dimen, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                        baos = new ByteArrayOutputStream();
                        bitmapThumbnail.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                        byte[] thumbnail = baos.toByteArray();
                        image.setThumbnail(thumbnail);
                    }
                    // Saves the record with its new full-size blob, plus the thumbnail when one
                    // was made.
                    db.addImage(image);
                }

                if (bitmapSmall != null)
                    bitmapSmall.recycle();

                // Reports success even when no scaled bitmap was produced.
                return true;
            }
            else if (bitmapFullsize != null)
                bitmapFullsize.recycle();
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        HttpRequest.showProgress(progressView, false);

        if (result) {
            if(context instanceof FullBodyImagingViewActivity){
                if(image != null)
                    ((FullBodyImagingViewActivity) context).setImage(image);
                else
                    ((Activity)context).finish();

            }
        } else if (image == null || image.getFullsize() == null || image.getFullsize().length == 0) {
            // On failure with no cached full-size image, the toast depends on the backup
            // preference, which counts as true when unset.
            boolean canUpload = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(context.getString(R.string.key_preference_backup), true);

            if(!canUpload)
                Toast.makeText(context, R.string.error_image_fullsize_download, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, R.string.error_image_download, Toast.LENGTH_LONG).show();
        }
    }
}
