/*
 * Provides static helpers for a body map. These cover three-component vector math, camera angles
 * computed from a camera/target pair, and fixed camera and target presets. Other helpers project
 * 3D body coordinates onto a 2D pixel map and crop a bodymap image around a mole with a marker
 * drawn on it. get2d reads the pixel bounds that setBoundary stores, so setBoundary has to run
 * first. getBodymapThumbnail keeps the last patient id and gender in static fields and builds four
 * region decoders on first use; the reset methods clear the cached patient so the next thumbnail
 * reads gender again. setBuffer packs a float array into a direct, native-order FloatBuffer.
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
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BodyMapUtils {
    // Indices
    private static final int x = 0;
    private static final int y = 1;
    private static final int z = 2;

    // Axes
    public static final float[] yAxis = {0.0f, 1.0f, 0.0f};

    // Default camera
    public static final float[] defaultPositionCamera = {0.4f, 0.8f, 0.8f};
    /**
     * Camera position and look-at target for the default view; the presets below come in the same
     * camera/target pairs, with M and F suffixed variants.
     */
    public static final float[] defaultPositionTarget = {0.0f, 0.7f, 0.0f};
    /**
     * Each right-side preset is its left-side counterpart with the x component negated, e.g. left
     * palm camera x 0.22 against right palm camera x -0.22.
     */
    public static final float[] defaultLeftPalmPositionCameraM = {0.22f, 0.55f, 0.2f};
    public static final float[] defaultLeftPalmPositionTargetM = {0.161f, 0.55f, 0.000f};
    public static final float[] defaultRightPalmPositionCameraM = {-0.22f, 0.55f, 0.2f};
    public static final float[] defaultRightPalmPositionTargetM = {-0.161f, 0.55f, 0.000f};

    public static final float[] defaultLeftFootPositionCameraM = {-0.1f, 0.08f, 0.30f};
    public static final float[] defaultLeftFootPositionTargetM = {-0.055f, 0.058f, 0.0134f};
    public static final float[] defaultRightFootPositionCameraM = {0.1f, 0.08f, 0.30f};
    public static final float[] defaultRightFootPositionTargetM = {0.055f, 0.058f, 0.0134f};

    public static final float[] defaultFrontTorsoPositionCameraM = {0.22f, 0.8f, 1.1f};
    public static final float[] defaultFrontTorsoPositionTargetM = {0.000f, 0.67f, 0.000f};
    /**
     * Back views put the camera at negative z while the target stays at z 0, so the camera sits
     * behind the body; front views use positive z.
     */
    public static final float[] defaultBackTorsoPositionCameraM = {0.22f, 0.62f, -0.95f};
    public static final float[] defaultBackTorsoPositionTargetM = {0.000f, 0.57f, 0.000f};
    public static final float[] defaultFrontHeadPositionCameraM = {0.2f, 1.05f, 0.30f};
    public static final float[] defaultFrontHeadPositionTargetM = {0.0f, 0.93f, 0.016f};
    public static final float[] defaultBackHeadPositionCameraM = {0.2f, 1.05f, -0.30f};
    public static final float[] defaultBackHeadPositionTargetM = {0.0f, 0.93f, 0.016f};

    public static final float[] defaultLeftPalmPositionCameraF = {0.162f, 0.55f, 0.3f};
    public static final float[] defaultLeftPalmPositionTargetF = {0.162f, 0.550f, 0.005f};
    public static final float[] defaultRightPalmPositionCameraF = {-0.162f, 0.55f, 0.3f};
    public static final float[] defaultRightPalmPositionTargetF = {-0.162f, 0.550f, 0.005f};

    public static final float[] defaultLeftFootPositionCameraF = {0.10f, 0.08f, 0.30f};
    public static final float[] defaultLeftFootPositionTargetF = {0.059f, 0.055f, -0.015f};
    public static final float[] defaultRightFootPositionCameraF = {-0.10f, 0.08f, 0.30f};
    public static final float[] defaultRightFootPositionTargetF = {-0.059f, 0.055f, -0.015f};
    public static final float[] defaultBackTorsoPositionCameraF = {0.22f, 0.64f, -0.92f};
    public static final float[] defaultBackTorsoPositionTargetF = {0.000f, 0.57f, 0.000f};
    public static final float[] defaultFrontHeadPositionCameraF = {0.10f, 1.00f, 0.20f};
    public static final float[] defaultFrontHeadPositionTargetF = {0.000f, 0.92f, -0.016f};
    public static final float[] defaultBackHeadPositionCameraF = {0.10f, 1.00f, -0.20f};
    public static final float[] defaultBackHeadPositionTargetF = {0.000f, 0.92f, -0.016f};


    //camera position for male
    static final float[][] camera_positions_male = {{0.004f, 0.921f, 0.220f}, {-0.002f, 0.686f, 0.336f}, {-0.002f, 0.686f, 0.336f}, {-0.108f, 0.735f, 0.341f}, {0.165f, 0.704f, 0.315f}, {-0.063f, 0.495f, 0.261f}, {0.067f, 0.480f, 0.263f}, {-0.019f, 0.200f, 0.415f}, {0.054f, 0.210f, 0.413f}, {0.004f, 0.921f, -0.220f}, {-0.002f, 0.686f, -0.336f}, {-0.002f, 0.686f, -0.336f}, {-0.108f, 0.735f, -0.341f}, {0.165f, 0.704f, -0.315f}, {-0.063f, 0.495f, -0.261f}, {0.067f, 0.480f, -0.263f}, {-0.019f, 0.200f, -0.415f}, {0.054f, 0.210f, -0.413f}, {-0.206f, 0.921f, 0.023f}, {-0.372f, 0.683f, 0.001f}, {-0.302f, 0.457f, 0.0114f}, {0.105f, 0.510f, 0.277f}, {0.395f, 0.200f, 0.006f}, {-0.261f, 0.200f, 0.308f}, {0.206f, 0.921f, 0.023f}, {0.372f, 0.683f, 0.001f}, {0.302f, 0.457f, 0.0114f}, {-0.105f, 0.510f, 0.277f}, {-0.395f, 0.200f, 0.006f}, {0.261f, 0.200f, 0.308f}, {-0.109f, 1.232f, 0.012f}, {0.008f, -0.040f, -0.1001f}};
    //target position for male
    static final float[][] target_positions_male = {{-0.005f, 0.917f, -0.001f}, {0.000f, 0.718f, -0.028f}, {0.000f, 0.718f, -0.028f}, {-0.128f, 0.691f, 0.000f}, {0.124f, 0.697f, -0.034f}, {-0.055f, 0.453f, -0.015f}, {0.058f, 0.443f, -0.014f}, {-0.045f, 0.205f, -0.011f}, {0.048f, 0.206f, -0.014f}, {-0.005f, 0.917f, 0.001f}, {0.000f, 0.718f, -0.028f}, {0.000f, 0.718f, -0.028f}, {-0.128f, 0.691f, 0.000f}, {0.124f, 0.697f, -0.034f}, {-0.055f, 0.453f, -0.015f}, {0.058f, 0.443f, -0.014f}, {-0.045f, 0.205f, -0.011f}, {0.048f, 0.206f, -0.014f}, {0.001f, 0.916f, 0.025f}, {0.000f, 0.684f, 0.001f}, {0.000f, 0.463f, 0.006f}, {0.005f, 0.452f, 0.002f}, {0.005f, 0.200f, 0.001f}, {0.005f, 0.208f, -0.001f}, {0.001f, 0.916f, 0.025f}, {0.000f, 0.684f, 0.001f}, {0.000f, 0.463f, 0.006f}, {0.005f, 0.452f, 0.002f}, {0.005f, 0.200f, 0.001f}, {0.005f, 0.208f, -0.001f}, {0.005f, 0.877f, 0.001f}, {0.001f, 0.351f, -0.001f}};
    //camera position for female
    static final float[][] camera_positions_female = {{-0.014F, 0.922f, 0.260f}, {-0.033f, 0.697f, 0.340f}, {-0.033f, 0.697f, 0.340f}, {-0.128f, 0.695f, 0.364f}, {0.128f, 0.695f, 0.364f}, {-0.046f, 0.477f, 0.263f}, {0.046f, 0.477f, 0.263f}, {-0.049f, 0.170f, 0.385f}, {0.049f, 0.170f, 0.385f}, {-0.014f, 0.922f, -0.260f}, {-0.033f, 0.697f, -0.340f}, {-0.033f, 0.697f, -0.340f}, {0.128f, 0.695f, -0.364f}, {-0.128f, 0.695f, -0.364f}, {0.046f, 0.477f, -0.263f}, {-0.046f, 0.477f, -0.263f}, {0.049f, 0.170f, -0.385f}, {-0.049f, 0.170f, -0.385f}, {-0.206f, 0.921f, 0.023f}, {-0.372f, 0.683f, 0.001f}, {-0.302f, 0.457f, 0.0114f}, {0.105f, 0.510f, 0.277f}, {0.395f, 0.200f, 0.006f}, {-0.261f, 0.200f, 0.308f}, {0.206f, 0.921f, 0.023f}, {0.372f, 0.683f, 0.001f}, {0.302f, 0.457f, 0.0114f}, {-0.105f, 0.510f, 0.277f}, {-0.395f, 0.200f, 0.006f}, {0.261f, 0.200f, 0.308f}, {-0.109f, 1.232f, 0.012f}, {0.008f, -0.040f, -0.1001f}};

    //target position for female
    static final float[][] target_positions_female = {{-0.003f, 0.936f, -0.001f}, {-0.005f, 0.695f, -0.001f}, {-0.005f, 0.695f, -0.001f}, {-0.137f, 0.671f, -0.011f}, {0.137f, 0.671f, -0.011f}, {-0.051f, 0.470f, -0.021f}, {0.051f, 0.470f, -0.021f}, {-0.062f, 0.196f, -0.021f}, {0.062f, 0.196f, -0.021f}, {-0.003f, 0.936f, 0.001f}, {-0.001f, 0.695f, 0.001f}, {-0.001f, 0.695f, 0.001f}, {0.137f, 0.671f, 0.011f}, {-0.137f, 0.671f, 0.011f}, {0.051f, 0.470f, 0.021f}, {-0.051f, 0.470f, 0.021f}, {0.062f, 0.196f, 0.021f}, {-0.062f, 0.196f, 0.021f}, {0.001f, 0.916f, 0.025f}, {0.000f, 0.684f, 0.001f}, {0.000f, 0.463f, 0.006f}, {0.005f, 0.452f, 0.002f}, {0.005f, 0.200f, 0.001f}, {0.005f, 0.208f, -0.001f}, {0.001f, 0.916f, 0.025f}, {0.000f, 0.684f, 0.001f}, {0.000f, 0.463f, 0.006f}, {0.005f, 0.452f, 0.002f}, {0.005f, 0.200f, 0.001f}, {0.005f, 0.208f, -0.001f}, {0.005f, 0.877f, 0.001f}, {0.001f, 0.351f, -0.001f}};


    // Mathematical operations
    public static float[] add(float[] vector1, float[] vector2) {
        // Reads only indices 0 to 2 of each input and always returns a new 3-element array;
        // shorter inputs throw ArrayIndexOutOfBoundsException, and longer ones are truncated.
        float[] result = new float[3];
        for (int c = 0; c < 3; c++)
            result[c] = vector1[c] + vector2[c];
        return result;
    }

    /**
     * Returns vector1 minus vector2, so subtract(target, camera) is the direction from the camera
     * towards the target.
     */
    public static float[] subtract(float[] vector1, float[] vector2) {
        float[] result = new float[3];
        for (int c = 0; c < 3; c++)
            result[c] = vector1[c] - vector2[c];
        return result;
    }

    public static float[] multiplyScalar(float scalar, float[] vector) {
        float[] result = new float[3];
        for (int c = 0; c < 3; c++)
            result[c] = scalar * vector[c];
        return result;
    }

    /**
     * Sum of the products of the first three components; it is zero for perpendicular vectors.
     */
    public static float dot(float[] vector1, float[] vector2) {
        float result = 0;
        for (int c = 0; c < 3; c++)
            result += vector1[c] * vector2[c];
        return result;
    }

    /**
     * Right-handed cross product built from the index constants, e.g. yAxis × (0,0,1) gives
     * 1·1−0·0 = 1 for x and 0 for y and z, so (1,0,0).
     */
    public static float[] crossProduct(float[] vector1, float[] vector2) {
        float[] result = new float[3];
        result[x] = vector1[y] * vector2[z] - vector2[y] * vector1[z];
        result[y] = vector1[z] * vector2[x] - vector2[z] * vector1[x];
        result[z] = vector1[x] * vector2[y] - vector2[x] * vector1[y];
        return result;
    }

    /**
     * Euclidean norm of the first three components, accumulated as a sum of squares before one
     * square root.
     */
    public static float length(float[] vector) {
        float result = 0;
        for (int c = 0; c < 3; c++)
            result += vector[c] * vector[c];
        return (float) Math.sqrt(result);
    }

    /**
     * Divides each component by length(); a zero vector gives 0/0, so every component becomes NaN.
     */
    public static float[] normalize(float[] vector) {
        float length = length(vector);
        float[] result = {vector[x] / length, vector[y] / length, vector[z] / length};
        return result;
    }


    /**
     * Polar angle of the look direction, with 0 meaning straight down, π/2 level and π straight
     * up, because the vertical term is −dy. For the default camera (0.4,0.8,0.8) and target
     * (0,0.7,0), the horizontal distance is √0.8 ≈ 0.894 and −dy = 0.1, so atan2 ≈ 1.46 rad,
     * slightly below level.
     */
    public static float getTheta(float[] position, float[] lookAtPoint) {
        float dx = lookAtPoint[x] - position[x];
        float dy = lookAtPoint[y] - position[y];
        float dz = lookAtPoint[z] - position[z];
        float dzdx = (float) Math.sqrt(dx * dx + dz * dz);
        return (float) Math.atan2(dzdx, -dy);
    }

    /**
     * Azimuth of the look direction in the xz plane, 0 when looking toward −z; negative atan2
     * results gain 2π so the value lies in [0, 2π). For the default camera, atan2(−0.4, 0.8) ≈
     * −0.464 becomes ≈ 5.82.
     */
    public static float getPhi(float[] position, float[] lookAtPoint) {
        float dx = lookAtPoint[x] - position[x];
        float dz = lookAtPoint[z] - position[z];
        float result = (float) Math.atan2(dx, -dz);
        return result < 0 ? (float) (result + 2 * Math.PI) : result;
    }


    /**
     * Pixel bounds of the 2D map, written by setBoundary and read by get2d; top is smaller than
     * bottom because screen y grows downward.
     */
    private static int leftBoundary2D;
    private static int rightBoundary2D;
    private static int bottomBoundary2D;
    private static int topBoundary2D;
    private static int centerX2D;

    /**
     * Type 1 selects one set of bounds and any other value selects the other; both sets share the
     * same horizontal centre.
     */
    public static void setBoundary(int setType) {
        if(setType == 1){
            leftBoundary2D = 49;
            rightBoundary2D = 468;
            bottomBoundary2D = 1159;
            topBoundary2D = 22;
            centerX2D = 259;
        } else {
            leftBoundary2D = 43;
            rightBoundary2D = 481;
            bottomBoundary2D = 1165;
            topBoundary2D = 28;
            centerX2D = 259;
        }
    }


    /**
     * The parameters shadow the index constants here. One model unit spans bottom−top pixels
     * upward from the bottom row, and x spans the same scale horizontally around centerX2D,
     * mirrored when z < 0. The third element is 1 for z < 0 and 0 otherwise. For type 1 and point
     * (0.1, 0.5, −0.2), the scale is 1137 px: y gives 1159 − 568.5 → 591 and x gives 259 − 113.7 →
     * 145, so the result is {145, 591, 1}, clamped to the bounds.
     */
    public static int[] get2d(float x, float y, float z) {
        float range = (float) 1 / (bottomBoundary2D - topBoundary2D);
        float y2d = bottomBoundary2D - y/range;
        float x2d = z < 0 ? -x : x;
        x2d = Math.round(centerX2D + x2d/range);
        y2d = Math.round(y2d);
        if(x2d > rightBoundary2D)
            x2d = rightBoundary2D;
        if(x2d < leftBoundary2D)
            x2d = leftBoundary2D;
        if(y2d > bottomBoundary2D)
            y2d = bottomBoundary2D;
        if(y2d < topBoundary2D)
            y2d = topBoundary2D;
        return new int[]{(int)x2d,(int)y2d,(z<0?1:0)};
    }


    // Caching Bitmaps
    private static BitmapRegionDecoder frontF, backF, frontM, backM;
    /**
     * Patient whose gender is cached in gender; 0 means nothing is cached, so the next thumbnail
     * looks the patient up.
     */
    private static int patientSsid;
    /**
     * Stays −1 until a patient is loaded; any value ≤ 0 selects the female maps.
     */
    private static int gender = -1;

    /**
     * The stream is closed in finally, both after newInstance returns and when it throws; the true
     * argument passes isShareable to the decoder.
     */
    private static BitmapRegionDecoder newDecoder(Activity activity, int resId) throws IOException {
        InputStream is = activity.getResources().openRawResource(resId);
        try {
            return BitmapRegionDecoder.newInstance(is, true);
        } finally {
            is.close();
        }
    }

    /**
     * Decoders are created in order, and a failure is logged rather than thrown, leaving that
     * decoder and later ones null. The caller checks only frontF, so loading is retried only while
     * frontF is null.
     */
    private static void loadBodymapResources(Activity activity) {
        try {
            frontF = newDecoder(activity, R.drawable.bodymap_female_front);
            backF = newDecoder(activity, R.drawable.bodymap_female_back);
            frontM = newDecoder(activity, R.drawable.bodymap_male_front);
            backM = newDecoder(activity, R.drawable.bodymap_male_back);
        } catch (Resources.NotFoundException | IOException e){
            ParseUtils.log(activity, e, BodyMapUtils.class,
                    "Exception while creating BitmapRegionDecoder instance: " + e.getMessage(),
                    -1, "", ParseUtils.ActionType.create, SyncEntity.Type.OTHER);
        }

    }

    /**
     * Clears the cache only when it belongs to the given patient, so that patient's gender is read
     * again on the next thumbnail.
     */
    public static void reset(int patient_ssid) {
        if (patientSsid == patient_ssid)
            patientSsid = 0;
    }

    public static void reset() {
        patientSsid = 0;
    }


    // Return a bodymap crop around the mole with the mole marked on it
    public static Bitmap getBodymapThumbnail(Activity activity, Mole mole, int thumbWidth, int thumbHeight, float zoomLevel) {
        // Change gender if arrive from another patient
        if (patientSsid != mole.getPatient_id()) {
            // Reached only when the mole belongs to a patient other than the cached one.
            PatientDatabaseHandler dbHandler;
            // WoundListActivity supplies its own handler, which is reused and left open; any other
            // activity gets a temporary handler that is closed after the lookup.
            boolean fromWoundListActivity = activity instanceof WoundListActivity;

            if (fromWoundListActivity)
                dbHandler = ((WoundListActivity) activity).getPatientDB();
            else
                dbHandler = new PatientDatabaseHandler(activity);

            Patient patient = dbHandler.getPatient(mole.getPatient_id());

            if (!fromWoundListActivity)
                dbHandler.close();

            // If the patient is not found, gender and patientSsid keep their old values, so the
            // lookup repeats on the next call.
            if (patient != null) {
                gender = patient.getGender();
                patientSsid = patient.getSsid();
            }
        }

        // Check if guest user is shown
        if (PageChangeClickListener.Current.isGuest(activity))
            gender = PageChangeClickListener.Current.getPatient(activity).getGender();

        // Initialize bodymap bitmap decoders if not
        BitmapRegionDecoder brd;
        // Decoders are built once. The map is then chosen as follows: gender ≤ 0 with facing 0 or
        // 1 uses the female front or back map, gender > 0 with facing 0 uses the male front map,
        // and every other combination uses backM.
        if (frontF == null)
            loadBodymapResources(activity);

        // Choose the right map
        if (gender <= 0 && mole.getFacing() == 0)
            brd = frontF;
        else if (gender <= 0 && mole.getFacing() == 1)
            brd = backF;
        else if (gender > 0 && mole.getFacing() == 0)
            brd = frontM;
        else
            brd = backM;

        // Setup parameters
        float paintRadius = activity.getResources().getDimension(R.dimen.paint_size) / zoomLevel;

        // bodymap_width and bodymap_height give the map's displayed size. paintRadius was divided
        // by zoomLevel because the zoom branch later enlarges the thumbnail by zoomLevel, bringing
        // the marker back to about paint_size.
        float bodymapWidth = activity.getResources().getDimension(R.dimen.bodymap_width);
        float bodymapHeight = activity.getResources().getDimension(R.dimen.bodymap_height);

        // Scale to show
        int density = activity.getResources().getDisplayMetrics().densityDpi;
        // Rounds the density up to the next standard bucket. Values below medium become medium,
        // exact bucket values stay, and anything above xhigh maps to xxhigh. For example, 213 dpi
        // becomes 240, giving a scale of 0.8875, which enlarges all sizes by about 13%.
        int scaleDensity = density;
        if (density < DisplayMetrics.DENSITY_MEDIUM)
            scaleDensity = DisplayMetrics.DENSITY_MEDIUM;
        else if ((density > DisplayMetrics.DENSITY_MEDIUM) && (density < DisplayMetrics.DENSITY_HIGH))
            scaleDensity = DisplayMetrics.DENSITY_HIGH;
        else if ((density > DisplayMetrics.DENSITY_HIGH) && (density < DisplayMetrics.DENSITY_XHIGH))
            scaleDensity = DisplayMetrics.DENSITY_XHIGH;
        else if (density > DisplayMetrics.DENSITY_XHIGH)
            scaleDensity = DisplayMetrics.DENSITY_XXHIGH;
        // The radius, map size and the caller's thumbnail size are all divided by the same factor,
        // so their ratios stay unchanged.
        if (scaleDensity != density) {
            float scale = (float) density / scaleDensity;
            paintRadius = paintRadius / scale;
            bodymapWidth = bodymapWidth / scale;
            bodymapHeight = bodymapHeight / scale;
            thumbWidth = (int) (thumbWidth / scale);
            thumbHeight = (int) (thumbHeight / scale);
        }

        // Scale to real width
        float bodymapWidthReal = activity.getResources().getInteger(R.integer.bodymap_width_actual);
        // Ratio of the stored coordinate width to the displayed map width; mole coordinates are
        // divided by it to reach the units of the crop rectangle. With an actual width of 1000 and
        // a displayed width of 500, the ratio is 2, so a stored x of 600 becomes 300.
        float correctScale = bodymapWidthReal * 1.0f / bodymapWidth;

        // Scale down pixel position from database to current resolution
        float sdkXPosition = mole.getX() / correctScale;
        float sdkYPosition = mole.getY() / correctScale;

        // Initially set thumbnail position based on mole position
        float thumbLeftPosition = sdkXPosition < (thumbWidth / 2) ? 0 : ((sdkXPosition > (bodymapWidth - (thumbWidth / 2))) ? (bodymapWidth - thumbWidth) : (sdkXPosition - (thumbWidth / 2)));
        // The left edge above centres the crop on the mole but clamps it to 0 near the left edge
        // and to bodymapWidth − thumbWidth near the right edge. With a map 500 wide and a
        // thumbnail 100 wide, a mole at 30 gives 0, at 480 gives 400 and at 200 gives 150.
        float thumbTopPosition;

        if (sdkYPosition < (thumbHeight / 2)) {
            thumbTopPosition = 0;
        } else if (thumbWidth != thumbHeight && (sdkYPosition > bodymapHeight - (thumbHeight / 2) + activity.getResources().getDimension(R.dimen.paint_size))) {
            thumbTopPosition = (bodymapHeight - (thumbHeight / 2)) - activity.getResources().getDimension(R.dimen.label_height);
        } else {
            // Square thumbnails are clamped to the map bottom, but for non-square ones that clamp
            // is overwritten, so the crop may extend past the map.
            thumbTopPosition = sdkYPosition > bodymapHeight - thumbHeight ? (bodymapHeight - thumbHeight) : (sdkYPosition - (thumbHeight / 2));
            // Non-square thumbnails stay centered on the mole
            if (thumbWidth != thumbHeight)
                thumbTopPosition = sdkYPosition - (thumbHeight / 2);
        }

        // Mole position inside the thumbnail
        float localXPosition = (sdkXPosition - thumbLeftPosition);
        // Marker centre inside the crop; when the crop was clamped the marker moves off-centre but
        // stays inside, e.g. a mole at x 30 with a crop left of 0 gives 30.
        float localYPosition = (sdkYPosition - thumbTopPosition);

        //////////////////////// Create thumbnail ////////////////////////

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A mutable RGB_565 result has no alpha channel, so decoded pixels are opaque.
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;

        Bitmap thumb;
        try {
            // If decoding the computed rectangle throws, the fallback decodes the top-left
            // thumbWidth×thumbHeight region, so a thumbnail is still returned but not centred on
            // the mole.
            thumb = brd.decodeRegion(new Rect((int) thumbLeftPosition, (int) thumbTopPosition, (int) thumbLeftPosition + thumbWidth, (int) thumbTopPosition + thumbHeight), options);
        } catch (Exception e) {
            thumb = brd.decodeRegion(new Rect(0, 0, thumbWidth, thumbHeight), options);
        }
        // Drawing happens on this RGB_565 copy rather than on the decoded bitmap.
        Bitmap mutableBitmap = thumb.copy(Bitmap.Config.RGB_565, true);
        if (thumbWidth != thumbHeight) {
            // Change black background to white for non-square thumbnails
            int pixels[] = new int[mutableBitmap.getHeight() * mutableBitmap.getWidth()];
            // Only pixels exactly equal to opaque black are replaced; near-black shades keep their
            // colour.
            mutableBitmap.getPixels(pixels, 0, mutableBitmap.getWidth(), 0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight());
            for (int i = 0; i < mutableBitmap.getHeight() * mutableBitmap.getWidth(); i++) {
                if (pixels[i] == Color.BLACK)
                    pixels[i] = Color.WHITE;
            }
            mutableBitmap.setPixels(pixels, 0, mutableBitmap.getWidth(), 0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight());
        }

        Canvas canvas = new Canvas(mutableBitmap);
        Paint paint = new Paint();
        // The marker is red when the mole has no colour or the user is a patient; otherwise the
        // stored string goes to Color.parseColor, which throws IllegalArgumentException for text
        // it cannot parse.
        if (mole.getColor().isEmpty() || LoginActivity.getRole() == User.Role.PATIENT)
            paint.setColor(Color.RED);
        else
            paint.setColor(Color.parseColor(mole.getColor()));
        canvas.drawCircle(localXPosition, localYPosition, paintRadius, paint);

        // With zoomLevel 1 the marked crop is returned at its current size.
        if (zoomLevel != 1f) {


            // [starts correcting difference between decoded height and requested thumbnail height]
            Bitmap tempCropped;
            float resizeFactor = 1;
            // When the decoded bitmap is shorter than requested, its width is cropped by the same
            // factor around the centre so the aspect ratio matches. For a 200×300 request decoded
            // at 240 high, the factor is 0.8, the new width 160 and the x offset (200−160)/2 = 20.
            if (mutableBitmap.getHeight() < thumbHeight) {
                resizeFactor = (float) mutableBitmap.getHeight() / thumbHeight;

                int newThumbWidth = (int) (thumbWidth * resizeFactor);
                tempCropped = Bitmap.createBitmap(mutableBitmap,
                        (int) (thumbWidth - newThumbWidth) / 2,
                        0, newThumbWidth, mutableBitmap.getHeight());

                mutableBitmap = tempCropped;
            }
            // [ends correcting difference between decoded height and requested thumbnail height]


            Bitmap resizedBitmap = Bitmap.createScaledBitmap(mutableBitmap, (int) (thumbWidth * zoomLevel),
                    (int) (thumbHeight * zoomLevel), true);

            // Marker y in the scaled bitmap: 1/resizeFactor undoes the height shortfall and
            // zoomLevel applies the enlargement. For local y 150, factor 1 and zoom 2 this gives
            // 300, and with thumbHeight 300 the window top is 150.
            float zoomedPaintPosition = (1 / resizeFactor) * zoomLevel * localYPosition;
            float resizedTopPosition = (zoomedPaintPosition - (thumbHeight / 2));


            // Keeps the thumbHeight-tall window inside the scaled bitmap; only the height is cut
            // back, while the width stays thumbWidth × zoomLevel.
            if (resizedTopPosition < 0) {
                resizedTopPosition = 0;
            } else if (zoomedPaintPosition + (thumbHeight / 2) > (resizedBitmap.getHeight())) {
                resizedTopPosition = resizedBitmap.getHeight() - thumbHeight;
            }
            mutableBitmap = Bitmap.createBitmap(resizedBitmap, 0,
                    (int) resizedTopPosition,
                    (int) (thumbWidth * zoomLevel), thumbHeight);
        }
        return mutableBitmap;
    }


    /**
     * Allocates buffer.length × bytePer bytes; with bytePer 4 the float view holds exactly
     * buffer.length floats.
     */
    public static FloatBuffer setBuffer(float[] buffer, int bytePer) {
        ByteBuffer vbb = ByteBuffer.allocateDirect(buffer.length * bytePer);
        // The byte order must be set before asFloatBuffer, because the view takes its order from
        // the byte buffer when it is created.
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer temp = vbb.asFloatBuffer();
        // put advances the position to the end, so the position is set back to 0 for readers to
        // start at the first float.
        temp.put(buffer);
        ((Buffer) temp).position(0);
        return temp;
    }
}
