/*
 * Downloads an image's annotation overlay on a background thread and saves it as PNG bytes on the
 * Image and in the image database, then asks the host activity to redraw. onPreExecute runs on the
 * UI thread to build the URL and the target width. doInBackground fetches the bitmap at that
 * width, and onPostExecute stores it.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.drmolescope.R;

import java.io.ByteArrayOutputStream;

class ShowAnnotationTask extends AsyncTask<Void, Void, Boolean> {
    private Bitmap annotationBitmap;
    private Image image;
    private ProgressBar progressBar;
    private int width;
    private Activity context;
    private String url_annotation;

    public ShowAnnotationTask(Activity context, Image image) {
        super();
        this.context = context;
        this.image = image;
    }

    @Override
    protected void onPreExecute() {
        progressBar = context.findViewById(R.id.progressBar);
        HttpRequest.showProgress(progressBar, true);
        url_annotation = WelleLorApplication.BASE_URL + image.getAnnotation_image();
        // Drop any suffix between "_ann" and ".png"
        url_annotation = url_annotation.replaceAll("_ann.*\\.png", "_ann.png");
        int margin = (int)context.getResources().getDimension(R.dimen.activity_vertical_margin);
        int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The bitmap is sized to the screen width minus the vertical margin on both sides, e.g.
        // 1080 px with a 48 px margin gives 984 px.
        width = displayWidth  - (margin * 2);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        annotationBitmap = HttpRequest.getImage(context, url_annotation, width);
        boolean success = annotationBitmap != null;
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        HttpRequest.showProgress(progressBar, false);
        if (success && progressBar.getVisibility() == View.VISIBLE) {
            byte[] annotation;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if(annotationBitmap != null)
                annotationBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            // The PNG bytes replace the image's annotation, and addImage then saves the whole
            // image.
            annotation = stream.toByteArray();
            image.setAnnotation(annotation);
            ImageDatabaseHandler db = ImageDatabaseHandler.getInstance(context);
            db.addImage(image);
            // Only these two activity types are told to redraw; any other host gets the saved data
            // without a refresh.
            if (context instanceof DiagnosisActivity) {
                ((DiagnosisActivity)context).show();
            } else if (context instanceof ImageViewActivity) {
                ((ImageViewActivity)context).show();
            }
        }
    }
}
