/*
 * Records one mole's position on a body-part image, with x and y read as fractions of the image's
 * width and height, together with image and mole ids and a date, on top of SyncedRecord.
 * getCroppedBitmap cuts a region centred on that position out of encoded image bytes. As a side
 * effect it stores in fbiAnnotation where the mole lies inside the returned crop, so the
 * annotation reflects the most recent crop.
 */
package com.wellelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.TypedValue;

public class BodypartMole extends SyncedRecord
{
    private int imageId;
    private String date;
    private int moleId;
    private float x;
    private float y;
    /**
     * Filled only by getCroppedBitmap: left and top are the mole centre in crop pixels, and right
     * and bottom are the crop's width and height.
     */
    private CropRect fbiAnnotation;

    public static int STATUS_DETECTION_NOT_PERFORMED = -1;
    public static int STATUS_WAITING_FOR_RESULTS = 0;
    public static int STATUS_STORING_RESULTS = 1;
    public static int STATUS_DETECTION_PERFORMED = 2;

    public void setFbiAnnotation(CropRect fbiAnnotation)
    {
        this.fbiAnnotation = fbiAnnotation;
    }

    public void setImageId(int imageId)
    {
        this.imageId = imageId;
    }

    public void setMoleId(int moleId)
    {
        this.moleId = moleId;
    }

    public void setX(float x)
    {
        this.x = x;
    }

    public void setY(float y)
    {
        this.y = y;
    }

    public Bitmap getCroppedBitmap(Context context, byte[] displayImageBytes, int diameter)
    {
        final String handledExceptionLogPrefix = "Exception at getCroppedBitmap in BodypartMole: ";

        // A missing context or empty bytes returns null without touching fbiAnnotation.
        if (context == null || displayImageBytes == null || displayImageBytes.length == 0)
        {
            return null;
        }

        BitmapRegionDecoder regionDecoder = null;
        try
        {
            // Load the bitmap header to determine size
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels; the
            // same options object is reused later for the region decode.
            options.inJustDecodeBounds = true;
            regionDecoder = BitmapRegionDecoder.newInstance(displayImageBytes, 0,
                    displayImageBytes.length, true);
            BitmapFactory.decodeByteArray(displayImageBytes, 0, displayImageBytes.length, options);

            final TypedValue cropScaleTypedValue = new TypedValue();
            // diameter is a resource id; its value is read as a float scale, and the crop side is
            // that scale times the image width.
            context.getResources().getValue(diameter, cropScaleTypedValue, true);

            final float cropScale = cropScaleTypedValue.getFloat();
            // Example: outWidth 1000 and scale 0.1 give a 100-pixel side; with x 0.5, y 0.5 and
            // outHeight 800 the rect becomes (450, 350, 550, 450).
            final float pixels = 1 * options.outWidth * cropScale;

            // Crop to the size of the mole, clipping to the size of the image
            int left = (int)Math.max(getX() * options.outWidth - pixels / 2.0f, 0);
            int top = (int)Math.max(getY() * options.outHeight - pixels / 2.0f, 0);
            // Clamping to the image edges can make the rect smaller and non-square before
            // cropToSquare is applied.
            int right = (int)Math.min(getX() * options.outWidth + pixels / 2.0f, options.outWidth);
            int bottom = (int)Math.min(getY() * options.outHeight + pixels / 2.0f, options.outHeight);

            final Rect cropRect = new Rect(left, top, right, bottom);

            options.inJustDecodeBounds = false;

            CropRect annotationBounds = new CropRect();

            // Continuing the example, the annotation becomes left 50, top 50, right 100, bottom
            // 100: the centre offset into the crop, then the crop's size.
            float annotationRectLeft = (getX() * options.outWidth) - left;
            float annotationRectTop = (getY() * options.outHeight) - top;
            float annotationRectRight = right - left;
            float annotationRectBottom = bottom - top;

            annotationBounds.setLeft((int)annotationRectLeft);
            annotationBounds.setTop((int)annotationRectTop);
            annotationBounds.setRight((int)annotationRectRight);
            annotationBounds.setBottom((int)annotationRectBottom);

            setFbiAnnotation(annotationBounds);

            return BitmapUtils.cropToSquare(regionDecoder.decodeRegion(cropRect, options));
        } catch (Exception e)
        {
            String errorMessage = e.getMessage();

            com.wellelor.AppLogger.logWarning(context, e, BodypartMole.class, handledExceptionLogPrefix + errorMessage,
                    -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.IMAGE);
        } finally
        {
            // This runs on success and on failure, releasing the native decoder after its region
            // has been decoded.
            if (regionDecoder != null)
            {
                regionDecoder.recycle();
            }
        }

        return null;
    }

    public String getDate()
    {
        return this.date;
    }

    public CropRect getFbiAnnotation()
    {
        return fbiAnnotation;
    }

    public int getImageId()
    {
        return imageId;
    }

    public int getMoleId()
    {
        return moleId;
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }

    public void setDate(String date)
    {
        this.date = date;
    }
}
