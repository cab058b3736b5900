/*
 * Shows a stored image's annotation bitmap in a crop view and, once the user confirms, cuts out
 * the chosen rectangle, writes a full-size file and a square thumbnail, and passes both paths to
 * an ImageProcessingTask. onCreate finds the item by the ssid and uuid in the intent and decodes
 * its annotation bytes. It then waits for the first pre-draw to read the view size and set the
 * crop mode. The next action starts ImageCropTask, whose onPreExecute captures the crop rectangle
 * on the UI thread before doInBackground maps it into bitmap pixels. Retake works only while no
 * crop task exists; it runs a DeleteHandler task for the item and reopens the camera. Stopping the
 * screen releases the bitmap unless a crop has begun, and restarting it closes it.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.drmolescope.R;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCropActivity extends BaseActivity {
    /**
     * Starts as the decoded annotation image; doInBackground replaces it in turn with the
     * full-size file or a downloaded image, then the crop, then the thumbnail.
     */
    private Bitmap bitmap;
    /**
     * Ordinal of SnapItem.ImageType read from the intent, or -1 when the extra is missing, which
     * makes onCreate finish.
     */
    private int imageType;
    /**
     * An Answer for microimage and clinical types, a BodyPartImage for body part images; later
     * instanceof checks use it to choose the crop mode, the retake extras and the processing task.
     */
    private SnapItem imageItem;
    /**
     * Set in the first pre-draw; the crop task divides the bitmap width by viewWidth to turn view
     * coordinates into pixels.
     */
    private int viewWidth;
    private int viewHeight;
    private CropImageView cropView;
    /**
     * Null until onPreExecute reads it on the UI thread; doInBackground then reads it on the
     * worker thread.
     */
    private RectF cropRect;
    /**
     * May arrive as an intent extra naming a file to crop from; doInBackground then overwrites it
     * with the path of the new full-size output.
     */
    private String fullSizePath;
    private String thumbnailPath;

    /**
     * Non-null once the next action is pressed; it blocks retake and stops onStop from recycling
     * the bitmap the task still uses.
     */
    private ImageCropTask cropTask;


    /**
     * After a sync, swaps the item for the current stored copy and keeps it in the same type
     * branch.
     */
    @Override
    protected void onSyncComplete() {
        if (imageItem instanceof Answer) {
            imageItem = ImageRepository.getInstance(this).findExistingImage((Answer) imageItem);
        } else if (imageItem instanceof BodyPartImage)
            imageItem = BodyPartDatabase.getInstance(this).findExistingImage((BodyPartImage) imageItem);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        MenuHandler.initAppContext(this);
        fullSizePath = getIntent().getStringExtra(getResources().getString(R.string.intent_fullsize));
        int ssid = getIntent().getIntExtra(getString(R.string.ssid), -1);
        String uuid = getIntent().getStringExtra(getString(R.string.uuid));
        imageType = getIntent().getIntExtra(getString(R.string.type), -1);


        // Microimage and clinical images are looked up in ImageRepository as Answer records, and
        // body part images in BodyPartDatabase; the probe object carries only ssid and uuid.
        if ((imageType == SnapItem.ImageType.MICROIMAGE.ordinal() || imageType == SnapItem.ImageType.CLINICAL.ordinal())) {
            Answer ans = new Answer();
            ans.setSsid(ssid);
            ans.setUuid(uuid);
            imageItem = ImageRepository.getInstance(this).findExistingImage(ans);
        } else if (imageType == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()) {
            BodyPartImage bpImg = new BodyPartImage();
            bpImg.setSsid(ssid);
            bpImg.setUuid(uuid);
            imageItem = BodyPartDatabase.getInstance(this).findExistingImage(bpImg);
        }
        //if no image was found something went wrong and we have nothing to do here
        if (imageItem == null || imageType == -1) {
            finish();
        } else {
            byte[] annotation = null;
            if ((imageType == SnapItem.ImageType.MICROIMAGE.ordinal() || imageType == SnapItem.ImageType.CLINICAL.ordinal())) {
                annotation = ((Answer) imageItem).getAnnotationData();
            } else if (imageType == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()) {
                annotation = ((BodyPartImage) imageItem).getAnnotationData();
            }

            // A missing annotation becomes an empty array, so decodeByteArray returns null instead
            // of failing on a null array, and the check below closes the screen.
            if (annotation == null)
                annotation = new byte[0];
            bitmap = BitmapFactory.decodeByteArray(annotation, 0, annotation.length);
            if (bitmap == null) {
                finish();
                return;
            }
            cropView = findViewById(R.id.imageView);
            cropView.setImageBitmap(bitmap);
            final ViewTreeObserver vto = cropView.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    // will be called before the first frame is drawn, when we got final dimensions of the view
                    // so, we can get dimensions and use it
                    viewWidth = (cropView.getMeasuredWidth() - ((int) getResources().getDimension(R.dimen.crop_handle_size) * 2));
                    // Both sizes leave out one handle size on each side, e.g. a 1080 px wide view
                    // with 24 px handles gives viewWidth 1032.
                    viewHeight = (cropView.getMeasuredHeight() - ((int) getResources().getDimension(R.dimen.crop_handle_size) * 2));
                    cropView.setMinFrameSizeInPx((int) getResources().getDimension(R.dimen.min_width_image));

                    // Answers are cropped to a square, while body part images allow any aspect
                    // ratio.
                    if (imageItem instanceof Answer)
                        cropView.setCropMode(CropImageView.CropMode.SQUARE);
                    else
                        cropView.setCropMode(CropImageView.CropMode.FREE);

                    // Removing the listener makes this setup run only once; returning true lets
                    // the frame draw.
                    cropView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });


        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.image_crop, menu);
        MenuItem retakeMenuItem = menu.findItem(R.id.action_retake);
        // Retake stays visible unless the caller passes false for the allow-retake extra.
        boolean allowRetake = getIntent().getBooleanExtra(getResources().getString(R.string.intent_allow_retake),true);
        retakeMenuItem.setVisible(allowRetake);

        MenuHandler.tintMenuItem(menu, R.id.action_retake);
        MenuHandler.tintMenuItem(menu, R.id.action_next);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //check what button is pressed
        switch (id) {
            case R.id.action_next:
                // The progress bar takes the menu item's place while the task runs on the shared
                // thread pool.
                item.setActionView(findViewById(R.id.progressBar));
                cropTask = new ImageCropTask();
                cropTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case R.id.action_retake:
                // Retake is ignored after cropping starts. Body part images also pass their site,
                // facing and laterality so the new photo keeps the same placement.
                if (cropTask == null) {
                    Intent intent = new Intent(this, CameraActivity.class);
                    intent.putExtra(getString(R.string.image_type), imageType);
                    if (imageItem instanceof Answer) {
                        DeleteHandler.DeleteTask confirmationTask = new DeleteHandler(this, (Answer) imageItem).new DeleteTask();
                        HttpRequest.executeTask(this, confirmationTask);

                    } else if (imageItem instanceof BodyPartImage) {
                        DeleteHandler.DeleteTask confirmationTask = new DeleteHandler(this, (BodyPartImage) imageItem).new DeleteTask();
                        HttpRequest.executeTask(this, confirmationTask);

                        intent.putExtra(getString(R.string.body_site), ((BodyPartImage) imageItem).getBodySite());
                        intent.putExtra(getString(R.string.facing), ((BodyPartImage) imageItem).getFacing());
                        intent.putExtra(getString(R.string.body_side), ((BodyPartImage) imageItem).getLaterality());
                    }
                    startActivity(intent);
                    // Finishing takes this screen off the back stack behind the camera.
                    finish();
                    break;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The view is cleared before recycling so it never draws a recycled bitmap. onRestart
        // closes the activity, so a stopped screen is never shown again with its bitmap released.
        // Once a crop task has started it uses the bitmap, so it is then left in place.
        cropView.setImageBitmap(null);
        if (cropTask == null) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        finish();
    }

    /**
     * Sets RESULT_OK before finishing; a plain finish leaves the caller with the default
     * RESULT_CANCELED.
     */
    void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Returns null until a crop task's onPreExecute has run.
     */
    public RectF getCropRect() {
        return cropRect;
    }

    /**
     * onPreExecute runs on the UI thread before doInBackground, so cropRect and the greyed preview
     * are in place first; the Boolean result tells onPostExecute whether the files were written.
     */
    private class ImageCropTask extends AsyncTask<Void, Void, Boolean> {

        private int cropViewWidth;

        @Override
        protected Boolean doInBackground(Void... params) {
            final Activity host = ImageCropActivity.this;
            String debugMessage = "";
            try {
                // The item's title serves as context for the failure log and as one condition for
                // downloading the image.
                if (imageItem instanceof Answer)
                    debugMessage = ((Answer) imageItem).getTitle();
                else if (imageItem instanceof BodyPartImage)
                    debugMessage = ((BodyPartImage) imageItem).getTitle();
                // A full-size file path comes first. Otherwise the image is downloaded only when
                // the measured area isn't square and the title is non-empty. If the download
                // returns null, the annotation bitmap is kept.
                if (fullSizePath != null) {
                    bitmap = BitmapFactory.decodeFile(fullSizePath);
                    if (bitmap == null) {
                        throw new IOException("could not decode image at " + fullSizePath);
                    }
                } else if (viewWidth != viewHeight && debugMessage != null && !debugMessage.isEmpty()) {
                    String connectUrl = WelleLorApplication.baseUrl;
                    Bitmap loadedBitmap = HttpRequest.loadObjectBitmap(host, imageItem,
                            getResources().getDimension(R.dimen.max_width_image));
                    if (loadedBitmap != null)
                        bitmap = loadedBitmap;
                }

                thumbnailPath = CameraActivity.createImageFile(host, imageType, true).getAbsolutePath().substring(1);
                fullSizePath = CameraActivity.createImageFile(host, imageType, false).getAbsolutePath().substring(1);
                // The ratio comes from widths only, e.g. a 3000 px bitmap over a viewWidth of 1032
                // gives about 2.907, so a crop left edge of 100 becomes x 290.
                float ratio = (1.0f * bitmap.getWidth()) / viewWidth;
                int width = (int) (cropRect.width() * ratio);
                int height = (int) (cropRect.height() * ratio);
                int x = (int) (cropRect.left * ratio);
                int y = (int) (cropRect.top * ratio);
                // Width and height are clamped so the rectangle stays inside the bitmap, since
                // Bitmap.createBitmap throws when x + width or y + height exceeds the source.
                if (width + x > bitmap.getWidth()) {
                    width = bitmap.getWidth() - x;
                }
                if (height + y > bitmap.getHeight()) {
                    height = bitmap.getHeight() - y;
                }
                // The crop is saved at full resolution before it is scaled down for the thumbnail.
                bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
                BitmapUtils.saveBitmap(ImageCropActivity.this, fullSizePath, bitmap);

                //save small image
                FileOutputStream fos = new FileOutputStream(thumbnailPath);
                try {
                    // The thumbnail is a square with sync_width_thumbnail on both sides, so a
                    // non-square crop is stretched. It is written as JPEG at quality 80, and the
                    // finally closes the stream even if compress throws.
                    bitmap = Bitmap.createScaledBitmap(bitmap, getResources().getInteger(R.integer.sync_width_thumbnail),
                            getResources().getInteger(R.integer.sync_width_thumbnail), true);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                } finally {
                    fos.close();
                }
                bitmap.recycle();
                return true;
            } catch (final OutOfMemoryError | IOException e) {
                if (e instanceof OutOfMemoryError) {
                    AppLogger.logError(host, (OutOfMemoryError) e, getClass(), "caught OutOfMemoryError at doInBackground in ImageCropTask. Error is: " + e.getLocalizedMessage(),
                            -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, "", "", "failure", AppLogger.Severity.warning);
                } else {
                    AppLogger.logFailure(host, (Exception) e, getClass(), "caught IOException while executing background thread" +
                                    "in ImageCropTask in ImageCropActivity: " + ((IOException) e).getMessage(),
                            -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, "", debugMessage);
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        String error = getString(R.string.error_storage);
                        Toast.makeText(host, error, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });


                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Both branches start ImageProcessingTask with the two new paths. Body part images
            // also pass the total-body flag from shared preferences, which is false when unset.
            if (result && imageItem instanceof Answer) {
                HttpRequest.executeTaskOn(ImageCropActivity.this,
                        new ImageProcessingTask(ImageCropActivity.this,
                                (Answer) imageItem, fullSizePath, thumbnailPath),
                        AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (result && imageItem instanceof BodyPartImage) {
                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                boolean isTotalBody = sharedPref.getBoolean(getString(R.string.total_body_2), false);
                HttpRequest.executeTaskOn(ImageCropActivity.this,
                        new ImageProcessingTask(ImageCropActivity.this,
                                (BodyPartImage) imageItem, fullSizePath, thumbnailPath, isTotalBody),
                        AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        protected void onPreExecute() {
            // The rectangle is captured on the UI thread before cropping is turned off and the
            // preview is replaced.
            cropRect = cropView.getActualCropRect();
            //disable crop functionality
            cropView.setCropEnabled(false);
            //draw a frame around the crop rect and grey out the area outside of it
            final Bitmap b = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(b);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(getResources().getDimension(R.dimen.crop_stroke_size));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(cropRect, paint);
            // The frame is drawn first; clipping with DIFFERENCE then limits the grey fill to the
            // area outside the rectangle.
            canvas.clipRect(cropRect, Region.Op.DIFFERENCE);
            canvas.drawColor(ContextCompat.getColor(ImageCropActivity.this, R.color.greyTransparent));

            //set modified image to view
            cropView.setImageBitmap(b);
            cropViewWidth = cropView.getWidth();
        }
    }
}
