/*
 * Static helpers for the app's image files and bitmaps. They name and create new image files in
 * the app's private files directory, decode a file into scaled, compressed bytes, and draw
 * circular or teal-bordered circular copies of a bitmap. They also rotate or mirror a file and
 * downsample it in place, and let a button be dragged around a container. rotateImage and
 * resizeBitmap rewrite the file through saveBitmap, which always encodes JPEG via compressImage
 * with no size limit, whatever the file's extension. compressImage lowers quality step by step
 * until the encoded size fits a byte limit.
 */
package com.wellelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.drmolescope.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * The name is built from DateUtil.getDate(0), an optional thumbnail marker and a label chosen
     * by comparing type with GalleryImage.Type ordinals. Annotation and signature types get ".png"
     * and every other type gets ".jpg". A type matching no branch keeps only the date prefix. On
     * IOException the error is logged, a storage toast is shown and null is returned.
     */
    public static File createImageFile(Context context, int type, boolean forThumbnail) {

        File image = null;
        try {
            String imageFileName = DateUtil.getDate(0) + "_";
            String suffix = ".jpg";

            if (forThumbnail)
                imageFileName += context.getString(R.string.thumbnail) + "_";

            if (type == GalleryImage.Type.PROFILE_DOCTOR.ordinal() || type == GalleryImage.Type.PROFILE_PATIENT.ordinal())
                imageFileName += context.getString(R.string.profile_picture);

            else if (type == GalleryImage.Type.ANNOTATION.ordinal()) {
                imageFileName += context.getString(R.string.annotation_image);
                suffix = ".png";
            }
            else if (type == GalleryImage.Type.SIGNATURE.ordinal()) {
                imageFileName += context.getString(R.string.consent_signature);
                suffix = ".png";
            }

            else if (type == GalleryImage.Type.BODY_PART_IMAGE.ordinal())
                imageFileName += context.getString(R.string.body_part_image);

            else if (type == GalleryImage.Type.PATHOLOGY.ordinal())
                imageFileName += context.getString(R.string.diagnosis_attachment);

            else if (type == GalleryImage.Type.INSURANCE_CARD_FRONT.ordinal())
                imageFileName += context.getString(R.string.insurance_card_front);
            else if (type == GalleryImage.Type.INSURANCE_CARD_BACK.ordinal())
                imageFileName += context.getString(R.string.insurance_card_back);

            else if (type == GalleryImage.Type.SECONDARY_CARD_FRONT.ordinal())
                imageFileName += context.getString(R.string.secondary_card_front);
            else if (type == GalleryImage.Type.SECONDARY_CARD_BACK.ordinal())
                imageFileName += context.getString(R.string.secondary_card_back);

            // createTempFile inserts a generated unique string between prefix and suffix, so two
            // calls in the same date slot still get distinct files.
            image = File.createTempFile(imageFileName, suffix, context.getFilesDir());
            return image;
        } catch (IOException e) {
            ParseUtils.log(context, e, context.getClass(), "IOException at createImageFile in ImageUtils: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
            Toast.makeText(context, R.string.error_storage, Toast.LENGTH_SHORT).show();
        }

        return image;
    }

    /**
     * Decodes in two passes so the full image is never loaded at full resolution. Example: a
     * 4000x3000 file with height 600 gives factor 1.333 and width 800, inSampleSize 3000/600 = 5,
     * and a final exact scale to 800x600. height must be positive; 0 divides by zero in the
     * sample-size step.
     */
    public static byte[] getImageBytes(Context context, String path, int height) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
        // outHeight.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        float factor = options.outWidth * 1.f / options.outHeight;
        int width = (int) (factor * height);

        options.inJustDecodeBounds = false;
        // When the image is shorter than height, this is 0, which the decoder treats like 1 (full
        // size).
        options.inSampleSize = options.outHeight / height;
        bitmap = BitmapFactory.decodeFile(path, options);
        Bitmap converted = Bitmap.createScaledBitmap(bitmap, width, height, true);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Paths containing the consent string are kept lossless as PNG; all others become JPEG at
        // quality 75.
        if (context != null && path.contains(context.getString(R.string.consent)))
            converted.compress(Bitmap.CompressFormat.PNG, 100, stream);
        else
            converted.compress(Bitmap.CompressFormat.JPEG, 75, stream);

        return stream.toByteArray();
    }

    /**
     * Draws a circle filled by a clamped shader of the source onto a new transparent ARGB_8888
     * bitmap of the same size, so pixels outside the circle stay transparent. The radius is half
     * the width: a 200x200 source gives centre (100,100) and radius 100.
     */
    static Bitmap createCircularBitmap(Bitmap background) {

        Bitmap circularBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(background, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);

        Canvas c = new Canvas(circularBitmap);
        c.drawCircle(background.getWidth() / 2, background.getHeight() / 2, background.getWidth() / 2, paint);

        return circularBitmap;
    }

    /**
     * Decodes the whole file, builds a matrix and writes the transformed bitmap back over the same
     * path. For the front lens the image is first mirrored horizontally and shifted right by its
     * width so it stays in positive coordinates. Then every image is rotated 90 degrees. The
     * mirror comes before the rotation, so it flips along the original horizontal axis.
     */
    static void rotateImage(String path, CameraXActivity.LENS_MODE mode) {

        Bitmap resized = BitmapFactory.decodeFile(path);

        Matrix matrix = new Matrix();

        if (mode == CameraXActivity.LENS_MODE.FRONT) {
            matrix.setScale(-1, 1);
            matrix.postTranslate(resized.getWidth(), 0);
        }

        matrix.postRotate(90);
        resized = Bitmap.createBitmap(resized, 0, 0, resized.getWidth(), resized.getHeight(), matrix, true);

        saveBitmap(path, resized);
    }

    /**
     * Adds a teal ring on top of the circular copy. The stroke width is width/56 truncated, so 560
     * px gives 10. The radius is reduced by half the stroke (280 - 5 = 275), so the ring's outer
     * edge meets the circle's edge instead of being clipped.
     */
    static Bitmap createCircularBorderedBitmap(Context context, Bitmap background) {

        Bitmap backgroundRound = createCircularBitmap(background);
        Paint paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.teal));
        paint.setStrokeWidth((int) ((float) background.getWidth() / 56));
        paint.setStyle(Paint.Style.STROKE);

        Canvas c = new Canvas(backgroundRound);
        c.drawCircle(background.getWidth() / 2, background.getHeight() / 2, background.getWidth() / 2 - paint.getStrokeWidth() / 2, paint);

        return backgroundRound;
    }


    /**
     * Decodes bounds first, then asks BaseActivity.getSampleSize for a factor from the shorter
     * side and the max_width_image dimension. It re-decodes at that factor and overwrites the file
     * as JPEG. If memory runs out while decoding, the error is only logged and the file is not
     * rewritten.
     */
    static void resizeBitmap(Context context, String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inTempStorage = new byte[32 * 1024];
            options.inMutable = true;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            float maxWidth = context.getResources().getDimension(R.dimen.max_width_image);

            int dimension = Math.min(options.outWidth, options.outHeight);
            options.inSampleSize = BaseActivity.getSampleSize(dimension, (int) maxWidth);
            options.inJustDecodeBounds = false;
            Bitmap resized = BitmapFactory.decodeFile(path, options);

            saveBitmap(path, resized);

            // Logs the shorter side before the resize and the width after it.
            ParseUtils.log(context, "Image resized from size: " + dimension + " to " + resized.getWidth());

        } catch (OutOfMemoryError e) {
            ParseUtils.log(context, "Out of memory in resize image");
        }
    }

    /**
     * Opening the stream truncates the file before encoding. Any IOException is swallowed, so
     * callers get no signal of a failed write.
     */
    static void saveBitmap(String path, Bitmap bitmap) {

        try (FileOutputStream fileStream = new FileOutputStream(path)) {
            compressImage(bitmap, fileStream);
        } catch (IOException e) {}
    }

    /**
     * Only measures: it returns the quality that fits the default limit without writing anything.
     */
    static int compressImage(Bitmap bitmap) {

        return compressImage(bitmap, null);
    }

    static int compressImage(Bitmap bitmap, OutputStream fileStream) {
        return compressImage(bitmap, 0, Bitmap.CompressFormat.JPEG, fileStream);
    }

    /**
     * Encodes repeatedly into a throwaway buffer, lowering quality by a step each pass and
     * starting below 100. It stops when the result is under size bytes or the quality reaches 0,
     * then encodes once more into fileStream if one is given. It returns the chosen quality.
     * Example: size 1,000,000 with JPEG uses step 10 and tries 90, 80 and so on; if 80 gives 900
     * KB, 80 is written and returned.
     */
    static int compressImage(Bitmap bitmap, int size, Bitmap.CompressFormat format, OutputStream fileStream) {

        int compressRatio = 0, showRatio = 0;
        // A size of zero or less means the default limit of 10,000,000 bytes.
        if (size <= 0)
            size = 10000000;

        // Only JPEG with the default limit uses the finer step of 5; any explicit limit, or PNG,
        // steps by 10.
        if (format == Bitmap.CompressFormat.JPEG && size == 10000000)
            showRatio = 5;
        else
            showRatio = 10;

        do {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            compressRatio += showRatio;

            bitmap.compress(format, 100 - compressRatio, stream);
            byte[] i = stream.toByteArray();

            // PNG ignores quality, so a PNG that is too large on the first pass runs all ten
            // passes and returns 0.
            if (i.length < size || compressRatio >= 100)
                break;

        } while (true);

        if (fileStream != null)
            bitmap.compress(format, 100 - compressRatio, fileStream);

        return 100 - compressRatio;
    }

    /**
     * Restores the button's per-user saved position from shared preferences, then installs two
     * listeners. The button's touch listener starts a drag once the pointer moves far enough. The
     * container's drag listener moves the button to the drop point. Any null argument makes it do
     * nothing.
     */
    static void allowCameraDrag(Context context, View container, ImageButton lastImageButton) {

        if (context == null || container == null || lastImageButton == null)
            return;

        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        int userId = PageChangeClickListener.Current.getUserId(context);
        String xString = String.format(context.getString(R.string.key_draggable_button_X), userId);
        String yString = String.format(context.getString(R.string.key_draggable_button_Y), userId);

        // -1 marks a missing key; for a container at x or y of -1 or more, it fails the check
        // below and the layout position stays.
        int x = sharedPref.getInt(xString, -1);
        int y = sharedPref.getInt(yString, -1);

        if (x > container.getX() && y > container.getY()) {
            lastImageButton.setX(x);
            lastImageButton.setY(y);
        }

        // Returning true consumes every touch event, so clicks happen only through performClick on
        // ACTION_UP.
        lastImageButton.setOnTouchListener((view, event) -> {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(lastImageButton);

                    // The drag starts only when the pointer is more than one button width or
                    // height away from the button's position. Example: a 100 px button at x=50
                    // starts dragging when raw X passes 150. Raw Y is made relative to the parent
                    // by subtracting the parent's Y.
                    if (Math.abs(lastImageButton.getX() - event.getRawX()) > lastImageButton.getWidth()
                            || Math.abs(lastImageButton.getY() - (event.getRawY() - ((View) lastImageButton.getParent()).getY())) > lastImageButton.getHeight()) {
                        // No clip data or local state is passed; the container's listener only
                        // uses the drop coordinates.
                        view.startDrag(null, shadowBuilder, null, 0);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    view.performClick();
                    break;
            }
            return true;
        });

        container.setOnDragListener((View v, DragEvent event) -> {

            int buttonSize = lastImageButton.getWidth();
            // offset to place the center of the button at the touch-down point
            float centralX = (float) lastImageButton.getWidth() / 2;
            float centralY = (float) lastImageButton.getWidth() / 2; // square button
            // These limits keep the button fully inside the container: width 1080 at x=0 with a
            // 120 px button gives 960.
            int maxRightX = (int) (container.getWidth() + container.getX() - buttonSize);
            int maxBottomY = (int) (container.getHeight() + container.getY() - buttonSize);

            switch (event.getAction()) {
                // Returning true for ACTION_DRAG_STARTED is what lets the container receive the
                // later drop event.
                case DragEvent.ACTION_DRAG_STARTED:
                case DragEvent.ACTION_DRAG_ENTERED:
                case DragEvent.ACTION_DRAG_LOCATION:
                case DragEvent.ACTION_DRAG_EXITED:
                    return true;
                case DragEvent.ACTION_DROP:
                    // Centres the button on the drop point and clamps it between 0 and the limit.
                    // A drop at x=1050 gives 1050 - 60 = 990, which is clamped to 960.
                    lastImageButton.setX(Math.min(maxRightX, Math.max(0, event.getX() - centralX)));
                    lastImageButton.setY(Math.min(maxBottomY, Math.max(0, event.getY() - centralY)));
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    return true;
                default:
                    return false;
            }
        });
    }
}
