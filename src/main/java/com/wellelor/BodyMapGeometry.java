/*
 * Maps points on a 3D body model onto a 2D body-outline image and renders a cropped marker image
 * for a spot, next to small float[3] vector helpers and fixed vector tables. setBodyBounds must
 * run before toPixelCoords, because the pixel bounds it reads stay zero until then and are shared
 * by every later call. buildMarkerBitmap resolves a gender code for the spot's patient and caches
 * it with that patient's ssid in static fields, so repeated spots from one patient skip the
 * database. It then picks one of four lazily created region decoders by that code and the spot's
 * facing, decodes a window of the image around the spot, draws a circle at the spot and optionally
 * rescales and recrops the result.
 */
package com.wellelor;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.drmolescope.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BodyMapGeometry {
    /**
     * Created together by initDecoders on the first buildMarkerBitmap call; only regularDecoder is
     * checked for null, so it decides whether creation is retried.
     */
    private static BitmapRegionDecoder regularDecoder;
    private static BitmapRegionDecoder femaleDecoder;
    private static BitmapRegionDecoder reducedDecoder;
    private static BitmapRegionDecoder reducedFemaleDecoder;

    /**
     * Starts at -1 and is only ever compared with 1, so -1 selects the same decoders as any other
     * code that is not 1.
     */
    private static int genderCode = -1;

    /**
     * Holds the ssid of the patient whose gender is cached in genderCode; buildMarkerBitmap skips
     * the patient lookup while it equals the spot's patient id.
     */
    private static int selectedMoleId = 0;

    /**
     * final fixes only the array references: any caller can still change the elements, and the
     * change is then seen by every other user of the same array.
     */
    public static final float[] upVector = { 0.0F, 1.0F, 0.0F };
    public static final float[] tealTint = { 0.4F, 0.8F, 0.8F };
    public static final float[] greenTint = { 0.0F, 0.7F, 0.0F };
    
    /**
     * Several pairs differ only in one sign: left/right leg, arm and ear, chest/waist and eye/nose
     * negate x, while shoulder/hip and knee/ankle negate z.
     */
    public static final float[] leftLegOffset = { 0.22F, 0.55F, 0.2F };
    public static final float[] leftArmOffset = { 0.161F, 0.55F, 0.0F };
    public static final float[] rightLegOffset = { -0.22F, 0.55F, 0.2F };
    public static final float[] rightArmOffset = { -0.161F, 0.55F, 0.0F };
    public static final float[] leftEarOffset = { -0.1F, 0.08F, 0.3F };
    public static final float[] leftEarScale = { -0.055F, 0.058F, 0.0134F };
    public static final float[] rightEarOffset = { 0.1F, 0.08F, 0.3F };
    public static final float[] rightEarScale = { 0.055F, 0.058F, 0.0134F };
    public static final float[] headLightColor = { 0.22F, 0.8F, 1.1F };
    public static final float[] torsoGreen = { 0.0F, 0.67F, 0.0F };
    public static final float[] backOffset = { 0.22F, 0.62F, -0.95F };
    public static final float[] neckGreen = { 0.0F, 0.57F, 0.0F };
    public static final float[] shoulderOffset = { 0.2F, 1.05F, 0.3F };
    public static final float[] shoulderTint = { 0.0F, 0.93F, 0.016F };
    public static final float[] hipOffset = { 0.2F, 1.05F, -0.3F };
    public static final float[] hipTint = { 0.0F, 0.93F, 0.016F };
    public static final float[] chestOffset = { 0.162F, 0.55F, 0.3F };
    public static final float[] chestTint = { 0.162F, 0.55F, 0.005F };
    public static final float[] waistOffset = { -0.162F, 0.55F, 0.3F };
    public static final float[] waistTint = { -0.162F, 0.55F, 0.005F };
    public static final float[] eyeOffset = { 0.1F, 0.08F, 0.3F };
    public static final float[] eyeScale = { 0.059F, 0.055F, -0.015F };
    public static final float[] noseOffset = { -0.1F, 0.08F, 0.3F };
    public static final float[] noseScale = { -0.059F, 0.055F, -0.015F };
    public static final float[] spineOffset = { 0.22F, 0.64F, -0.92F };
    public static final float[] spineGreen = { 0.0F, 0.57F, 0.0F };
    public static final float[] kneeOffset = { 0.1F, 1.0F, 0.2F };
    public static final float[] kneeShade = { 0.0F, 0.92F, -0.016F };
    public static final float[] ankleOffset = { 0.1F, 1.0F, -0.2F };
    public static final float[] ankleShade = { 0.0F, 0.92F, -0.016F };
    
    /**
     * Measures the direction from A to B against the downward vertical, in radians within [0, π].
     */
    public static float angleBetween(float[] A, float[] B) {
        float x = B[0] - A[0];
        float y = B[1] - A[1];
        float z = B[2] - A[2];
        // Only the horizontal distance in x and z is kept, so B's heading around the vertical axis
        // does not change the result.
        double d = Math.sqrt(x * x + z * z);

        // Example: B straight below A gives y=-1, d=0 and atan2(0, 1)=0; straight above gives π;
        // any purely horizontal offset gives π/2.
        float result = (float) Math.atan2(d, -y);
        
        return result;
    }

    /**
     * Returns a new array from the first three components of each input; neither input is
     * modified, and the same holds for subtract.
     */
    public static float[] add(float[] A, float[] B) {
        float[] result = new float[3];
        for (int i = 0; i < 3; ++i) {
            result[i] = A[i] + B[i];
        }
        return result;
    }
    
    public static float[] subtract(float[] A, float[] B) {
        float[] result = new float[3];
        for (int i = 0; i < 3; ++i) {
            result[i] = A[i] - B[i];
        }
        return result;
    }
    
    public static float dot(float[] A, float[] B) {
        return A[0] * B[0] + A[1] * B[1] + A[2] * B[2];
    }
    
    /**
     * Right-handed cross product; for example A=(1,0,0) and B=(0,1,0) give (0,0,1).
     */
    public static float[] cross(float[] A, float[] B) {
        return new float[] {
            A[1] * B[2] - A[2] * B[1],
            A[2] * B[0] - A[0] * B[2],
            A[0] * B[1] - A[1] * B[0]
        };
    }

    public static float length(float[] a) {
        return (float) Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
    }

    /**
     * A zero-length vector divides 0 by 0 in float arithmetic, so every component comes out NaN
     * rather than an exception being thrown.
     */
    public static float[] normalize(float[] a) {
        float A = length(a);
        return new float[] {
            a[0] / A,
            a[1] / A,
            a[2] / A
        };
    }
    
    public static float[] scale(float c, float[] a) {
        return new float[] {
            c * a[0],
            c * a[1],
            c * a[2]
        };
    }
    
    /**
     * Image pixel bounds filled by setBodyBounds and read by toPixelCoords; they are all 0 until
     * setBodyBounds has run.
     */
    private static int minX;
    private static int maxX;
    private static int maxY;
    private static int minY;
    private static int centerY;

    /**
     * Resetting to 0 forces the next buildMarkerBitmap call to look the patient up again, unless
     * that spot's patient id is itself 0.
     */
    public static void clearSelection() {
        selectedMoleId = 0;
    }
    
    /**
     * Clears the cached patient only when it is the given ssid, so the cache for any other patient
     * stays valid.
     */
    public static void clearSelectionIfMatches(int ssid) {
        if (selectedMoleId == ssid) {
            selectedMoleId = 0;
        }
    }
    
    /**
     * facing 1 selects one set of bounds and any other value selects the other; centerY is 259 in
     * both and serves as the horizontal origin in toPixelCoords.
     */
    public static void setBodyBounds(int facing) {
        if (facing == 1) {
            minX = 49;
            maxX = 468;
            maxY = 1159;
            minY = 22;
            centerY = 259;
        } else {
            minX = 43;
            maxX = 481;
            maxY = 1165;
            minY = 28;
            centerY = 259;
        }
    }
    
    /**
     * Scales model units so that one unit equals the pixel span maxY-minY, since dividing by scale
     * is the same as multiplying by that span.
     */
    public static int[] toPixelCoords(float x, float y, float z) {
        float v = (maxY - minY);
        float scale = 1.0F / v;
        // The image y axis points down, so model y is measured up from maxY; with facing-1 bounds
        // (span 1137), y=0.5 gives about 1159-568.5, rounding to 591.
        int pixY = Math.round(maxY - y / scale);
        int pixX;
        int side = 0;
        // Points with z below zero are mirrored around centerY and flagged with side 1; x=0.1
        // gives about 373 for z>=0 and about 145 for z<0.
        if (z >= 0.0F) {
            pixX = Math.round(centerY + x / scale);
        } else {
            pixX = Math.round(centerY - x / scale);
            side = 1;
        }
        // Clamping keeps the returned pixel inside the bounds rectangle even when the point lies
        // outside the model's range.
        if (pixX > maxX) {
            pixX = maxX;
        }
        if (pixX < minX) {
            pixX = minX;
        }
        if (pixY > maxY) {
            pixY = maxY;
        }
        if (pixY < minY) {
            pixY = minY;
        }
        return new int[] { pixX, pixY, side };
    }

    /**
     * Returns null for a null spot; otherwise returns a mutable RGB_565 bitmap of the image window
     * around the spot with a filled circle drawn at the spot.
     */
    public static Bitmap buildMarkerBitmap(Activity context, MoleBase spot, int paintWidth, int paintHeight, float scaleFactor) {
        if (spot == null) {
            return null;
        }
        if (selectedMoleId != spot.getPatientId()) {
            // A WoundListActivity supplies its own repository, which is left open; a handler
            // created here is closed right after the lookup.
            PatientDatabaseHandler db;
            boolean w = false;
            if (context instanceof WoundListActivity) {
                db = ((WoundListActivity) context).getRepository();
                w = true;
            } else {
                db = new PatientDatabaseHandler(context);
            }
            Patient pat = db.getPatientBySsid(spot.getPatientId());
            if (!w) {
                db.close();
            }
            // When no patient is found, the cache is left unchanged, so the same lookup runs again
            // on the next call for that patient id.
            if (pat != null) {
                genderCode = pat.getGender();
                selectedMoleId = pat.getSsid();
            }
        }
        // A guest session overrides the cached gender with the session patient's gender on every
        // call, but selectedMoleId is not updated.
        if (SessionState.isGuest(context)) {
            genderCode = SessionState.getPatient(context).getGender();
        }
        BitmapRegionDecoder dec;
        if (regularDecoder == null) {
            initDecoders(context);
        }
        // Gender code 1 with facing 0 uses reducedDecoder; any other code with facing 0 uses
        // regularDecoder and with facing 1 uses femaleDecoder; every remaining case, including
        // facing values other than 0 or 1, uses reducedFemaleDecoder.
        if (genderCode != 1 && spot.getFacing() == 0) {
            dec = regularDecoder;
        } else if (genderCode != 1 && spot.getFacing() == 1) {
            dec = femaleDecoder;
        } else if (genderCode == 1 && spot.getFacing() == 0) {
            dec = reducedDecoder;
        } else {
            dec = reducedFemaleDecoder;
        }

        // The radius is divided by scaleFactor so that the circle returns to the paint_size
        // dimension after the bitmap is enlarged by scaleFactor below.
        float cirRadius = context.getResources().getDimension(R.dimen.paint_size) / scaleFactor;

        float maxBodyWidth = context.getResources().getDimension(R.dimen.bodymap_width);
        float maxBodyHeight = context.getResources().getDimension(R.dimen.bodymap_height);

        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        int dpiBucket = densityDpi;

        // round the density up to a standard density bucket
        if (densityDpi < DisplayMetrics.DENSITY_MEDIUM) {
            // Densities exactly at 160, 240 or 320 dpi match no branch and keep their own value,
            // so no rescaling happens for them.
            dpiBucket = DisplayMetrics.DENSITY_MEDIUM;
        } else if (densityDpi > DisplayMetrics.DENSITY_MEDIUM && densityDpi < DisplayMetrics.DENSITY_HIGH) {
            dpiBucket = DisplayMetrics.DENSITY_HIGH;
        } else if (densityDpi > DisplayMetrics.DENSITY_HIGH && densityDpi < DisplayMetrics.DENSITY_XHIGH) {
            dpiBucket = DisplayMetrics.DENSITY_XHIGH;
        } else if (densityDpi > DisplayMetrics.DENSITY_XHIGH) {
            dpiBucket = DisplayMetrics.DENSITY_XXHIGH;
        }

        // Dimensions are converted from the device's real density to its bucket; at 420 dpi the
        // bucket is 480, densityScale is 0.875 and every size grows by about 14%.
        if (dpiBucket != densityDpi)  {
            float densityScale = (float) densityDpi / dpiBucket;
            cirRadius /= densityScale;
            maxBodyWidth /= densityScale;
            maxBodyHeight /= densityScale;
            // The compound division on ints truncates, so a paintWidth of 300 becomes 342 rather
            // than 342.857.
            paintWidth /= densityScale;
            paintHeight /= densityScale;
        }

        // Ratio of the image's actual pixel width to its width as a dimension; the spot's y is
        // divided by the same ratio, so the image is treated as scaled equally on both axes.
        float finalXScaleFactor = context.getResources().getInteger(R.integer.bodymap_width_actual) * 1.0F / maxBodyWidth;

        // Example: an actual width of 512 against a dimension width of 256 gives a factor of 2, so
        // a spot at x=300 maps to 150.
        float adjustedX = spot.getX() / finalXScaleFactor;
        float adjustedY = spot.getY() / finalXScaleFactor;
        //adjust for overly large paintWidth, clipping off at bIm bounds
        float left = 0;

        // The window is clamped inside [0, maxBodyWidth]: with maxBodyWidth 500 and paintWidth
        // 200, x=450 gives left=300 and windowX=150, and x=50 gives left=0 and windowX=50.
        if (adjustedX < paintWidth / 2) {
            left = 0;
        } else if (adjustedX > maxBodyWidth - paintWidth / 2) {
            left = maxBodyWidth - paintWidth;
        } else {
            left = adjustedX - paintWidth / 2;
        }
        float windowX = adjustedX - left;
        float top = 0;
        // Square windows are clamped to the image bottom, while non-square ones use a threshold
        // and a top that also involve paint_size and label_height; otherwise the window is centred
        // on the spot.
        if (adjustedY < paintHeight / 2) {
            top = 0;
        }
        else if (paintWidth != paintHeight && adjustedY > maxBodyHeight - paintHeight / 2 + context.getResources().getDimension(R.dimen.paint_size)) {
            top = maxBodyHeight - paintHeight / 2 - context.getResources().getDimension(R.dimen.label_height);
        }
        else if (paintWidth == paintHeight && adjustedY > maxBodyHeight - paintHeight) {
            top = maxBodyHeight - paintHeight;
        }
        else {
            top = adjustedY - paintHeight / 2;
        }
        float windowY = adjustedY - top;
        // Asks for a mutable, dithered RGB_565 decode, which uses two bytes per pixel instead of
        // four.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        Bitmap bm;

        try {
            // The int casts truncate left and top, so the window can start up to one pixel before
            // the float positions that windowX and windowY were measured from.
            bm = dec.decodeRegion(new Rect((int) left, (int) top, (int) left + paintWidth, (int) top + paintHeight), options);
        } catch (Exception e) {
            // When decoding the computed rectangle throws, the top-left window of the same size is
            // decoded instead, and windowX and windowY keep their values.
            bm = dec.decodeRegion(new Rect(0, 0, paintWidth, paintHeight), options);
        }

        // The circle and any pixel edits go to this mutable copy.
        Bitmap markedBitmap = bm.copy(Bitmap.Config.RGB_565, true);

        //turn black pixels white in the non-square body outlines
        if (paintWidth != paintHeight) {
            // Only exact opaque black (0xFF000000) is replaced; near-black pixels produced by
            // dithering keep their colour.
            int[] pixels = new int[markedBitmap.getHeight() * markedBitmap.getWidth()];

            markedBitmap.getPixels(pixels, 0, markedBitmap.getWidth(), 0, 0, markedBitmap.getWidth(), markedBitmap.getHeight());

            for (int i = 0; i < markedBitmap.getHeight() * markedBitmap.getWidth(); i++) {
                if (pixels[i] == 0xFF000000) {
                    pixels[i] = 0xFFFFFFFF;
                }
            }
            markedBitmap.setPixels(pixels, 0, markedBitmap.getWidth(),0, 0, markedBitmap.getWidth(), markedBitmap.getHeight());
        }

        Canvas canvas = new Canvas(markedBitmap);
        Paint paint = new Paint();
        paint.setColor(spot.getColorInt(Color.RED));
        // The circle is placed at the spot's position relative to the decoded window, not relative
        // to the whole image.
        canvas.drawCircle(windowX, windowY, cirRadius, paint);
        // A scaleFactor of exactly 1 returns the window at its decoded size.
        if (scaleFactor != 1.0F) {
            float yScale = 1.0F;
            // A shorter decode is cropped to the same aspect ratio: width 200, height 400 and a
            // 300-pixel decode give yScale 0.75, xActual 150 and xStart 25.
            if (markedBitmap.getHeight() < paintHeight) {
                yScale = markedBitmap.getHeight() * 1.0F / paintHeight;

                int xActual = (int) (paintWidth * yScale);
                int xStart = (paintWidth - xActual) / 2;

                if (xStart + xActual <= markedBitmap.getWidth()) {
                    markedBitmap = Bitmap.createBitmap(markedBitmap, xStart, 0, xActual, markedBitmap.getHeight());
                }
            }
            // After scaling, the bitmap is scaleFactor times the window size, for example 400 by
            // 800 for a 200 by 400 window at scaleFactor 2.
            int finalWidth = (int) (paintWidth * scaleFactor);
            int finalHeight = (int) (paintHeight * scaleFactor);
            markedBitmap = Bitmap.createScaledBitmap(markedBitmap, finalWidth, finalHeight, true);
            // Maps the circle's y into the enlarged bitmap, undoing the aspect crop through yScale
            // and applying scaleFactor.
            float scaledY = windowY * (1.0F / yScale * scaleFactor);
            // A paintHeight band is centred on the marker: with scaleFactor 2, height 800 and
            // windowY 100, scaledY is 200 and finalTop 0; with windowY 350, scaledY is 700, the
            // band would end at 900, and finalTop becomes 400.
            float finalTop = scaledY - paintHeight / 2;
            if (finalTop < 0) {
                finalTop = 0;
            } else if (scaledY + paintHeight / 2 > markedBitmap.getHeight()) {
                finalTop = markedBitmap.getHeight() - paintHeight;
            }
            // The last crop keeps the full scaled width and only paintHeight rows, so the result
            // is scaleFactor times wider than it is tall relative to the window.
            if (finalWidth <= markedBitmap.getWidth()) {
                markedBitmap = Bitmap.createBitmap(markedBitmap, 0, (int)finalTop, finalWidth, paintHeight);
            }
        }

        return markedBitmap;
    }

    /**
     * length is the size in bytes of each element, so it must be at least 4 for floats; a smaller
     * value makes the put overflow the buffer.
     */
    public static FloatBuffer toFloatBuffer(float[] a, int length) {
        // A direct buffer in native byte order lets native code read the floats without swapping
        // bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(a.length * length);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(a);
        // Rewinding to 0 makes readers start at the first float instead of after the last one
        // written.
        fb.position(0);

        return fb;
    }

    /**
     * All four position tables have 32 rows, so any row index valid in one is valid in the others;
     * rows 1 and 2 are identical here, and rows 9 to 17 repeat rows 0 to 8 with z negated.
     */
    static final float[][] maleCameraPositions = new float[][] {
        new float[]{0.004F, 0.921F, 0.22F},
        new float[]{-0.002F, 0.686F, 0.336F},
        new float[]{-0.002F, 0.686F, 0.336F},
        new float[]{-0.108F, 0.735F, 0.341F},
        new float[]{0.165F, 0.704F, 0.315F},
        new float[]{-0.063F, 0.495F, 0.261F},
        new float[]{0.067F, 0.48F, 0.263F},
        new float[]{-0.019F, 0.2F, 0.415F},
        new float[]{0.054F, 0.21F, 0.413F},
        new float[]{0.004F, 0.921F, -0.22F},
        new float[]{-0.002F, 0.686F, -0.336F},
        new float[]{-0.002F, 0.686F, -0.336F},
        new float[]{-0.108F, 0.735F, -0.341F},
        new float[]{0.165F, 0.704F, -0.315F},
        new float[]{-0.063F, 0.495F, -0.261F},
        new float[]{0.067F, 0.48F, -0.263F},
        new float[]{-0.019F, 0.2F, -0.415F},
        new float[]{0.054F, 0.21F, -0.413F},
        new float[]{-0.206F, 0.921F, 0.023F},
        new float[]{-0.372F, 0.683F, 0.001F},
        new float[]{-0.302F, 0.457F, 0.0114F},
        new float[]{0.105F, 0.51F, 0.277F},
        new float[]{0.395F, 0.2F, 0.006F},
        new float[]{-0.261F, 0.2F, 0.308F},
        new float[]{0.206F, 0.921F, 0.023F},
        new float[]{0.372F, 0.683F, 0.001F},
        new float[]{0.302F, 0.457F, 0.0114F},
        new float[]{-0.105F, 0.51F, 0.277F},
        new float[]{-0.395F, 0.2F, 0.006F},
        new float[]{0.261F, 0.2F, 0.308F},
        new float[]{-0.109F, 1.232F, 0.012F},
        new float[]{0.008F, -0.04F, -0.1001F}
    };

    static final float[][] maleTargetPositions = new float[][] {
        new float[]{-0.005F, 0.917F, -0.001F},
        new float[]{0.0F, 0.718F, -0.028F},
        new float[]{0.0F, 0.718F, -0.028F},
        new float[]{-0.128F, 0.691F, 0.0F},
        new float[]{0.124F, 0.697F, -0.034F},
        new float[]{-0.055F, 0.453F, -0.015F},
        new float[]{0.058F, 0.443F, -0.014F},
        new float[]{-0.045F, 0.205F, -0.011F},
        new float[]{0.048F, 0.206F, -0.014F},
        new float[]{-0.005F, 0.917F, 0.001F},
        new float[]{0.0F, 0.718F, -0.028F},
        new float[]{0.0F, 0.718F, -0.028F},
        new float[]{-0.128F, 0.691F, 0.0F},
        new float[]{0.124F, 0.697F, -0.034F},
        new float[]{-0.055F, 0.453F, -0.015F},
        new float[]{0.058F, 0.443F, -0.014F},
        new float[]{-0.045F, 0.205F, -0.011F},
        new float[]{0.048F, 0.206F, -0.014F},
        new float[]{0.001F, 0.916F, 0.025F},
        new float[]{0.0F, 0.684F, 0.001F},
        new float[]{0.0F, 0.463F, 0.006F},
        new float[]{0.005F, 0.452F, 0.002F},
        new float[]{0.005F, 0.2F, 0.001F},
        new float[]{0.005F, 0.208F, -0.001F},
        new float[]{0.001F, 0.916F, 0.025F},
        new float[]{0.0F, 0.684F, 0.001F},
        new float[]{0.0F, 0.463F, 0.006F},
        new float[]{0.005F, 0.452F, 0.002F},
        new float[]{0.005F, 0.2F, 0.001F},
        new float[]{0.005F, 0.208F, -0.001F},
        new float[]{0.005F, 0.877F, 0.001F},
        new float[]{0.001F, 0.351F, -0.001F}
    };

    /**
     * Rows 18 to 31 equal the same rows of maleCameraPositions, and the same holds between the two
     * target tables.
     */
    static final float[][] femaleCameraPositions = new float[][] {
        new float[]{-0.014F, 0.922F, 0.26F},
        new float[]{-0.033F, 0.697F, 0.34F},
        new float[]{-0.033F, 0.697F, 0.34F},
        new float[]{-0.128F, 0.695F, 0.364F},
        new float[]{0.128F, 0.695F, 0.364F},
        new float[]{-0.046F, 0.477F, 0.263F},
        new float[]{0.046F, 0.477F, 0.263F},
        new float[]{-0.049F, 0.17F, 0.385F},
        new float[]{0.049F, 0.17F, 0.385F},
        new float[]{-0.014F, 0.922F, -0.26F},
        new float[]{-0.033F, 0.697F, -0.34F},
        new float[]{-0.033F, 0.697F, -0.34F},
        new float[]{0.128F, 0.695F, -0.364F},
        new float[]{-0.128F, 0.695F, -0.364F},
        new float[]{0.046F, 0.477F, -0.263F},
        new float[]{-0.046F, 0.477F, -0.263F},
        new float[]{0.049F, 0.17F, -0.385F},
        new float[]{-0.049F, 0.17F, -0.385F},
        new float[]{-0.206F, 0.921F, 0.023F},
        new float[]{-0.372F, 0.683F, 0.001F},
        new float[]{-0.302F, 0.457F, 0.0114F},
        new float[]{0.105F, 0.51F, 0.277F},
        new float[]{0.395F, 0.2F, 0.006F},
        new float[]{-0.261F, 0.2F, 0.308F},
        new float[]{0.206F, 0.921F, 0.023F},
        new float[]{0.372F, 0.683F, 0.001F},
        new float[]{0.302F, 0.457F, 0.0114F},
        new float[]{-0.105F, 0.51F, 0.277F},
        new float[]{-0.395F, 0.2F, 0.006F},
        new float[]{0.261F, 0.2F, 0.308F},
        new float[]{-0.109F, 1.232F, 0.012F},
        new float[]{0.008F, -0.04F, -0.1001F}
    };

    static final float[][] femaleTargetPositions = new float[][] {
        new float[]{-0.003F, 0.936F, -0.001F},
        new float[]{-0.005F, 0.695F, -0.001F},
        new float[]{-0.005F, 0.695F, -0.001F},
        new float[]{-0.137F, 0.671F, -0.011F},
        new float[]{0.137F, 0.671F, -0.011F},
        new float[]{-0.051F, 0.47F, -0.021F},
        new float[]{0.051F, 0.47F, -0.021F},
        new float[]{-0.062F, 0.196F, -0.021F},
        new float[]{0.062F, 0.196F, -0.021F},
        new float[]{-0.003F, 0.936F, 0.001F},
        new float[]{-0.001F, 0.695F, 0.001F},
        new float[]{-0.001F, 0.695F, 0.001F},
        new float[]{0.137F, 0.671F, 0.011F},
        new float[]{-0.137F, 0.671F, 0.011F},
        new float[]{0.051F, 0.47F, 0.021F},
        new float[]{-0.051F, 0.47F, 0.021F},
        new float[]{0.062F, 0.196F, 0.021F},
        new float[]{-0.062F, 0.196F, 0.021F},
        new float[]{0.001F, 0.916F, 0.025F},
        new float[]{0.0F, 0.684F, 0.001F},
        new float[]{0.0F, 0.463F, 0.006F},
        new float[]{0.005F, 0.452F, 0.002F},
        new float[]{0.005F, 0.2F, 0.001F},
        new float[]{0.005F, 0.208F, -0.001F},
        new float[]{0.001F, 0.916F, 0.025F},
        new float[]{0.0F, 0.684F, 0.001F},
        new float[]{0.0F, 0.463F, 0.006F},
        new float[]{0.005F, 0.452F, 0.002F},
        new float[]{0.005F, 0.2F, 0.001F},
        new float[]{0.005F, 0.208F, -0.001F},
        new float[]{0.005F, 0.877F, 0.001F},
        new float[]{0.001F, 0.351F, -0.001F}
    };

    /**
     * Closes the raw resource stream whether or not decoder creation succeeds.
     */
    private static BitmapRegionDecoder newDecoder(Activity context, int resId) throws IOException {
        InputStream is = context.getResources().openRawResource(resId);
        try {
            // Passing true allows the decoder to share the input rather than copy it.
            return BitmapRegionDecoder.newInstance(is, true);
        } finally {
            is.close();
        }
    }

    /**
     * Decoders are created in a fixed order; if one fails, the ones after it stay null while
     * earlier ones remain set, and the failure is only logged.
     */
    private static void initDecoders(Activity context) {
        try {
            regularDecoder = newDecoder(context, 2131230869);
            femaleDecoder = newDecoder(context, 2131230867);
            reducedDecoder = newDecoder(context, 2131230880);
            reducedFemaleDecoder = newDecoder(context, 2131230878);
        } catch (Resources.NotFoundException | IOException e) {
            // If regularDecoder itself failed, it stays null and the next buildMarkerBitmap call
            // retries all four; if a later decoder failed instead, no retry happens.
            String msg = e.getMessage();
            AppLogger.logWarning(context, e, BodyMapGeometry.class, "Exception while creating BitmapRegionDecoder instance: " + msg, -1, "",
                    AppLogger.ActionType.create, SyncedRecord.EntityType.OTHER);
        }
    }
}
