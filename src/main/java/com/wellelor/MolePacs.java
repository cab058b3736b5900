/*
 * Runs native lesion image processing on Android bitmaps through OpenCV Mats. Each public image
 * method converts the bitmap to a 3-channel BGR Mat, passes the Mat's native address to a native
 * routine that changes it in place, converts the Mat back to a new ARGB_8888 bitmap and releases
 * it. evaluateLesion keeps the size from criterion D in the instance, and getQualityErrorMessage
 * joins the quality flags into one message.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import androidx.preference.PreferenceManager;

import com.drmolescope.R;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class MolePacs {

    static {
        // mole_pacs is always loaded; when OpenCVLoader.initDebug fails, opencv_java3 is loaded
        // first. This class's native methods resolve only if mole_pacs is
        // loaded.
        if (!OpenCVLoader.initDebug()) {
            System.loadLibrary("opencv_java3");
            System.loadLibrary("mole_pacs");
        } else {
            System.loadLibrary("mole_pacs");
        }
    }

    /**
     * One flag per quality problem, read in order by getQualityErrorMessage, which needs at least
     * five entries once it is set.
     */
    private boolean[] qualityIssues;
    private double lesionSize;

    private Mat bitmapToBlurredMat(Bitmap b) {
        // Copies the bitmap as RGBA, then converts it into a new 3-channel BGR Mat, the layout the
        // native routines receive; no blur is applied. tmp is released in finally on success or
        // error, and the caller must release the returned Mat.
        Mat tmp = new Mat(b.getWidth(), b.getHeight(), CvType.CV_8UC4);
        Mat output = new Mat();
        try {
            Utils.bitmapToMat(b, tmp, false);
            Imgproc.cvtColor(tmp, output, Imgproc.COLOR_RGBA2BGR, 3);
            return output;
        } catch (CvException e) {
            throw new CvException(describeException(e));
        } finally {
            tmp.release();
        }
    }

    private String describeException(CvException e) {
        // Returns the message, then the line number and class of the first stack frame inside this
        // class, separated by spaces; with no message or no such frame it returns an empty string.
        if (e != null && e.getMessage() != null) {
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            for (StackTraceElement elem : stackTraceElements) {
                if (elem.getClassName().equals(getClass().getName())) {
                    return e.getMessage() + " " + elem.getLineNumber() + " " + getClass();
                }
            }
        }
        return "";
    }

    private static Typeface symbolFont;
    public static Typeface getSymbolFont(Context context) {
        // Loaded once from the app assets and reused for every caller; the application context is
        // used so no activity is held.
        if (symbolFont == null) {
            symbolFont = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Symbola.ttf");
        }
        return symbolFont;
    }


    private Bitmap matToBitmap(Mat mat)
    {
        Bitmap b = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        try {
            // Converts in place, so the Mat passed in becomes 4-channel RGBA; every caller
            // releases it right after.
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2RGBA, 4);
            Utils.matToBitmap(mat, b);
        } catch (CvException ie) {
            throw new CvException(describeException(ie));
        }
        return b;
    }

    /**
     * Start segmentation of the image.
     * @param image The bitmap to be segmented.
     * @return The segmented image as a bitmap.
     */
    public Bitmap segmentLesion(Bitmap image) {
        Mat tmp = bitmapToBlurredMat(image);
        AutoSegmentation(tmp.getNativeObjAddr());
        Bitmap result = matToBitmap(tmp);
        tmp.release();
        return result;
    }

    /**
     * Crops and enhances micro images, as set in the user's preferences.
     * @param img The bitmap to be processed.
     * @return The processed image as a bitmap.
     */
    public Bitmap processImage(Context context, Bitmap img, int imageType) {
        boolean isMicroImage = imageType == SnapItem.ImageType.MICROIMAGE.ordinal();
        Mat tmp = bitmapToBlurredMat(img);
        // The input bitmap is recycled here, so the caller must not draw or reuse it after this
        // call.
        img.recycle();
        long matAddr = tmp.getNativeObjAddr();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean crop = pref.getBoolean(context.getString(R.string.key_preference_image_crop), true);
        boolean enhance = pref.getBoolean(context.getString(R.string.key_preference_image_enhancement), true);
        AppLogger.logInfo(context, String.format("Image type: %s, Image cropping setting: %s, Image enhancement setting %s", imageType, crop, enhance));

        // Both settings default to true, and only micro images are cropped or enhanced; cropping
        // runs first, so enhancement receives the Mat as cropping left it.
        if (crop) {
            if (isMicroImage) LoadAndCrop(matAddr);
        }
        if (enhance) {
            if (isMicroImage) AutoEnhanceImage(matAddr);
        }
        Bitmap result = matToBitmap(tmp);
        tmp.release();
        return result;
    }

    public String getQualityErrorMessage(Activity context) {
        if (qualityIssues == null) {
            return null;
        }

        // Indexes line up with qualityIssues; the last two flags share one message, and the
        // contains check keeps it from appearing twice.
        final int[] errorMessages = {
                R.string.error_image_focus,
                R.string.error_image_bright,
                R.string.error_image_dark,
                R.string.error_image_crop,
                R.string.error_image_crop,
        };

        String errorMessage = "";

        for(int i = 0; i < errorMessages.length; i++) {
            if (qualityIssues[i] && !errorMessage.contains(context.getString(errorMessages[i]))) {
                errorMessage += context.getString(errorMessages[i]) + " " + context.getString(R.string.and) + " ";
            }
        }
        if (errorMessage.isEmpty()) {
            return null;
        }
        // Cuts the trailing "and" and its space: with focus and dark flagged, "F and D and " loses
        // its last four characters (for an English "and") and trims to "F and D".
        int andStart = errorMessage.length() - context.getString(R.string.and).length() - 1;
        errorMessage = errorMessage.substring(0, andStart).trim();

        errorMessage = String.format(context.getString(R.string.error_image_quality), errorMessage);

        return errorMessage;
    }

    public Bitmap evaluateLesion(Bitmap img, char criterion) {
        Mat tmp = bitmapToBlurredMat(img);
        long matAddr = tmp.getNativeObjAddr();
        // Any other character runs no native step but still returns a converted copy of the image;
        // only D stores a value, in lesionSize.
        if ( 'A' == criterion ) {
            evaluateLesionReflectionAsymmetry(matAddr);
        } else if ( 'B' == criterion) {
            evaluateStructuralShapeIrregularity(matAddr);
        } else if ( 'C' == criterion) {
            evaluateColorAsymmetry(matAddr);
        } else if ( 'D' == criterion) {
            lesionSize = getLesionSize(matAddr);
        }

        Bitmap result = matToBitmap(tmp);
        tmp.release();
        return result;
    }

    public native void evaluateLesionReflectionAsymmetry(long matAddr);
    public native void evaluateStructuralShapeIrregularity(long matAddr);
    public native void evaluateColorAsymmetry(long matAddr);
    public native double getLesionSize(long matAddr);

    /**
     * Crops the image in the given Mat.
     * @param matAddr Address of Mat in memory
     */
    public native int LoadAndCrop(long matAddr);

    /**
     * JNI interface for the function used to enhance the image.
     * @param matAddr Address to the Mat containing the image. Will modify in place.
     */
    public native void AutoEnhanceImage(long matAddr);

    /**
     * Segments the image in the given Mat.
     * @param addr Address of the Mat in memory
     */
    public native void AutoSegmentation(long addr);

}
