/*
 * Background task that makes sure an image record has full-size bytes. It reloads the record from
 * its local database and succeeds at once if bytes are already stored. Otherwise it downloads
 * BASE_URL plus the image path at screen width, rescales it, compresses it under about 1 MB and
 * saves it back. onPostExecute then refreshes the host screen by activity type, or reports the
 * failure and may close the activity. The static cancel and error flags are shared by every
 * instance: cancel() makes later tasks skip their work, reset() clears both, and error limits the
 * failure toast to once until cleared.
 */
package com.wellelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.drmolescope.R;

import java.io.ByteArrayOutputStream;

public class ImageViewTask extends AsyncTask<Void, Void, Boolean> {

    private BaseActivity context;
    private GalleryImage image;
    private View progressView;
    private ImageView imageView;
    private ImageDatabaseHandler imageDB;
    private int width;
    /**
     * Static, so one cancel() or error affects every task in the process.
     */
    private static boolean cancel, error;

    /**
     * Only ABCD, ImageView and QuickSnap hosts clear an earlier cancel here; for other hosts a
     * pending cancel still applies.
     */
    public ImageViewTask(BaseActivity context, View progressView, GalleryImage image) {

        this.context = context;
        this.progressView = progressView;
        this.image = image;

        if (context instanceof  ABCDActivity || context instanceof  ImageViewActivity || context instanceof QuickSnapActivity)
            cancel = false;
    }

    /**
     * Always clears cancel; imageView is the target view some hosts fill on success.
     */
    public ImageViewTask(BaseActivity context, View progressView, Image image, ImageView imageView) {

        this.context = context;
        this.progressView = progressView;
        this.image = image;
        this.imageView = imageView;
        cancel = false;
    }

    @Override
    protected void onPreExecute() {

        int padding = (int) context.getResources().getDimension(R.dimen.activity_vertical_margin);
        // Target width is the screen width minus the vertical margin on both sides, e.g. 1080 -
        // 2*16 = 1048 px.
        width = context.getResources().getDisplayMetrics().widthPixels - padding * 2;

        String text = (context instanceof WoundActivity) ? "" : context.getString(R.string.progress_image_server);
        if (!(context instanceof ImageViewActivity))
            HttpRequest.showProgress(progressView, true, text);

        imageDB = ImageDatabaseHandler.getInstance(context);

        // A DiagnosisActivity target view is set up with the false flag before the download runs.
        if (context instanceof DiagnosisActivity && imageView != null)
            ((DiagnosisActivity) context).setImageView(imageView, (Image) image, false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Cancel is checked only here, so a task already past this point runs to completion.
        if (cancel)
            return false;

        // Image records come from ImageDatabaseHandler and other gallery images from
        // GalleryDatabaseHandler; a missing record fails the task.
        if (image instanceof Image)
            image = imageDB.getImage((Image) image);
        else
            image = GalleryDatabaseHandler.getInstance(context).getImage(image);

        if (image == null)
            return false;

        String url = WelleLorApplication.BASE_URL + image.getImage();
        // Stored full-size bytes mean success with no network use; this path skips the setImage
        // call below.
        if (image.getFullsize() != null && image.getFullsize().length > 0)
            return true;

        Bitmap bitmap = null;
        if (HttpRequest.shouldConnect(context, true))
            bitmap = HttpRequest.getImage(context, url, width);

        // A missing bitmap, or one no wider than the thumbnail sync width, counts as a failure; it
        // is recycled first.
        if (bitmap == null || bitmap.getWidth() <= context.getResources().getInteger(R.integer.sync_width_thumbnail)) {
            if (bitmap != null)
                bitmap.recycle();
            return false;
        }

        float factor = bitmap.getHeight() * 1.f / bitmap.getWidth();
        // Keeps the aspect ratio at the target width: 2000x1500 at 1048 px gives factor 0.75 and
        // height 786.
        bitmap = Bitmap.createScaledBitmap(bitmap, width, (int) (factor * width), true);

        if (bitmap != null) {

            // PNG only when the URL ends in ".png"; with the 1,000,000-byte limit, quality steps
            // down by 10 until the bytes fit.
            Bitmap.CompressFormat format = url.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // limit the size of downloaded images - images can be quite large
            ImageUtils.compressImage(bitmap, 1000000, format, stream);
            byte[] byteArray = stream.toByteArray();

            image.setFullsize(byteArray);
            if (image instanceof Image)
                imageDB.addImage((Image) image);
            else
                GalleryDatabaseHandler.getInstance(context).addImage(image);
        }

        // Only Image records become the current image through PageChangeClickListener.Current.
        if (image instanceof Image)
            PageChangeClickListener.Current.setImage(context, (Image) image);

        if (bitmap != null)
            bitmap.recycle();

        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {

        // Hides the progress view except on ImageView and QuickSnap hosts.
        if (!(context instanceof ImageViewActivity) && !(context instanceof QuickSnapActivity))
            HttpRequest.showProgress(progressView, false);

        if (success) {
            // On success, the refresh depends on the host: a content update, or a host-specific
            // call with the image.
            if (context instanceof ImageViewActivity || context instanceof ABCDActivity || (context instanceof QuickSnapActivity && !QuickSnapProfileView.isShowing())) {
                context.updateContent();
            } else if (context instanceof DiagnosisActivity && imageView != null)
                ((DiagnosisActivity) context).setImageView(imageView, (Image) image);

            else if (context instanceof PreviousDiagnosesActivity)
                ((PreviousDiagnosesActivity) context).addDiagnosisImage(imageView, image.getFullsize(), image.getSsid());

            else if (context instanceof ImageCompareActivity)
                ((ImageCompareActivity) context).setImage((Image) image);
            else if (context instanceof SmartSnapImageViewActivity)
                ((SmartSnapImageViewActivity) context).setImageView((Image) image);
        }
        else if (image == null || image.getFullsize() == null || image.getFullsize().length == 0) {

            // The toast appears only when the backup preference is off (its default is on). The
            // flag stays set afterwards, so repeated failures stay silent until cleared.
            if (!error) {
                error = true;
                if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_preference_backup), true))
                    Toast.makeText(context, R.string.error_image_fullsize_download, Toast.LENGTH_LONG).show();
            }

            // QuickSnap restarts itself as root while its profile view is showing; otherwise it
            // clears error, toasts and cancels.
            if (context instanceof QuickSnapActivity) {
                if (QuickSnapProfileView.isShowing())
                    NavigationMenu.startActivityAsRoot((QuickSnapActivity) context, new Intent(context, QuickSnapActivity.class));
                else {
                    error = false;
                    Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();
                    ((QuickSnapActivity) context).cancel();
                }
            }
            else if (!(context instanceof WoundActivity) && !(context instanceof PreviousDiagnosesActivity)) {
                error = false;
                Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();
                context.finish();
            }
        }

        // Dropping these references keeps the finished task from holding the activity and its
        // views.
        progressView = null;
        imageView = null;
        context = null;
    }

    public static void reset() {
        error = false;
        cancel = false;
    }

    public static void cancel() {
        cancel = true;
    }
}
