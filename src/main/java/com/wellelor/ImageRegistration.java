/*
 * Estimates, for each Answer in a list, a three-value transform against the first image, using
 * native routines from the image_registration library on OpenCV matrices. The constructor starts a
 * RegistrationTask on the thread pool. The task sets index 0 as the reference when it decodes and
 * registers each later image. An image that can't be decoded gets zeros, so transforms stays
 * index-aligned with the list. If the thumbnail pass yields no nonzero transform, the list is
 * cleared and the pass is repeated with full-size annotation data. When finished, a WoundActivity
 * host is told to update its rotation.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ImageRegistration {
    static {
        // Loads the native library once when the class loads; the two native methods need it
        // before they can be called.
        System.loadLibrary("image_registration");
    }

    /**
     * Holds one transform per input image in list order; the third element is an angle in radians,
     * as getRotationDegrees shows.
     */
    private List<double[]> transforms = new ArrayList<>();


    /**
     * Returns at once; transforms fill in asynchronously, first from thumbnails.
     */
    public ImageRegistration(Activity context, List<Answer> answers) {
        RegistrationTask task = new RegistrationTask(context, answers, false);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies the bitmap into an RGBA Mat, then converts it to a three-channel RGB Mat, which is
     * what the native methods receive by address.
     */
    private Mat toMat(Bitmap bitmap) {
        Mat matImage = new Mat(bitmap.getWidth(), bitmap.getHeight(), CvType.CV_8UC4);
        Mat newMat = new Mat();
        Utils.bitmapToMat(bitmap, matImage, false);
        Imgproc.cvtColor(matImage, newMat, Imgproc.COLOR_RGBA2RGB, 3);
        return newMat;
    }

    public native double[] RegisterImage(long addr);

    public native void SetReferenceImage(long addr);

    /**
     * Returns zeros for an index not yet filled, so callers may ask before registration completes.
     */
    public double[] getTransform(int i) {
        if (transforms.size() > i)
            return transforms.get(i);
        else
            return new double[]{0, 0, 0};
    }

    /**
     * Converts the third element of each transform to degrees, e.g. 0.0175 rad gives about 1.0.
     */
    public List<Float> getRotationDegrees() {
        List<Float> rotationDegrees = new ArrayList<>();
        for (double[] transform : transforms) {
            rotationDegrees.add((float) Math.toDegrees(transform[2]));
        }
        return rotationDegrees;
    }

    public void addImage(Bitmap image) {
        Mat newMat = toMat(image);
        long mat = newMat.getNativeObjAddr();
        transforms.add(RegisterImage(mat));
    }

    public void addReferenceImage(Bitmap image) {
        Mat newMat = toMat(image);
        long mat = newMat.getNativeObjAddr();
        SetReferenceImage(mat);
        // The reference gets a zero transform so its index matches the image list.
        transforms.add(new double[]{0, 0, 0});
    }


    private class RegistrationTask extends AsyncTask<Void, Void, Boolean> {
        private List<Answer> images;
        private Activity activity;
        private boolean fullSize;

        public RegistrationTask(Activity activity, List<Answer> images, boolean fullSize) {
            this.activity = activity;
            this.images = images;
            this.fullSize = fullSize;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Bitmap bitmap;
            for (int i = 0; i < images.size(); i++) {
                bitmap = null;
                // The thumbnail pass decodes imageData from the given Answers. The full-size pass
                // reloads each Answer by ssid, decodes its annotation data and scales wider images
                // down to image_size_registration width, keeping the aspect ratio. For example,
                // 4000x3000 with a limit of 1000 becomes 1000x750.
                if (!fullSize) {
                    SnapItem answer = images.get(i);
                    if (answer.getImageData() != null && answer.getImageData().length > 0) {
                        bitmap = BitmapFactory.decodeByteArray(answer.getImageData(), 0,
                                answer.getImageData().length);
                    }
                } else {
                    SnapItem answer = ImageRepository.getInstance(activity).getImageById(images.get(i).getSsid());
                    if (answer != null && answer.getAnnotationData() != null && answer.getAnnotationData().length > 0) {
                        bitmap = BitmapFactory.decodeByteArray(answer.getAnnotationData(), 0,
                                answer.getAnnotationData().length);

                        int maxFullsizeImageWidth = activity.getResources().getInteger(R.integer.image_size_registration);
                        if (bitmap != null && bitmap.getWidth() > maxFullsizeImageWidth) {
                            bitmap = Bitmap.createScaledBitmap(bitmap, maxFullsizeImageWidth,
                                    (int) (maxFullsizeImageWidth * 1.0f * bitmap.getHeight() / bitmap.getWidth()), true);
                        }
                    }
                }
                if (i == 0 && bitmap != null)
                    addReferenceImage(bitmap);
                else if (bitmap != null) {
                    addImage(bitmap);
                } else {
                    transforms.add(new double[]{0, 0, 0});
                }
            }
            // Success means at least one transform has a component above 0.01 in magnitude. Each
            // later image whose transform is near zero is logged together with the reference's
            // ssid and uuid.
            boolean success = false;
            for (int i = 0; i < transforms.size(); i++) {
                double[] transform = transforms.get(i);
                if (Math.abs(transform[0]) > 0.01 || Math.abs(transform[1]) > 0.01 || Math.abs(transform[2]) > 0.01)
                    success = true;
                else if (i > 0) {
                    String size = fullSize ? "fullsize" : "thumbnail";
                    AppLogger.logResult(activity, "image registration failed on size:" + size, AppLogger.ActionType.update, SyncedRecord.EntityType.IMAGE, -1, "-1", "failure", AppLogger.Severity.warning);
                    AppLogger.logSuccess(activity, "reference image for the failed registration task",
                            AppLogger.ActionType.update, SyncedRecord.EntityType.IMAGE, images.get(0).getSsid(), images.get(0).getUuid());

                    AppLogger.logSuccess(activity, "registered image for the failed registration task",
                            AppLogger.ActionType.update, SyncedRecord.EntityType.IMAGE, images.get(i).getSsid(), images.get(i).getUuid());
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            HttpRequest.setProgressVisible(activity.findViewById(R.id.swipeRefreshLayout), false);
            // A failed thumbnail pass clears transforms and retries once at full size; the
            // full-size pass never retries, so there are at most two passes.
            if (!fullSize && !success) {
                transforms = new ArrayList<>();
                RegistrationTask task = new RegistrationTask(activity, images, true);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                if (activity instanceof WoundActivity)
                    ((WoundActivity) activity).updateRegistrationRotation();
            }
        }

        @Override
        protected void onPreExecute() {
            HttpRequest.setProgressVisible(activity.findViewById(R.id.swipeRefreshLayout), true);

        }
    }

}
