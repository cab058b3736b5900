/*
 * Compresses, crops, tints, rotates, resizes, loads and writes Android bitmaps, and creates
 * uniquely named image files in the app's internal files directory. All compression goes through
 * compressWithinLimit. compressBitmap and compressJpeg call it for JPEG with the default limit,
 * and saveBitmap writes through compressJpeg. resizeImage and rotateAndSave then use saveBitmap to
 * rewrite a file, in place when the source and destination paths match. Decoding from files reads
 * only the bounds first (inJustDecodeBounds), then decodes at a sample size. Apart from one
 * constant, no state is kept, and every method except makeWhiteTransparent returns a new result
 * instead of editing its input.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.drmolescope.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Every member is static, so callers use these helpers without creating an instance.
 */
public class BitmapUtils {

    /**
     * Quality from 0 to 100 used when writing JPEG bytes.
     */
    final static int DEFAULT_INT_COMPRESSION_LEVEL = 75;

    /**
     * A null stream means nothing is written: only the JPEG quality found by the size search is
     * returned. With the 10,000,000-byte default limit, the first quality tried is 95.
     */
    static int compressBitmap(Bitmap bitmap) {
        return compressJpeg(bitmap, null);
    }

    /**
     * Lowers the quality step by step until the compressed size is below maxFileSize,
     * then writes the bitmap at that quality to outputStream if one is given.
     *
     * @return the quality used for the final compression
     */
    static int compressWithinLimit(Bitmap bitmap, int maxFileSize, Bitmap.CompressFormat format, OutputStream outputStream) {
        // A non-positive limit is replaced by 10,000,000 bytes. This exact value also selects the
        // finer JPEG step on the next lines.
        if (maxFileSize <= 0) {
            maxFileSize = 10000000;
        }
        // Counts how far the quality sits below 100. It is incremented before the first attempt,
        // so quality 100 is never tried.
        int intCompressionLevel = 0;
        // JPEG with the default limit steps by 5 (95, 90, …); any other case steps by 10 (90, 80,
        // …). Example: JPEG with maxFileSize 200000 tries 90, then 80, then 70, stopping at the
        // first encoding under 200000 bytes.
        int intSubtraction = format == Bitmap.CompressFormat.JPEG && maxFileSize == 10000000 ? 5 : 10;
        while (true) {
            // A fresh buffer each round, so its size reflects only the current attempt.
            ByteArrayOutputStream testOutputStream = new ByteArrayOutputStream();
            intCompressionLevel += intSubtraction;
            bitmap.compress(format, 100 - intCompressionLevel, testOutputStream);
            // The test is strictly below the limit; an encoding exactly at the limit keeps the
            // loop going.
            if (testOutputStream.size() < maxFileSize) {
                break;
            }
            // Once the level reaches 100 (quality 0), the loop stops even if the output is still
            // too large. This caps it at 20 attempts with step 5, or 10 attempts with step 10.
            if (intCompressionLevel >= 100) {
                break;
            }
        }

        // The bitmap is encoded again at the chosen quality instead of copying the test buffer;
        // with a null stream the call only measures.
        if (outputStream != null) {
            bitmap.compress(format, 100 - intCompressionLevel, outputStream);
        }
        // Returns the quality rather than the level, from 0 up to 95 (step 5) or 90 (step 10).
        return 100 - intCompressionLevel;
    }

    /**
     * Compresses the bitmap as JPEG with the default size limit.
     *
     * @return the quality used for the final compression
     */
    static int compressJpeg(Bitmap bitmap, OutputStream outputStream) {
        // Passing 0 selects the default limit, and with it the 5-point JPEG search.
        return compressWithinLimit(bitmap,0 , Bitmap.CompressFormat.JPEG, outputStream);
    }

    /**
     * Draws a circle whose diameter is the shorter side, filled from the source through an
     * unoffset shader. The circle therefore shows the top-left square of the source, and the
     * corners stay transparent in the new ARGB_8888 bitmap. Example: 400×300 gives 300×300 showing
     * source columns 0–299. Null input gives null.
     */
    static Bitmap cropToCircle(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int shortSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap finalBitmap = Bitmap.createBitmap(shortSize, shortSize, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap,Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);
        // Anti-aliasing softens the circle's edge instead of leaving stair-stepped pixels.
        paint.setAntiAlias(true);
        Canvas c = new Canvas(finalBitmap);
        c.drawCircle(shortSize/2f, shortSize/2f, shortSize/2f, paint);
        return finalBitmap;
    }

    /**
     * Uses the app colour from ThemeHelper as the ring colour.
     */
    static Bitmap circleWithBorder(Context context, Bitmap bitmap) {
        return drawCircleBorder(context, bitmap, ThemeHelper.getAppColor(context));
    }

    static Bitmap drawCircleBorder(Context context, Bitmap bitmap, int borderColour) {
        // A null input comes back as null here and returns before bitmap is dereferenced for the
        // stroke width.
        Bitmap finalBitmap = cropToCircle(bitmap);
        if (finalBitmap == null) {
            return finalBitmap;
        }
        Paint paint = new Paint();
        paint.setColor(borderColour);
        // Stroke width comes from the original width, not the cropped square, and the cast
        // truncates. A 560-px-wide source gives a 10-px ring; sources narrower than 56 px get
        // width 0.
        paint.setStrokeWidth((int)((bitmap.getWidth() / 56f)));
        paint.setStyle(Paint.Style.STROKE);

        // Centre and radius come from the cropped square, so the border matches the image circle.
        Canvas c = new Canvas(finalBitmap);
        // The radius is reduced by half the stroke width so the border stays inside the bitmap
        c.drawCircle(finalBitmap.getWidth()/2f, finalBitmap.getHeight()/2f,
                finalBitmap.getWidth()/2f - paint.getStrokeWidth()/2f, paint);
        return finalBitmap;
    }

    /**
     * Returns a copy of the bitmap with every drawn pixel in the given colour, keeping its alpha.
     * A null bitmap gives null.
     */
    static Bitmap tint(Context context, Bitmap bitmap, int color) {
        if (bitmap == null) {
            return null;
        }
        // The target starts fully transparent, so transparent source pixels stay transparent after
        // drawing.
        Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // With SRC_IN, the filter colour is kept only where the source has coverage, scaled by the
        // source alpha.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(bitmap, 0, 0, paint);
        return tinted;
    }

    /**
     * Builds a prefix from the timestamp, an optional thumbnail label and a label per image type,
     * then creates the empty file on disk. Annotation and signature images get .png; every other
     * type gets .jpg. A type matching no branch keeps only the timestamp prefix. On IOException it
     * logs, shows a toast and returns null.
     */
    public static File createImageFile(Context context, int imageType, boolean createThumbnail){
        File image = null;
        try{
            String fileName = DateFormatter.isoTimestamp(0) + "_";
            String fileType = ".jpg";
            if (createThumbnail){
                fileName += context.getString(R.string.thumbnail) + "_";
            }

            // Types are compared by enum ordinal, so imageType must come from
            // SnapItem.ImageType.ordinal(); reordering the enum changes which label is chosen.
            if ((imageType == SnapItem.ImageType.PROFILE_DOCTOR.ordinal()) ||  (imageType == SnapItem.ImageType.PROFILE_PATIENT.ordinal())){
                fileName += context.getString(R.string.profile_picture);
            }
            else if (imageType == SnapItem.ImageType.ANNOTATION.ordinal()){
                fileName += context.getString(R.string.annotation_image);
                fileType = ".png";
            }
            else if (imageType == SnapItem.ImageType.SIGNATURE.ordinal()){
                fileName += context.getString(R.string.consent_signature);
                fileType = ".png";
            }
            else if (imageType == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()){
                fileName += context.getString(R.string.body_part_image);
            }
            else if (imageType == SnapItem.ImageType.PATHOLOGY.ordinal()){
                fileName += context.getString(R.string.diagnosis_attachment);
            }
            else if (imageType == SnapItem.ImageType.INSURANCE_CARD_FRONT.ordinal()){
                fileName += context.getString(R.string.insurance_card_front);
            }
            else if (imageType == SnapItem.ImageType.INSURANCE_CARD_BACK.ordinal()){
                fileName += context.getString(R.string.insurance_card_back);
            }
            else if (imageType == SnapItem.ImageType.SECONDARY_CARD_FRONT.ordinal()){
                fileName += context.getString(R.string.secondary_card_front);
            }
            else if (imageType == SnapItem.ImageType.SECONDARY_CARD_BACK.ordinal()){
                fileName += context.getString(R.string.secondary_card_back);
            }
            else if (imageType == SnapItem.ImageType.GOVERNMENT_CARD_FRONT.ordinal()){
                fileName += context.getString(R.string.government_photo_id_front);
            }

            // The app's private internal storage, which needs no storage permission.
            File storageDir = context.getFilesDir();
            // createTempFile inserts a generated unique part between prefix and suffix and creates
            // the file, so two calls with the same timestamp still get distinct files.
            image = File.createTempFile(fileName, fileType, storageDir);
        }
        catch (IOException e){
            AppLogger.logWarning(context, e, context.getClass(), "IOException at createImageFile in BitmapUtils: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            Toast.makeText(context, R.string.error_storage, Toast.LENGTH_SHORT).show();
        }
        return image;
    }

    /**
     * Makes the width = height. Takes the inner square of the image
     */
    public static Bitmap cropToSquare(Bitmap srcBitmap) {
        if (srcBitmap == null) {
            return null;
        }
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        // Uses the shorter side and centres the square on the longer axis. Example: 400×300 gives
        // offsets x=50, y=0 and a 300×300 result.
        int extraSize = Math.min(width, height);
        int xStart = (width - extraSize) / 2;
        int yStart = (height - extraSize) / 2;
        return Bitmap.createBitmap(srcBitmap, xStart, yStart, extraSize, extraSize);
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. The stream is not closed here;
     * the caller keeps ownership of it. Any exception is logged and gives an empty array, which
     * looks the same as an empty stream.
     */
    public static byte[] readStreamToBytes(Context context, InputStream inputStream) {
        try {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();

        } catch (Exception ex) {
            String message = ex.getMessage();
            AppLogger.logException(context, ex, BitmapUtils.class, "Exception: " + message,"", AppLogger.ActionType.none,"","");
            return new byte[0];
        }
    }

    /**
     * Scales an image file to exactly maxHeight pixels tall, keeping its proportions, and returns
     * it encoded. A null context or path gives an empty array, as does a file that cannot be
     * decoded.
     */
    public static byte[] loadScaledBytes(Context context, String localFilePath, int maxHeight) {
        if (context == null || localFilePath == null) {
            return new byte[0];
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localFilePath, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        // Example: 4000×3000 with maxHeight 600 gives a ratio of 1.333 and a new width of 800.
        float aspectRatio = 1f * imageWidth / imageHeight;
        int newHeight = maxHeight;
        int newWidth = (int)(newHeight * aspectRatio);

        options.inJustDecodeBounds = false;
        // Integer division gives a coarse sample size, so maxHeight must be positive. In the
        // example, 3000/600 = 5; BitmapFactory rounds non-powers of two down, so it decodes at
        // 1000×750. A maxHeight above the image height gives 0, which decodes at full size.
        options.inSampleSize = imageHeight / newHeight;

        Bitmap bitmap = BitmapFactory.decodeFile(localFilePath, options);
        if (bitmap == null) {
            return new byte[0];
        }
        // The final resize is exact, so images shorter than maxHeight are scaled up.
        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

        // The format follows the file name: a path containing the localized consent string,
        // ignoring case, gives PNG; any other gives JPEG.
        boolean isConsent = localFilePath.toLowerCase().contains(context.getString(R.string.consent).toLowerCase());
        Bitmap.CompressFormat bitmapFormat = isConsent ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        return bitmapToBytes(bitmap, bitmapFormat);
    }

    public static byte[] bitmapToBytes(Bitmap bitmap, Bitmap.CompressFormat compressFormat) {
        if (bitmap == null) {
            return new byte[0];
        }
        // PNG is lossless, so its quality value has no effect; JPEG, and any other format, use the
        // default 75.
        int intCompression = compressFormat == Bitmap.CompressFormat.PNG ? 100 : DEFAULT_INT_COMPRESSION_LEVEL;
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        bitmap.compress(compressFormat, intCompression, byteBuffer);
        return byteBuffer.toByteArray();
    }

    /**
     * Looks up the stored SnapItem for the answer. If annotation bytes are present, they are
     * decoded and returned at once. Otherwise the stored image bytes are decoded and returned;
     * when the activity is a BaseActivity, an ImageLoadTask is also started with a progress view.
     * A null answer gives null.
     */
    static Bitmap loadImageBitmap(Activity activity, Answer answer) {
        if (answer == null) {
            return null;
        }
        SnapItem snapItem = ImageRepository.getInstance(activity).findExistingImage(answer);

        byte[] bytes = snapItem.getAnnotationData();
        if (bytes == null || bytes.length == 0) {
            bytes = snapItem.getImageData();
        } else {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }

        if (activity instanceof BaseActivity) {
            // Prefers the swipe-refresh layout as the progress indicator and falls back to
            // progressBar; the view can still be null if neither exists.
            View progressBar = activity.findViewById(R.id.swipeRefreshLayout);
            if (progressBar == null) {
                progressBar = activity.findViewById(R.id.progressBar);
            }
            ImageLoadTask imageLoadTask = new ImageLoadTask((BaseActivity) activity, progressBar, snapItem);
            // The task is handed the thread-pool executor instead of the serial default. The
            // bitmap returned below comes from the bytes read above, not from anything this task
            // produces.
            HttpRequest.executeTaskOn(activity, imageLoadTask, AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Centres the image on a white square of its longer side, then scales it
     * to the thumbnail size. For example, 300×200 gets 50 px bands above and below.
     */
    public static Bitmap padToSquare(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The output is always thumbnail_size square, whatever the input size, so small images are
        // scaled up.
        int maxSize = context.getResources().getDimensionPixelOffset(R.dimen.thumbnail_size);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int maxDim = Math.max(w, h);

        Bitmap squareBitmap = Bitmap.createBitmap(maxDim, maxDim, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(squareBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, (maxDim - w)/2f ,(maxDim - h)/2f, null);
        // Filtering gives a bilinear resample, which looks smoother than nearest-neighbour.
        squareBitmap = Bitmap.createScaledBitmap(squareBitmap, maxSize, maxSize, true);
        return squareBitmap;
    }

    /**
     * Reads only the header, so no pixel memory is allocated. On a decode failure both dimensions
     * are set to -1, so an unreadable path reports true.
     */
    public static boolean isSquareImage(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return options.outWidth == options.outHeight;
    }

    /**
     * Uses the same path as source and destination, so the file is overwritten with the
     * sampled-down JPEG.
     */
    static void resizeImageToMax(Context context, String localImagePath) {
        int maxWidth = context.getResources().getDimensionPixelOffset(R.dimen.max_width_image);
        resizeImage(context, localImagePath, localImagePath, maxWidth);
    }

    /**
     * Downsamples only through inSampleSize, with no exact rescale afterwards, then writes the
     * result as JPEG through saveBitmap. Null arguments or a failed decode return without writing.
     * OutOfMemoryError and other exceptions are logged and not rethrown.
     */
    static void resizeImage(Context context, String localSrcPath, String localDstPath, int maxWidth) {
        if (context == null || localSrcPath == null || localDstPath == null) {
            return;
        }

        Bitmap resizedBitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // A 32 KB scratch buffer for the decoder to use while reading.
            options.inTempStorage = new byte[32 * 1024];
            options.inMutable = true;

            // The bounds-only pass yields outWidth and outHeight without allocating pixels; the
            // sample size is computed from them before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(localSrcPath, options);
            int shortestSide = Math.min(options.outWidth, options.outHeight);
            options.inSampleSize = BaseActivity.calculateSampleSize(shortestSide, maxWidth);
            options.inJustDecodeBounds = false;
            Bitmap bitmapFull = BitmapFactory.decodeFile(localSrcPath, options);
            if (bitmapFull == null) {
                return;
            }
            resizedBitmap = bitmapFull;
            saveBitmap(context, localDstPath, resizedBitmap);
            // The logged "to" value is the width after sampling, which depends on the sample size
            // and not on maxWidth itself.
            AppLogger.logInfo(context, "Image resized from size: " + shortestSide + " to " + resizedBitmap.getWidth());
        } catch (OutOfMemoryError e) {
            AppLogger.logInfo(context, "Out of memory in resize image");
        } catch (Exception ex) {
            AppLogger.logWarning(context, ex, context.getClass(),"Exception: " + ex.getMessage(),-1,"", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    /**
     * Always rotates 90° clockwise. For the front camera, setScale(-1, 1) first mirrors the image
     * around x=0, and postTranslate by the width shifts it back into positive coordinates before
     * the rotation. A W×H input becomes H×W, filtered. Null input gives null.
     */
    static Bitmap rotateForCamera(Bitmap bitmap, CameraXActivity.CameraFacing activeCamera) {
        if (bitmap == null) {
            return null;
        }
        int rotationDegrees = 90;
        Matrix matrix = new Matrix();

        if (activeCamera == CameraXActivity.CameraFacing.FRONT) {
            matrix.setScale(-1, 1);
            matrix.postTranslate(bitmap.getWidth(), 0);
        }
        matrix.postRotate(rotationDegrees);

        return Bitmap.createBitmap(bitmap,0,0, bitmap.getWidth(), bitmap.getHeight(),matrix, true);
    }

    /**
     * Decodes, rotates and rewrites the same path as JPEG. The null context means a write failure
     * is only logged, with no toast.
     */
    static void rotateAndSave(String filePath, CameraXActivity.CameraFacing activeCamera) {
        Bitmap bitmapIn = BitmapFactory.decodeFile(filePath);
        Bitmap bitmapOut = rotateForCamera(bitmapIn, activeCamera);
        saveBitmap(null, filePath, bitmapOut);
    }

    /**
     * Saves the bitmap as a jpeg file with the given localFilePath
     */
    static void saveBitmap(Context context, String localFilePath, Bitmap bitmap) {
        // FileOutputStream truncates any existing file, and try-with-resources closes it even when
        // compression throws. The quality comes from the default-limit size search.
        try (OutputStream outputStream = new FileOutputStream(localFilePath)) {

            // Writing the bytes in the file
            compressJpeg(bitmap, outputStream);
        }
        catch (Exception ex) {
            String message = ex.getMessage();
            AppLogger.logWarning(context, ex, BitmapUtils.class, "Exception saving bitmap: " + message,-1,"", AppLogger.ActionType.create, SyncedRecord.EntityType.IMAGE);
            if (context != null) {
                Toast.makeText(context, R.string.error_try_again, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Saves the bytes provided to this file.
     */
    public static void writeBytes(Context context, File imageFile, byte[] bytes) {
        // A null context returns before anything is written. Otherwise the whole array replaces
        // the file's contents, and failures are only logged.
        if (context == null) {
            return;
        }
        try (FileOutputStream os = new FileOutputStream(imageFile)) {
            os.write(bytes);
        }
        catch (Exception ex) {
            String message = ex.getMessage();
            AppLogger.logWarning(context, ex, BitmapUtils.class, "Exception: " + message,-1,"", AppLogger.ActionType.create, SyncedRecord.EntityType.IMAGE);
        }
    }

    /**
     * Edits the bitmap in place; null or immutable bitmaps are left untouched.
     */
    public static void makeWhiteTransparent(Bitmap bitmap) {
        if (bitmap == null || !bitmap.isMutable()) {
            return;
        }
        // Marks the bitmap as having alpha so the transparent pixels written below are honoured
        // when it is drawn.
        bitmap.setHasAlpha(true);

        // One ARGB int per pixel, so this array costs four bytes per pixel on top of the bitmap
        // itself.
        int[] allpixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(allpixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        for (int i = 0; i < bitmap.getHeight() * bitmap.getWidth(); i++) {
            // Only pixels whose three channels are all above 223 become fully transparent. For
            // example, (230, 240, 250) is cleared, while (230, 240, 200) is kept.
            if (Color.red(allpixels[i]) > 223 && Color.green(allpixels[i]) > 223 && Color.blue(allpixels[i]) > 223) {
                allpixels[i] = Color.TRANSPARENT;
            }
        }
        bitmap.setPixels(allpixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * A null context, mole or bitmap returns the input bitmap unchanged; otherwise the work is
     * passed to mole.processImage.
     */
    static Bitmap applyPacsFilter(Context context, MolePacs mole, Bitmap bitmap, int scaleFactor) {
        if (context == null || mole == null || bitmap == null) {
            return bitmap;
        }
        return mole.processImage(context, bitmap, scaleFactor);
    }}
