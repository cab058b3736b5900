/*
 * Drives a serial imaging panel in one of three modes: stepping through a list of lesions,
 * stepping through the fixed rows of thumbnailTable, or stepping through the sorted groups of a
 * body diagram. onCreate reads the host intent's extras to pick the mode and build the lesion
 * list, and onCreateView binds the views and calls goToNext. Each goToNext moves currentIndex and
 * redraws through updateView, which fills either the body-site outline and image strip or the
 * lesion card from bindLesionViews. Captured images arrive through onCropConfirmed and
 * onImageConfirmed. An image of a lesion without a mole is queued in pendingImages while
 * BodyMapActivity maps it, and onMapResult then stores the mole id and runs the queue.
 * currentIndex, moleUuid, lastUnmappedLabel and the cached camera positions are state shared
 * across these calls.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.PathParser;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.isseiaoki.simplecropview.CropImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In fixed body-site mode each row of thumbnailTable is one step. updateView reads a row's first
 * three columns as regionCode, sideCode and variantCode, and picks column 3 or 4 by gender for the
 * outline image. The table's 28 rows mark the end of the sequence in goToNext and hasNextLesion.
 */
public class SerialImagingFragment extends Fragment {

    // body site code, side code, variant code, male thumbnail, female thumbnail
    static final int[][] thumbnailTable = {
            {11, 0, -1, R.drawable.male_thumbnail_100 , R.drawable.female_thumbnail_100},
            {9, 0, 1, R.drawable.male_thumbnail_101 , R.drawable.female_thumbnail_101},
            {12, 0, -1, R.drawable.male_thumbnail_102 , R.drawable.female_thumbnail_102},
            {9, 0, 0, R.drawable.male_thumbnail_103 , R.drawable.female_thumbnail_103},
            {2, 0, 1, R.drawable.male_thumbnail_104 , R.drawable.female_thumbnail_104},
            {2, 0, 0, R.drawable.male_thumbnail_105 , R.drawable.female_thumbnail_105},
            {1, 0, 1, R.drawable.male_thumbnail_106 , R.drawable.female_thumbnail_106},
            {1, 0, 0, R.drawable.male_thumbnail_107 , R.drawable.female_thumbnail_107},

            {11, 1, -1, R.drawable.male_thumbnail_200 , R.drawable.female_thumbnail_200},
            {9, 1, 0, R.drawable.male_thumbnail_201 , R.drawable.female_thumbnail_201},
            {12, 1, -1, R.drawable.male_thumbnail_202 , R.drawable.female_thumbnail_202},
            {9, 1, 1, R.drawable.male_thumbnail_203 , R.drawable.female_thumbnail_203},
            {2, 1, 0, R.drawable.male_thumbnail_204 , R.drawable.female_thumbnail_204},
            {2, 1, 1, R.drawable.male_thumbnail_205 , R.drawable.female_thumbnail_205},
            {1, 1, 0, R.drawable.male_thumbnail_206 , R.drawable.female_thumbnail_206},
            {1, 1, 1, R.drawable.male_thumbnail_207 , R.drawable.female_thumbnail_207},

            {11, 3, -1, R.drawable.male_thumbnail_300 , R.drawable.female_thumbnail_300},
            {12, 3, -1, R.drawable.male_thumbnail_301 , R.drawable.female_thumbnail_301},
            {2, 3, 0, R.drawable.male_thumbnail_303 , R.drawable.female_thumbnail_303},
            {1, 3, 0, R.drawable.male_thumbnail_304 , R.drawable.female_thumbnail_304},
            {2, 3, 1, R.drawable.male_thumbnail_302 , R.drawable.female_thumbnail_302},
            {1, 3, 1, R.drawable.male_thumbnail_305 , R.drawable.female_thumbnail_305},

            {11, 2, -1, R.drawable.male_thumbnail_400 , R.drawable.female_thumbnail_400},
            {12, 2, -1, R.drawable.male_thumbnail_401 , R.drawable.female_thumbnail_401},
            {2, 2, 1, R.drawable.male_thumbnail_403 , R.drawable.female_thumbnail_403},
            {1, 2, 1, R.drawable.male_thumbnail_404 , R.drawable.female_thumbnail_404},
            {2, 2, 0, R.drawable.male_thumbnail_402 , R.drawable.female_thumbnail_402},
            {1, 2, 0, R.drawable.male_thumbnail_405 , R.drawable.female_thumbnail_405},
    };

    private FrameLayout tbpImageHolder;
    /**
     * Lesions to step through in lesion mode, indexed by currentIndex. The list is allocated only
     * when the host intent has extras, and sortLesionsByDistance replaces it with the reordered
     * list.
     */
    private List<BodypartMole> lesions;
    /**
     * Ssids of the lesions that already had a mole id above 0 when onCreate ran. onMapResult does
     * not add to it, so a lesion mapped during this session is shown through the
     * mapped-after-image branch of bindLesionViews.
     */
    private List<Integer> mappedLesionIds;
    private ImageView imageBodySite;
    private ImageView imageTbp;
    private LinearLayout tbpImagesList;
    private HorizontalScrollView tbpImagesScrollView;
    private TextView spotStatusText;
    private TextView spotLocationText;
    private TextView dateText;
    private ImageView spotStatusColor;
    private ViewGroup layoutSerialSpot;
    private ImageView typeOverviewImage;
    private ImageView countOverviewImage;
    private BodyDiagram bodyMapGroups;
    /**
     * Body diagram groups in imaging order after sortGroups; total-body steps index it with
     * currentIndex.
     */
    private ArrayList<ImagingBodySite> groupList;
    private ImageView bodySiteSvgView;
    private ImageView bodySiteImageView;
    private ViewGroup ghostContainer;
    /**
     * Site codes of the current thumbnailTable row, set by updateView. In fixed body-site mode
     * they are passed to the crop and processing tasks and to the image list filter.
     */
    private int regionCode;
    private int sideCode;
    private int variantCode;
    /**
     * Group shown by the last total-body updateView; drawGroupOutline, onCropConfirmed and
     * setImageListVisible read it.
     */
    private ImagingBodySite currentGroup;
    /**
     * onCreateOptionsMenu reads this to enable the next item, and the retake item in review mode.
     * setNavigationEnabled changes it, and a cancelled mapping sets it back to true.
     */
    private boolean navigationEnabled;
    /**
     * Selects body-site stepping over lesion stepping. onCreate resets it to false and sets it
     * again only when the intent extras hold the TBP key. The value given by newTbpInstance
     * therefore survives only when that key is present or the host is not a BaseActivity.
     */
    private boolean isTbpSerialImaging;
    private boolean isTotalBody; //determines if we are doing FBI(false) or TBP(true) serial imaging
    /**
     * String resource ids of the SVG path data for each body part, chosen for the patient's sex;
     * drawGroupOutline reads part n at index n - 1.
     */
    private int[] groupIds;
    /**
     * Current patient. Its gender picks the outline images and camera tables, and its ssid filters
     * stored images and tags new ones.
     */
    private Patient bodyMapSettings;
    /**
     * Position in lesions, groupList or thumbnailTable, depending on the mode. onCreateView sets
     * it to -1 so the first goToNext lands on 0.
     */
    private int currentIndex;
    /**
     * Uuid returned by the last successful mapping. goToNext clears it for each new lesion, and
     * getSelectedMole falls back to it when the mole id finds nothing. Tasks that run after
     * mapping are tagged with it.
     */
    String moleUuid = null;
    /**
     * Set to 0 when TBP mode starts, and compared in onCreateOptionsMenu when choosing the next
     * item's title.
     */
    private int groupIndexCount;
    /**
     * Launcher for BodyMapActivity; its results go to onMapResult.
     */
    private ActivityResultLauncher<Intent> resultLauncher;
    /**
     * Image tasks held back until the current lesion is mapped. runMappingTasks runs and clears
     * them on success, and onMapResult clears them on cancel.
     */
    private List<ImageProcessingTask> pendingImages = new ArrayList<>();
    /** Label for unmapped lesions, kept between views of the same lesion */
    private String lastUnmappedLabel;
    /**
     * Camera and target points passed to BodyMapActivity in total-body mapping.
     * computeCameraPositions runs only while either is null, so the values from the first lesion
     * are reused for later lesions.
     */
    float[] cameraPosition;
    float[] targetPosition;

    /**
     * Run the image task for the mapped lesion and all queued image tasks.
     */
    private void runMappingTasks(Activity a, BodyPartImage image, BodypartMole lesion, Mole mole) {
        // A fresh task is built for the lesion's own image and run at once. Every queued task then
        // gets the same source tag, upload enabled and the current moleUuid. The queue is cleared
        // afterwards because an AsyncTask can be executed only once, so a later call must not run
        // the same tasks again. A null activity, image or lesion returns without touching the
        // queue.
        if (a == null || image == null || lesion == null) return;
        ImageProcessingTask t = new ImageProcessingTask(a, image, lesion, mole);
        t.setQueryUuid(a.getString(R.string.source_tbp_mapped));
        t.enableUpload();
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        for(ImageProcessingTask task : pendingImages) {
            task.setQueryUuid(a.getString(R.string.source_tbp_mapped));
            task.enableUpload();
            task.setMoleUuid(moleUuid);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        pendingImages.clear();
    }

    /**
     * Sort the list of lesions from closest to further based on their (x,y) coordinates.
     * Sorting starts at 0, 0, so the upper left corner.
     */
    private void sortLesionsByDistance() {
        // Greedy nearest-neighbour walk: starting from a probe point at (0, 0), each round takes
        // the remaining lesion closest to the last one taken. Example: lesions at (0.1, 0.1),
        // (0.9, 0.9) and (0.2, 0.1) come out as (0.1, 0.1) at distance 0.14, then (0.2, 0.1) at
        // 0.1, then (0.9, 0.9).
        ArrayList<BodypartMole> result = new ArrayList<>();
        BodypartMole l = new BodypartMole();
        l.setX(0f);
        l.setY(0f);
        while(lesions.size() > 0) {
            BodypartMole closest = lesions.get(0);
            // Only distances below 1.0 can win a round; when no remaining lesion is that close,
            // the first remaining entry is taken.
            double minDistance = 1.0;
            for(BodypartMole c : lesions) {
                double distance = Math.sqrt(Math.pow(c.getX() - l.getX(), 2) + Math.pow(c.getY() - l.getY(), 2));
                if(distance < minDistance) {
                    minDistance = distance;
                    closest = c;
                }
            }
            result.add(closest);
            // Removing the chosen entry shrinks lesions each round, so the loop makes one pass per
            // lesion. At the end the field points to the new list, not the emptied one.
            lesions.remove(closest);
            l = closest;
        }
        lesions = result;
    }



    /**
     * Draws a 25 by 25 pixel filled circle in the given colour for the spot status dot. If drawing
     * fails, the warning is logged and the bitmap is still returned, possibly blank.
     */
    private Bitmap createSpotColorBitmap(int color) {
        Bitmap b = Bitmap.createBitmap(25, 25, Bitmap.Config.ARGB_8888);
        try {
            Canvas c = new Canvas(b);
            Paint paint = new Paint();
            paint.setColor(color);
            Rect rect = new Rect(0, 0, 25, 25);
            c.drawOval(new RectF(rect), paint);
        }
        catch(Exception e) {
            AppLogger.logWarning(getContext(), e, this.getClass(), "caught exception at createSpotColorBitmap in SerialImagingFragment. Exception is: " + e.getMessage(),-1, "", AppLogger.ActionType.create,SyncedRecord.EntityType.OTHER);
        }
        return b;
    }

    /**
     * Returns a mutable copy of b with a filled circle at (x, y) in bitmap pixels, or null for a
     * null input. The radius scales the paint size by the bitmap's longer side over the thumbnail
     * size: with paint_size 4 and thumbnail_size 100, a 500 by 400 bitmap gets a radius of 20 px.
     * On failure the warning is logged and whatever b holds at that point is returned.
     */
    private Bitmap drawAnnotation(Bitmap b, float x, float y, int color) {
        if(b == null)
            return null;
        try {
            float paintRadius = getResources().getDimension(R.dimen.paint_size) / getResources().getDimension(R.dimen.thumbnail_size) * Math.max(b.getWidth(), b.getHeight());
            // Canvas needs a mutable bitmap, and drawing on a copy also leaves the caller's bitmap
            // unchanged.
            b = b.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(b);
            Paint paint = new Paint();
            paint.setColor(color);
            canvas.drawCircle(x, y, paintRadius, paint);
        }
        catch(Exception e) {
            AppLogger.logWarning(getContext(), e, this.getClass(), "caught exception at drawAnnotation in SerialImagingFragment. Exception is: " + e.getMessage(),-1, "", AppLogger.ActionType.create,SyncedRecord.EntityType.OTHER);
        }
        return b;
    }

    /**
     * Sets cameraPosition and targetPosition for the body map from the body-diagram group that
     * holds the lesion's image. The group's body part numbers are 1-based rows of the camera and
     * target tables; gender 1 uses the male tables and any other value the female ones. One part
     * uses its rows directly, while several parts use the averaged rows with the camera moved
     * outward to fit them all. The fields are left as they were when no group matches or the group
     * is user-defined.
     */
    private void computeCameraPositions(Activity a, BodypartMole lesion, int gender) {
        BodyPartDatabase db = BodyPartDatabase.getInstance(a);
        BodyPartImage bpi = db.getImageBySsid(lesion.getImageId()); // bodypart image
        // Without the image row the host activity is finished. The return runs whether or not an
        // activity is attached.
        if(bpi == null) {
            if(getActivity() != null)
                getActivity().finish();
                return;
        }
        // function which bodygroup does the bodypartimage belong to
        ImagingBodySite bodyGroup = bodyMapGroups.getGroupFor(bpi);
        if(bodyGroup == null || bodyGroup.refreshUserDefined())
            // leave default positions if no body group could be found
            return;
        else {
            int[] coordinates = bodyGroup.getBodyParts();
            float[][] frontView;
            float[][] sideView;
            // vertex tables depend on the gender
            if (gender == 1){
                frontView = BodyMapGeometry.maleCameraPositions;
                sideView  = BodyMapGeometry.maleTargetPositions;
            }
            else{
                frontView = BodyMapGeometry.femaleCameraPositions;
                sideView = BodyMapGeometry.femaleTargetPositions;
            }
            if(coordinates.length == 1) {
                int sn = coordinates[0];
                // Clone so the offsets below change only this fragment's copy, not the shared
                // table rows.
                cameraPosition = frontView[sn - 1].clone(); // front view
                targetPosition = sideView[sn - 1].clone(); // side view

                // tb is half the fragment's height as a fraction of the window height: a 400 px
                // fragment in a 2000 px window gives 0.1. Both points are raised by it.
                float tb = (float) getView().getHeight() / a.getWindow().getDecorView().getHeight() / 2;
                targetPosition[1] += tb;
                cameraPosition[1] += tb; // adjust for view difference
                // Parts 1 to 18 are pushed along z and parts 19 to 30 along x; numbers above 30
                // get no push. The direction comes from the sign of the pushed coordinate, so a
                // value of exactly 0 gets no push.
                if(sn <= 18) // for front positions, push camera forward. Formula: preserve sign and add offset
                    cameraPosition[2] += Math.signum(cameraPosition[2]) * Math.abs(tb); //add offset in sign
                else if(sn <= 30) // for the back, push camera back: Formula: preserve sign and add offset
                    cameraPosition[0] += Math.signum(cameraPosition[0]) * Math.abs(tb); //add offset in sign

            }
            else if(coordinates.length > 1) {
                // find the center point
                float[] front = new float[]{0f, 0f, 0f};
                float[] side = new float[]{0f, 0f, 0f};
                float xMin, xMax, yMin, yMax, zMin, zMax;
                xMin = xMax = frontView[coordinates[0] - 1][0];
                yMin = yMax = frontView[coordinates[0] - 1][1];
                zMin = zMax = frontView[coordinates[0] - 1][2];
                // cumulate
                ArrayList<float[]> targetPositions = new ArrayList<>();
                // Sum both tables' rows for the average, and track the bounding box of the camera
                // rows. The 2D points kept for the distance check are (x, y) when the group's
                // first part is 18 or below and (z, y) otherwise, for every part in the group.
                for(int c : coordinates) {
                    front[0] += frontView[c - 1][0]; // x value of front view
                    front[1] += frontView[c - 1][1]; // y value of front view
                    front[2] += frontView[c - 1][2]; // z value of front view
                    side[0] += sideView[c - 1][0];
                    side[1] += sideView[c - 1][1];
                    side[2] += sideView[c - 1][2];
                    float x = frontView[c - 1][0];
                    if(x < xMin)
                        xMin = x;
                    if(x > xMax)
                        xMax = x;
                    float y = frontView[c - 1][1];
                    if(y < yMin)
                        yMin = y;
                    if(y > yMax)
                        yMax = y;
                    float z = frontView[c - 1][2];
                    if(z < zMin)
                        zMin = z;
                    if(z > zMax)
                        zMax = z;

                    if(coordinates[0] <= 18) //front view
                        targetPositions.add(new float[]{x, y});
                    else //side view
                        targetPositions.add(new float[]{z, y});
                }
                // Average of the summed rows; for example, camera x values 0.2 and 0.4 give
                // front[0] = 0.3.
                front[0] /= coordinates.length;
                front[1] /= coordinates.length;
                front[2] /= coordinates.length;
                side[0] /= coordinates.length;
                side[1] /= coordinates.length;
                side[2] /= coordinates.length;

                float tb = (float) getView().getHeight() / a.getWindow().getDecorView().getHeight() / 2;
                // bh is half the button height as a fraction of the window height; it is added to
                // the camera distance below.
                float bh = a.getResources().getDimension(R.dimen.height_button) / a.getWindow().getDecorView().getHeight() / 2;

                // The vertical shift grows with the part count through integer division.
                // coordinates.length / 2 is 1 for 2 or 3 parts and 2 for 4 or 5 parts, so the
                // factor is 1 and then about 1.41.
                side[1] += Math.signum(side[1]) * Math.abs(tb) * (float)Math.sqrt(coordinates.length/2);
                front[1] += Math.signum(front[1]) * Math.abs(tb) * (float)Math.sqrt(coordinates.length/2);

                // Farthest stored point from the averaged centre, measured in the plane the group
                // is seen in.
                float maxDist;

                if(isFrontView(coordinates))
                    maxDist = maxDistanceToPoints(front[0], front[1], targetPositions);
                else
                    maxDist = maxDistanceToPoints(front[2], front[1], targetPositions);

                // Camera depth is placed on the side given by getSideSign, at the group's largest
                // absolute depth plus the radius, tb and bh. Example for a front group with sign
                // -1, zMax 0.3, zMin 0.1, maxDist 0.2, tb 0.1 and bh 0.05: z = -0.3 - 0.2 - 0.1 -
                // 0.05 = -0.65.
                float sideSign = getSideSign(coordinates);
                if(isFrontView(coordinates)) {
                    front[2] = maxAbs(zMax, zMin) * sideSign + sideSign * maxDist
                            + tb * sideSign + sideSign * bh;
                }
                else {
                    // Groups whose first part is above 18 move along x instead, and their radius
                    // is also scaled by the same square-root factor as the vertical shift.
                    front[0] = maxAbs(xMax, xMin) * sideSign + sideSign* maxDist * (float)Math.sqrt(coordinates.length/2)
                            + tb * sideSign + sideSign * bh;
                }

                // The averaged camera rows become the camera point and the averaged target rows
                // the target point.
                cameraPosition = front;
                targetPosition = side;
            }
        }
    }

    /**
     * Leaves serial imaging. Local spot imaging just finishes the activity; otherwise the lesion
     * list screen is started first, so it shows once this one closes.
     */
    private void exitToWoundList() {
        Activity a = getActivity();
        if(a == null)
            return;
        Intent intent = a.getIntent();
        if (!intent.getBooleanExtra(getString(R.string.is_local_serial_spot_imaging), false)) {
            Intent wl = new Intent(a, WoundListActivity.getListClass());
            a.startActivity(wl);
        }
        a.finish();
    }
    private float maxAbs(float a, float b) {
        return Math.max(Math.abs(a), Math.abs(b));
    }

    /**
     * Largest Euclidean distance from (x, y) to any point in set; an empty set gives 0.
     */
    private float maxDistanceToPoints(float x, float y, ArrayList<float[]> set) {
        float maxD = 0;
        for(float[] t : set) {
            float r = (float)Math.sqrt(Math.pow(x - t[0], 2) + Math.pow(y - t[1], 2));
            if(maxD < r)
                maxD = r;
        }
        return maxD;
    }

    /**
     * Local spot imaging returns the in-memory entry at currentIndex directly; the null and range
     * checks below belong only to the other branch. That branch prefers the database copy with the
     * same ssid and falls back to the in-memory entry when there is none. Exceptions there are
     * logged and give null.
     */
    private BodypartMole getSelectedLesion() {
        if(getActivity().getIntent().getBooleanExtra(getString(R.string.is_local_serial_spot_imaging), false)) {
            return lesions.get(currentIndex);
        }
        else {
            try {
                if(lesions == null || currentIndex >= lesions.size() || currentIndex < 0)
                    return null;
                int lesionId = lesions.get(currentIndex).getSsid();
                BodyPartDatabase db = BodyPartDatabase.getInstance(getActivity());
                BodypartMole l = db.getMoleBySsid(lesionId);
                if (l != null)
                    return l;
                return lesions.get(currentIndex);
            }
            catch(Exception e) {
                AppLogger.logWarning(getContext(), e, this.getClass(), "caught exception at getSelectedLesion in SerialImagingFragment. Exception is: " + e.getMessage(),-1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.BODY_PART_MOLE);
                return null;
            }
        }
    }

    /** Get the descriptive title for the lesion group this image shows. */
    private String getLesionTitle(Context ctx, BodyPartImage image) {
        // Prefers the label of the body-diagram group that holds the image. It falls back to the
        // image's own description when there is no diagram or no matching group, and a null
        // context or image gives null.
        if(ctx == null || image == null)
            return null;
        ImagingBodySite bodyGroup = null;
        if(bodyMapGroups != null)
            bodyGroup = bodyMapGroups.getGroupFor(image);
        if(bodyGroup != null) {
            return bodyGroup.getLabel();
        }
        return image.describe(ctx);
    }

    /**
     * Example: a group starting with part 12 gives -1, and one starting with part 27 gives 1. Only
     * the first part is checked, so the whole group follows it.
     */
    private float getSideSign(int[] coordinates) {
        //set sign that is orientated to the overview shown outside of the camera
        if( coordinates[0] <= 9)//front - left
            return 1;
        else if( coordinates[0] <= 18) //front - right
            return -1;
        else if( coordinates[0] <= 24)//back
            return -1;
        else return 1;//side - right
    }

    /**
     * As in getSideSign, only the first part decides; parts 1 to 18 count as front.
     */
    private boolean isFrontView(int[] coordinates) {
        return coordinates[0] <= 18;
    }

    /**
     * True only for lesions recorded in mappedLesionIds during onCreate; a null lesion or list
     * gives false.
     */
    private boolean isAlreadyMapped(BodypartMole lesion) {
        if(lesion != null && mappedLesionIds != null) {
            return mappedLesionIds.contains(lesion.getSsid());
        }
        return false;
    }

    /**
     * Runs inside the background work started by onMapResult.
     */
    private void saveMoleMapping(Activity a, Mole mole) {
        pushMoleToServer(a, mole);
    }

    private void saveMoleMappingWithImage(Activity a, BodyPartImage image, BodypartMole lesion, Mole mole) {
        runMappingTasks(a, image, lesion, mole);
    }

    /**
     * The cast assumes the host implements MoleTooltipListener; bindLesionViews attaches this
     * handler only after checking that.
     */
    private void onImageClick(Activity a, BodyPartImage image, BodypartMole lesion, View v) {
        ((MoleTooltipListener)a).onMolesSelected(image, lesion, lesions);
    }

    /**
     * Posted by bindLesionViews under the same MoleTooltipListener check, so it runs after the
     * image view has been laid out.
     */
    private void showTooltip(Activity a) {
        ((MoleTooltipListener)a).checkIfShowingTooltip(imageBodySite);
    }

    /**
     * Second half of the slide: rebind the current lesion, then slide the panel back in with
     * direction 1.
     */
    private void refreshAfterDelay(Activity a) {
        updateView();
        ThemeHelper.slideView(a, layoutSerialSpot, 1);
    }

    /**
     * Slides the panel out with direction -1 and rebinds it after duration ms, so the new content
     * appears as the panel slides back.
     */
    private void showTooltipDelayed(final Activity a, final int duration) {
        ThemeHelper.slideView(a, layoutSerialSpot, -1);
        layoutSerialSpot.postDelayed(()-> refreshAfterDelay(a), duration);
    }

    /**
     * Ascending imaging order. Collections.sort is stable, so groups with equal order keep their
     * diagram order.
     */
    private static int compareGroups(ImagingBodySite g1, ImagingBodySite g2) {
        return Integer.compare(g1.getImagingOrder(), g2.getImagingOrder());
    }

    /**
     * Lesion stepping instance. Retaining the instance keeps its plain fields across configuration
     * changes, since they are not saved to a bundle.
     */
    public static SerialImagingFragment newFbiInstance() {
        SerialImagingFragment f = new SerialImagingFragment();
        f.setRetainInstance(true);
        f.isTbpSerialImaging = false;
        return f;
    }

    /**
     * Body-site stepping instance. bodyGroups and isTotalBody live only in fields, which
     * setRetainInstance keeps across configuration changes. onCreate still needs the TBP intent
     * key for isTbpSerialImaging to stay true.
     */
    public static SerialImagingFragment newTbpInstance(BodyDiagram bodyGroups, boolean isTotalBody) {
        SerialImagingFragment f = new SerialImagingFragment();
        f.setRetainInstance(true);
        f.bodyMapGroups = bodyGroups;
        f.isTbpSerialImaging = true;
        f.isTotalBody = isTotalBody;
        return f;
    }

    /**
     * Skips the mole when its last checkup is dated now or later. Otherwise it builds an
     * upload-enabled task for the mole with no image and calls addCheckup on it. A null activity
     * does nothing.
     */
    private void pushMoleToServer(Activity a, Mole mole) {
        if (a == null)
            return;
        Checkup c = CheckupDatabaseHandler.getInstance(a).getLastCheckup(mole.getSsid());
        if(c != null && !DateFormatter.isBeforeNow(c.getDate()))
            return;
        ImageProcessingTask t = new ImageProcessingTask(a, mole, null);
        t.enableUpload();
        t.addCheckup();
    }

    /**
     * Draws the current group in the body-site panel. A user-defined group gets a generic icon
     * with no outline, and inside a CameraActivity the ghost view and the selection are hidden.
     * Any other group decodes the body image for its facing and gender, fills the union of its
     * part paths on a transparent overlay of the same size, and crops both bitmaps to one
     * rectangle. That keeps the outline aligned with the body image.
     */
    private void drawGroupOutline() {
        Context ctx = getContext();
        if(ctx == null)
            return;
        if(currentGroup.refreshUserDefined()) {
            bodySiteImageView.setImageDrawable(AppCompatResources.getDrawable(ctx, R.drawable.ic_tbp_custom_body_part));
            bodySiteSvgView.setImageBitmap(null);
            //check if the ghost image is being shown and unshow it
            if(ctx instanceof CameraActivity) {
                View ghostContainer = ((CameraActivity) ctx).findViewById(R.id.ghost_container);
                ghostContainer.setVisibility(View.GONE);

                //hide the current selection in the camera activity
                CameraActivity cameraActivity = (CameraActivity) ctx;
                cameraActivity.hideSelection();
            }
            return;
        }

        int imageResId = bodyMapGroups.getBodyImage(
                currentGroup.getFacingCode(),
                bodyMapSettings.getGender());
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageResId);

        // Create a correctly-sized overlay bitmap
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap overlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        int color = ContextCompat.getColor(ctx, R.color.tbpTransparentVectorOutlines);

        Canvas canvas = new Canvas(overlay);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        List<String> svgPathStrings = new ArrayList<>();
        // Part numbers are 1-based, so part n reads its path string from groupIds[n - 1].
        for(int sn: currentGroup.getBodyParts())
            svgPathStrings.add(getString(groupIds[sn - 1]));

        Region.Op unionOp = Region.Op.UNION;
        // Each path becomes a Region clipped to 600 by 1186; any part of a path outside that box
        // is dropped before the union.
        Region clip = new Region(0, 0, 600, 1186);
        ArrayList<Region> regions = new ArrayList<>();
        for (String s : svgPathStrings) {
            Path pathToDraw = PathParser.createPathFromPathData(s);
            Region currentRegion = new Region();
            currentRegion.setPath(pathToDraw, clip);
            regions.add(currentRegion);
        }
        Region resultingRegion = new Region();
        // The union merges overlapping parts, so the boundary path outlines the group once,
        // without inner seams.
        for (Region r : regions) {
            resultingRegion.op(r, unionOp);
        }

        Path boundaryPath = resultingRegion.getBoundaryPath();
        Rect bounds = resultingRegion.getBounds();
        // The path is drawn unscaled, so its coordinates serve directly as pixel positions on the
        // decoded bitmap.
        canvas.drawPath(boundaryPath, paint);

        // Crop to the union's bounds plus a 50 px margin, clamped to the bitmap. Example: bounds
        // (120, 200)-(320, 500) on a 600 by 1186 bitmap give left 70, top 150, width min(530, 300)
        // = 300 and height min(1036, 400) = 400.
        int margin = 50;
        int left = Math.max(0, bounds.left - margin);
        int top = Math.max(0, bounds.top - margin);
        int cropWidth = Math.min(bitmap.getWidth() - left, bounds.width() + 2 * margin);
        int cropHeight = Math.min(bitmap.getHeight() - top, bounds.height() + 2 * margin);
        Bitmap mainCrop = Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight);
        Bitmap overlayCrop = Bitmap.createBitmap(overlay, left, top, cropWidth, cropHeight);

        bodySiteImageView.setImageBitmap(mainCrop);
        bodySiteSvgView.setImageBitmap(overlayCrop);

        // show the ghost overlay when tbp mapping
        if (isTotalBody && ctx instanceof CameraActivity) {
            CameraActivity cameraActivity = (CameraActivity) ctx;

            // create a transparent bitmap
            Bitmap outlineBitmap = cameraActivity.createOutlineBitmap(width, height, boundaryPath, bounds);

            // shown the ghost overlay
            cameraActivity.showGhostOverlay(ghostContainer, mainCrop, overlayCrop, outlineBitmap);
        }
    }

    /**
     * Fills the lesion card for the selected lesion in one of three cases. A mole mapped before
     * this session shows its colour dot and creation date, with the close-up hidden. A mole mapped
     * during this session shows its list order and image date. A lesion with no mole yet shows a
     * cached title and a position counter. Returns early when no lesion is selected.
     */
    private void bindLesionViews(final Activity activity) {
        BodypartMole lesion = getSelectedLesion();
        Mole mappedMole = getSelectedMole();

        if (lesion == null)
            return;

        BodyPartDatabase db = BodyPartDatabase.getInstance(activity);
        BodyPartImage image = db.getImageBySsid(lesion.getImageId());
        // A missing image or missing pixel data becomes an empty array, so both decode calls below
        // get a non-null buffer.
        byte[] imageBytes = image == null || image.getImageData() == null
                ? new byte[0]
                : image.getImageData();

        Bitmap bitmapLarge = lesion.getCroppedBitmap(
                activity, imageBytes, R.dimen.tbp_serial_closeup_image_size);
        CropRect cr = lesion.getFbiAnnotation();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decode at a quarter of each dimension for the small thumbnail: a 4000 by 3000 image
        // becomes 1000 by 750 before the square crop.
        options.inSampleSize = 4;
        Bitmap bitmapSmall = BitmapFactory.decodeByteArray(
                imageBytes, 0, imageBytes.length, options);
        bitmapSmall = BitmapUtils.cropToSquare(bitmapSmall);

        Bitmap markerBitmap = null;
        Bitmap spotBitmap = null;
        String textSpotStatus;
        String textSpotLocation;
        String textDate;
        int annotationColor;
        int stringId;

        // Only lesions recorded in mappedLesionIds at startup take this branch. Their colour comes
        // from getColorInt with red as its argument, and it also fills the status dot.
        if(mappedMole != null && isAlreadyMapped(lesion)) {
            AppLogger.logResult(activity, "SerialImagingFragment, mole already mapped before push: " + mappedMole.getListOrder(),
                    AppLogger.ActionType.create, SyncedRecord.EntityType.MOLE, mappedMole.getSsid(), mappedMole.getUuid(), "none", AppLogger.Severity.information);
            // do not push mole again
            annotationColor = mappedMole.getColorInt(Color.RED);

            spotBitmap = createSpotColorBitmap(annotationColor);
            textSpotStatus = String.format(activity.getString(R.string.spot_status),
                    mappedMole.getColorLabel());
            textSpotLocation = String.format(activity.getString(R.string.spot_header),
                    mappedMole.getListOrder(), mappedMole.buildBodySiteLabel(activity));
            textDate = DateFormatter.formatLocalDate(mappedMole.getCreationDate());
            stringId = R.string.date_created_on;
            imageTbp.setVisibility(View.GONE);
            bitmapLarge = null; // the close-up image is hidden for already mapped moles
        }
        else if(mappedMole != null) {
            AppLogger.logResult(activity, "SerialImagingFragment, mole mapped after taking image: " + mappedMole.getListOrder(),
                    AppLogger.ActionType.create, SyncedRecord.EntityType.MOLE, mappedMole.getSsid(), mappedMole.getUuid(), "none", AppLogger.Severity.information);
            String moleColor = mappedMole.getColor();
            // An unset colour, or that one stored value, is shown in red; any other stored colour
            // is used as is.
            if (moleColor == null || moleColor.equals("#00C853"))
                annotationColor = Color.RED;
            else
                annotationColor = mappedMole.getColorInt(Color.RED);

            textSpotStatus = String.format(
                    activity.getString(R.string.spot_order_smart_snap),
                    mappedMole.getListOrder());
            textSpotLocation = mappedMole.buildBodySiteLabel(activity);
            textDate = DateFormatter.formatLocalDate(
                    ImageRepository.getInstance(activity).getImageDate(
                            mappedMole.getSsid(), true));
            stringId = R.string.date_taken;
        }
        else {
            AppLogger.logResult(activity, "SerialImagingFragment, imaging unmapped lesion",
                    AppLogger.ActionType.create, SyncedRecord.EntityType.BODY_PART_MOLE, lesion.getSsid(), lesion.getUuid(), "none", AppLogger.Severity.information);
            // getLesionTitle is called only while lastUnmappedLabel is null. goToNext sets it back
            // to null for each new lesion.
            textSpotStatus = lastUnmappedLabel == null
                    ? getLesionTitle(activity, image)
                    : lastUnmappedLabel;
            lastUnmappedLabel = textSpotStatus;
            textSpotLocation = activity.getString(R.string.unmapped_lesion);
            textDate = "-";
            stringId = R.string.date_taken;
            annotationColor = Color.RED;
            // Camera hosts number the lesion from currentIndex and lesions.size(). Other hosts
            // read the number_lesions and current_lesion_index extras that onImageConfirmed puts
            // on the BodyMapActivity intent. For example, index 2 of 5 shows 3/5, and missing
            // extras default to 1 for both.
            if(activity instanceof BaseCameraActivity) {
                countOverviewImage.setImageDrawable(((BaseCameraActivity)activity).createClinicIconDrawable(1L, false));
                ((BaseCameraActivity)activity).setImageBackground(typeOverviewImage, lesion.getCroppedBitmap(
                        activity, imageBytes, R.dimen.tbp_overview_image_size));
                textSpotLocation += "  " + (currentIndex + 1) + "/" + lesions.size();
            }
            else {
                int totalLesions = activity.getIntent().getIntExtra("number_lesions", 1);
                int idx = 1 + activity.getIntent().getIntExtra("current_lesion_index", 1);
                textSpotLocation += "  " + idx + "/" + totalLesions;
            }
        }

        // spotBitmap stays null outside the already-mapped case, which clears the status dot.
        spotStatusColor.setImageBitmap(spotBitmap);

        // Without a decodable image, the thumbnail is a body map marker sized to
        // camera_thumbnail_size, with its white pixels made transparent.
        if(bitmapSmall == null) {
            int pixels = activity.getResources().getDimensionPixelOffset(R.dimen.camera_thumbnail_size);
            markerBitmap = BodyMapGeometry.buildMarkerBitmap(activity, mappedMole, pixels, pixels, 1f);
            BitmapUtils.makeWhiteTransparent(markerBitmap);
        } else {
            // BodypartMole x and y are fractions of the image size. Example: x 0.5 on a 1000 px wide
            // bitmap gives 500.
            markerBitmap = drawAnnotation(bitmapSmall, lesion.getX() * bitmapSmall.getWidth(),
                    lesion.getY() * bitmapSmall.getHeight(), annotationColor);
            if(activity instanceof MoleTooltipListener) {
                // The click and tooltip are attached only when the host implements
                // MoleTooltipListener.
                imageBodySite.setOnClickListener(v -> onImageClick(activity, image, lesion, v));
                imageBodySite.post(() -> showTooltip(activity));
            }
        }

        // The close-up is marked at the crop rect's left and top. In the already-mapped case
        // bitmapLarge is null, and drawAnnotation keeps it null.
        if (cr != null)
            bitmapLarge = drawAnnotation(bitmapLarge, cr.getLeft(), cr.getTop(), annotationColor);

        // Update identifying text and images
        dateText.setVisibility(View.VISIBLE);
        dateText.setText(String.format(activity.getString(stringId), textDate));
        spotStatusText.setText(textSpotStatus);
        spotLocationText.setText(textSpotLocation);
        imageBodySite.setImageBitmap(markerBitmap);
        imageTbp.setImageBitmap(bitmapLarge);
    }

    /**
     * In CameraTBPMappingActivity, every lesion after the first waits one animation duration, then
     * slides the panel out. After a second duration it rebinds and slides the panel back, so two
     * durations pass before the new content shows. Elsewhere, and for the first lesion, the view
     * is rebound at once.
     */
    private void advanceLesion() {
        // display the current lesion in the serial view
        Activity activity = getActivity();
        if (activity == null)
            return;
        if(currentIndex > 0 && activity instanceof CameraTBPMappingActivity) {
            final int duration = activity.getResources()
                    .getInteger(R.integer.duration_animation_progress);
            layoutSerialSpot.postDelayed(
                    ()-> showTooltipDelayed(activity, duration),
                    duration);
        }
        else
            updateView();
    }

    /** Sort the body groups into imaging order. */
    private void sortGroups() {
        Collections.sort(groupList, (g1, g2) -> compareGroups(g1, g2));
    }

    /** Enable or disable navigation, optionally rebuilding the options menu. */
    public void setNavigationEnabled(boolean enabled, boolean reloadMenu) {
        // The menu reads navigationEnabled only when it is rebuilt, so pass reloadMenu as true for
        // the change to show at once.
        navigationEnabled = enabled;
        if(reloadMenu && getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    /** Get the selected spot as a mapped Mole, if it has been mapped. */
    protected Mole getSelectedMole() {
        // Looks up the mole by the lesion's mole id and stores it in SessionState when found;
        // otherwise it tries moleUuid from the last mapping. A CameraTBPMappingActivity host is
        // given the result even when it is null. bindLesionViews and onImageConfirmed call this
        // each time they run, so these side effects repeat.
        Context ctx = getContext();
        BodypartMole lesion = getSelectedLesion();
        if(ctx == null || lesion == null)
            return null;
        try {
            int moleId = lesion.getMoleId();
            Mole mole = MoleRepository.getInstance(ctx).getMoleBySsid(moleId);
            if (mole != null)
                SessionState.setMole(ctx, mole);
            else if (moleUuid != null)
                mole = MoleRepository.getInstance(ctx).getMoleByColumn(getString(R.string.uuid), moleUuid);
            if (ctx instanceof CameraTBPMappingActivity)
                ((CameraTBPMappingActivity) ctx).setMole(mole);
            return mole;
        } catch (Exception e) {
            AppLogger.logWarning(ctx, e, this.getClass(), "Exception getSelectedMole: " + e.getMessage(),-1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.MOLE);
            return null;
        }
    }

    /**
     * Total-body mode reports true while groupList is null, and otherwise compares currentIndex
     * with the list's last index. Fixed body-site mode compares with the last of the 28
     * thumbnailTable rows. Lesion mode needs a list with an entry after currentIndex. Excluded
     * groups are not skipped here, so a trailing excluded group still counts as a next step.
     */
    boolean hasNextLesion() {
        if (isTbpSerialImaging) {
            if (isTotalBody) {
                return groupList == null || currentIndex < groupList.size() - 1;
            }
            else {
                return currentIndex < thumbnailTable.length - 1;
            }
        }
        return lesions != null && currentIndex < lesions.size() - 1;
    }

    /**
     * The result launcher is registered here because the androidx API requires registration before
     * the fragment is started. The rest reads the host intent: the TBP key selects body-site
     * stepping, lesion ids or serialized lesions build the lesion list, and mole_ssids builds
     * placeholder lesions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onMapResult);
        if (!(getActivity() instanceof BaseActivity)) return;
        BaseActivity activity = ((BaseActivity) getActivity());
        if(!(activity instanceof CameraTBPMappingActivity)) // no options menu in CameraTBPMappingActivity
            setHasOptionsMenu(true);

        try {
            this.isTbpSerialImaging = false;
            this.navigationEnabled = true;

            if(activity == null)
                return;

            // With no extras, lesions and mappedLesionIds stay null, so onCreateView falls back to
            // a plain updateView.
            Bundle b = activity.getIntent().getExtras();
            if (b != null) {
                lesions = new ArrayList<>();
                mappedLesionIds = new ArrayList<>();
                BodyPartDatabase db = BodyPartDatabase.getInstance(activity);
                if (b.containsKey(activity.getString(R.string.is_tbp_serial_imaging))) {
                    isTbpSerialImaging = true;
                    bodyMapSettings = SessionState.getPatient(getContext());
                    groupIndexCount = 0;

                    // isTotalBody here still holds the value from newTbpInstance. The groups are
                    // sorted into imaging order, and their path ids are loaded for the patient's
                    // sex.
                    if(isTotalBody) {
                        groupList = bodyMapGroups.getGroups();
                        sortGroups();
                        int sexCode = bodyMapSettings.getGender();
                        groupIds = bodyMapGroups.getPathStringIds(sexCode);
                    }
                } else if (b.containsKey(getString(R.string.lesions)) ||
                        b.containsKey(getString(R.string.serialized_lesions))) {

                    // Lesion mode reads the total-body flag from shared preferences and loads the
                    // user's body diagram template; with no stored template, bodyMapGroups is
                    // null.
                    isTotalBody = activity.getSharedPreferences(
                            activity.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                            .getBoolean(activity.getString(R.string.total_body_2), false);
                    Gson gson = new Gson();
                    if(isTotalBody) {
                        TemplateDatabase clinicSql = new TemplateDatabase(activity);
                        String templateJson = clinicSql.getTemplate(SessionState.getUserId(activity));
                        bodyMapGroups = templateJson == null ? null : gson.fromJson(templateJson, BodyDiagram.class);
                    }
                    if (b.containsKey(getString(R.string.lesions))) {
                        ArrayList<Integer> lesionUuids = b.getIntegerArrayList(getString(R.string.lesions));
                        // Lesions not found in the local database become placeholders that carry
                        // only the mole id.
                        for (Integer moleId : lesionUuids) {
                            BodypartMole mole = db.getMoleBySsid(moleId);
                            if (mole == null) { // not found locally
                                mole = new BodypartMole();
                                mole.setMoleId(moleId);
                            }
                            lesions.add(mole);
                        }
                    } else {
                        //noinspection UnstableApiUsage
                        String serialized = b.getString(getString(R.string.serialized_lesions));
                        lesions = gson.fromJson(serialized, new TypeToken<ArrayList<BodypartMole>>() {
                        }.getType());
                    }
                    sortLesionsByDistance();
                }
                else if (b.containsKey(getString(R.string.mole_ssids))) {
                    List<Integer> integers = b.getIntegerArrayList(getString(R.string.mole_ssids));
                    for(Integer ssid : integers) {
                        BodypartMole l = new BodypartMole();
                        l.setMoleId(ssid);
                        lesions.add(l);
                    }
                    sortLesionsByDistance();
                }
                // Runs after every branch; entries with a mole id above 0 count as mapped before
                // this session.
                for(BodypartMole lesion : lesions) {
                    if(lesion.getMoleId() > 0)
                        mappedLesionIds.add(lesion.getSsid());
                }
            }

            // The mapping activity refreshes its own content, so the drawer and action bar setup
            // below is skipped for it.
            if(activity instanceof CameraTBPMappingActivity) {
                ((CameraTBPMappingActivity)activity).onContentRefresh();
                return;
            }

            // While serial imaging is shown, the drawer is locked closed and the home-as-up button
            // is shown with the gradient drawable as its indicator.
            DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
            if (drawerLayout != null)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                activity.getSupportActionBar().setHomeAsUpIndicator(ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.gradient, null));
            }
            androidx.appcompat.app.ActionBarDrawerToggle toggle = activity.drawerToggle;
            if (toggle != null) {
                toggle.setDrawerIndicatorEnabled(false);
                activity.drawerToggle.syncState();
            }
        }
        catch(Exception e) {
            AppLogger.logWarning(getActivity(), e, this.getClass(), "caught exception at SerialImagingFragment onCreate. Exception is: " + e.getMessage(),-1, "", AppLogger.ActionType.none,SyncedRecord.EntityType.OTHER);
        }
    }

    /**
     * TBP mode hides both items. In lesion mode, the retake item's inflated visibility decides
     * review mode, which hides next and the up button. next always follows navigationEnabled,
     * while retake does so only in review mode, and hasNextLesion chooses next's title.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() instanceof CameraTBPMappingActivity)
            return;
        inflater.inflate(R.menu.camera_fragment_serial_imaging, menu);
        MenuItem next = menu.findItem(R.id.action_next_spot);
        MenuItem retake = menu.findItem(R.id.action_retake);
        if(isTbpSerialImaging) {
            next.setVisible(false);
            retake.setVisible(false);
            return;
        }
        boolean hasNext = hasNextLesion();
        boolean showReview = retake != null && retake.isVisible();
        next.setEnabled(navigationEnabled);
        if(showReview)
            retake.setEnabled(navigationEnabled);
        if((getActivity() instanceof BodyMapActivity) || showReview) {
            next.setVisible(false);
        }
        else {
            // With isTbpSerialImaging false at this point, the title resolves to Skip while
            // another lesion follows and to Done on the last one.
            if(hasNext && isTbpSerialImaging && groupIndexCount >= 1) {
                next.setTitle(R.string.action_next);
            } else if (hasNext && !isTbpSerialImaging || isTbpSerialImaging && hasNext) {
                next.setTitle(R.string.action_skip);
            } else {
                next.setTitle(R.string.done);
            }
        }
        try {
            BaseActivity ba = ((BaseActivity) getActivity());
            ba.getSupportActionBar().setDisplayHomeAsUpEnabled(!showReview);
        }
        catch(Exception e) {
            AppLogger.logWarning(getActivity(), e, this.getClass(), "caught exception while calling setDisplayHomeAsUpEnabled(!hide) in onCreateOptionsMenu in SerialImagingFragment. Exception is: " + e.getMessage(),-1, "", AppLogger.ActionType.none,SyncedRecord.EntityType.OTHER);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Binds the panel's views and starts the first step. Both TBP modes need a CameraActivity
     * host, because the context is cast to one. In CameraTBPMappingActivity the two overview
     * images come from the activity's layout, not from this fragment's.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.activity_camera_serial_spot, container, false);

        final Activity activity = getActivity();
        layoutSerialSpot = (ViewGroup)rootView.findViewById(R.id.layout_serial_spot);
        if(activity instanceof CameraTBPMappingActivity) {
            typeOverviewImage = (ImageView) activity.findViewById(R.id.image_type_overview);
            countOverviewImage = (ImageView) activity.findViewById(R.id.image_count_overview);
            layoutSerialSpot.setPadding(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.header_margin_bottom));
        }
        tbpImageHolder = (FrameLayout) rootView.findViewById(R.id.tbpImageHolder);
        imageBodySite = (ImageView) rootView.findViewById(R.id.image_body_site);
        imageTbp = (ImageView) rootView.findViewById(R.id.image_tbp);
        tbpImagesList = (LinearLayout) rootView.findViewById(R.id.tbp_images_list);
        tbpImagesScrollView = (HorizontalScrollView) rootView.findViewById(R.id.tbp_images_scrollView);

        spotStatusText = (TextView) rootView.findViewById(R.id.text_spot_status);
        spotLocationText = (TextView) rootView.findViewById(R.id.text_spot_location);
        dateText = (TextView)rootView.findViewById(R.id.text_date);

        spotStatusColor = (ImageView)rootView.findViewById(R.id.spot_status_color);

        bodySiteSvgView = rootView.findViewById(R.id.body_site_svg_path);
        bodySiteImageView = rootView.findViewById(R.id.body_site_image_view);
        ghostContainer = rootView.findViewById(R.id.ghost_container);

        // Text is black unless the container's solid background is exactly black, in which case
        // white is used.
        if(container.getBackground() instanceof ColorDrawable) {
            ColorDrawable background = (ColorDrawable) container.getBackground();
            int backgroundInt = background.getColor();
            int textColor = ContextCompat.getColor(rootView.getContext(), android.R.color.black);
            if (backgroundInt == textColor)
                textColor = ContextCompat.getColor(rootView.getContext(), android.R.color.white);
            spotStatusText.setTextColor(textColor);
            spotLocationText.setTextColor(textColor);
            dateText.setTextColor(textColor);
        }

        if(!isTbpSerialImaging) {
            imageTbp.setVisibility(View.VISIBLE);
            tbpImagesScrollView.setVisibility(View.GONE);
            tbpImagesList.setVisibility(View.GONE);
            tbpImageHolder.setVisibility(View.GONE);
        }

        currentIndex = -1;

        if(isTbpSerialImaging) {
            // The root was inflated with container as parent, so it carries layout params; its
            // height is fixed to the TBP header size before it is attached.
            ViewGroup.LayoutParams lp = rootView.getLayoutParams();
            lp.height = (int)(this.getContext().getResources().
                    getDimension(R.dimen.tbp_camera_top_image_layout));
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            ((CameraActivity)this.getContext()).setBackgrounds();

            spotStatusText.setVisibility(View.GONE);
            dateText.setVisibility(View.GONE);
            spotLocationText.setVisibility(View.VISIBLE);
            imageTbp.setVisibility(View.GONE);

            if(isTotalBody) {
                tbpImageHolder.setVisibility(View.VISIBLE);
                imageBodySite.setVisibility(View.GONE);
            }
            else {
                tbpImageHolder.setVisibility(View.GONE);
                imageBodySite.setVisibility(View.VISIBLE);
            }
            goToNext();
        } else if (lesions != null) {
            goToNext();
        } else {
            updateView();
        }

        return rootView;
    }

    /**
     * Advances one step and leaves past the end: the TBP modes call onBackPressed, and lesion mode
     * calls exitToWoundList. Total-body stepping skips excluded groups. For example, with groups
     * A, B (excluded) and C and currentIndex 0, the next step is C at index 2. If only excluded
     * groups remain, the index reaches groupList.size() and the screen closes.
     */
    public void goToNext() {
        if(isTbpSerialImaging) {
            ++currentIndex;
            if(isTotalBody) {
                while(currentIndex < groupList.size() && groupList.get(currentIndex).isExcluded())
                    ++currentIndex;
                if(currentIndex == groupList.size()) {
                    getActivity().onBackPressed();
                    return;
                }
                updateView();
            }
            else {
                if (currentIndex == thumbnailTable.length) {
                    getActivity().onBackPressed();
                    return;
                }
                updateView();
            }
        }
        else {
            // Lesion mode checks before incrementing, so currentIndex stops at the last lesion.
            // The per-lesion mapping state is then reset for the new lesion.
            if (lesions == null || currentIndex >= lesions.size()-1) {
                exitToWoundList();
                return;
            }
            currentIndex++;
            moleUuid = null;
            lastUnmappedLabel = null;
            advanceLesion();
        }
    }

    /**
     * Handles BodyMapActivity's answer for the selected lesion. On RESULT_OK, the mole id (-1 when
     * absent) and uuid are stored on the lesion and in the database, and the card is rebound. The
     * mole push and the queued image tasks are then handed to a background thread. On
     * RESULT_CANCELED, the queued images are dropped, navigation is re-enabled and a
     * CameraActivity host resets its capture. Other result codes, a missing intent or no selected
     * lesion do nothing.
     */
    public void onMapResult(ActivityResult result) {
        Activity activity = getActivity();
        if(activity == null || result == null)
            return;
        int resultCode = result.getResultCode();
        Intent r = result.getData();
        BodypartMole lesion = getSelectedLesion();
        if (r == null || pendingImages == null || lesion == null)
            return;
        if(resultCode == Activity.RESULT_OK) {
            int moleId = r.getIntExtra(getString(R.string.mole_id), -1);
            moleUuid = r.getStringExtra(getString(R.string.uuid));
            lesion.setMoleId(moleId);
            BodyPartDatabase bpdb = BodyPartDatabase.getInstance(activity);
            bpdb.insertMole(lesion);
            updateView();
            // Make disconnected tasks for processing mole + image
            BodyPartImage image = BodyPartDatabase.getInstance(activity).getImageBySsid(lesion.getImageId());
            // With no image row, the method returns here after the database update, and the queued
            // tasks stay in pendingImages.
            if(image == null)
                return;
            final Mole fromIntent = new Mole();
            fromIntent.setSsid(moleId);
            fromIntent.setUuid(moleUuid);
            // The id and uuid from the result are wrapped in a Mole only to find the stored mole
            // through findExistingMole.
            final Mole found = MoleRepository.getInstance(activity).findExistingMole(fromIntent);
            ThemeHelper.startBackgroundThread(
                    activity,
                    "mapLesion",
                    () -> saveMoleMapping(activity, found),
                    () -> saveMoleMappingWithImage(activity, image, lesion, found));
        }
        else if(resultCode == Activity.RESULT_CANCELED) {
            pendingImages.clear();
            navigationEnabled = true;
            if(activity instanceof CameraActivity)
                ((CameraActivity)activity).resetCapture(false);
        }
    }

    /**
     * Routes a confirmed capture; only BaseCameraActivity hosts go past the logging. TBP body-part
     * images are saved at once. An image of a lesion that already has a mole is tagged with
     * moleUuid and saved. An image of a lesion with no mole is queued, and BodyMapActivity is
     * opened to map the lesion first; onMapResult then runs the queue.
     */
    public void onImageConfirmed(ImageProcessingTask task, int imageType) {
        BodypartMole lesion = getSelectedLesion();
        Activity a = getActivity();
        if(lesion != null) {
            AppLogger.logResult(a, "in function onImageConfirmed in SerialImagingFragment, image confirmed for lesion and isTBPSerialImaging: " + isTbpSerialImaging,AppLogger.ActionType.none, SyncedRecord.EntityType.BODY_PART_MOLE, lesion.getSsid(),lesion.getUuid(),"success",AppLogger.Severity.information);
        }
        else {
            AppLogger.logResult(a, "in function onImageConfirmed in SerialImagingFragment, image confirmed and lesion is null and isTBPSerialImaging : " + isTbpSerialImaging,AppLogger.ActionType.none, SyncedRecord.EntityType.BODY_PART_MOLE, -1, "", "failure", AppLogger.Severity.error);
        }
        if(!(a instanceof BaseCameraActivity))
            return;

        if(isTbpSerialImaging && imageType == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()) {
            AppLogger.logResult(a, "in function onImageConfirmed, in SerialImagingFragment. Saving the body part image during TBP serial imaging",AppLogger.ActionType.none, SyncedRecord.EntityType.BODY_PART_IMAGE, -1, "", "none", AppLogger.Severity.information);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            if(getSelectedMole() != null) {// the lesion has already been mapped.
                AppLogger.logResult(a, "in function onImageConfirmed in SerialImagingFragment starting to map unmapped lesion",AppLogger.ActionType.none, SyncedRecord.EntityType.BODY_PART_MOLE, -1, "", "none", AppLogger.Severity.information);
                task.setMoleUuid(moleUuid);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else if (lesion != null){ // only open mapping in the list, if a lesion was selected.
                Activity activity = getActivity();
                Intent intent = activity.getIntent();
                boolean isLocalImage = intent.getBooleanExtra(getString(R.string.is_local_serial_spot_imaging), false);

                // Queued before launching, so onMapResult can run or drop the task depending on
                // the result.
                pendingImages.add(task);

                intent = new Intent(activity, BodyMapActivity.class);
                intent.putExtra("task", BodyMapActivity.TASK_MAP_LESION);
                intent.putExtra("requestCode", BodyMapActivity.REQUEST_MAP_LESION);
                intent.putExtra(getString(R.string.is_local_serial_spot_imaging), isLocalImage);
                intent.putExtra("number_lesions", lesions.size());
                intent.putExtra("current_lesion_index", currentIndex);
                ArrayList<BodypartMole> list = new ArrayList<>();
                list.add(lesion);
                Gson gs = new Gson();
                // The map screen receives only this lesion, under the serialized_lesions key that
                // onCreate reads for lesion mode.
                intent.putExtra(getString(R.string.serialized_lesions), gs.toJson(list));

                bodyMapSettings = SessionState.getPatient(activity);
                // Total-body hosts also send camera and target points. computeCameraPositions may
                // finish the activity when the lesion's image is missing, and it leaves the points
                // unset for unmatched or user-defined groups; in that case no position extras are
                // sent.
                if(isTotalBody) {

                    // get the cameraPositions and targetPositions
                    if(cameraPosition == null || targetPosition == null) {
                        // get the gender of the Patient
                        int gender = bodyMapSettings != null ? bodyMapSettings.getGender() : -1;
                        // calculate the necessary camera variables
                        computeCameraPositions(activity, lesion, gender);
                    }
                    if(cameraPosition != null && targetPosition != null) {

                        //set the appropriate extras to put in the intent variable
                        intent.putExtra("PositionCamera", cameraPosition);
                        intent.putExtra("PositionTarget", targetPosition);
                    }
                }

                resultLauncher.launch(intent);
            }
        }
    }

    /**
     * Finishes a capture. When a CameraActivity shows the crop view, cropping is disabled and
     * body-part images go to an ImageCropTask with the chosen crop rect. That task is built from
     * the group and diagram in total-body mode, or from the three site codes otherwise. Without a
     * visible crop view, body-part images go to onImageConfirmed with a new processing task built
     * the same way. Other image types start no task here.
     */
    public void onCropConfirmed(String imageUuid, String imagePath, String source,
                                SnapItem snapItem, int imageType, ImageProcessingTask task, ProgressBar progress) {
        Activity a = getActivity();
        if(a == null)
            return;
        CropImageView croppingImageView = a.findViewById(R.id.crop_image_view);
        if (a instanceof CameraActivity && croppingImageView != null
                && croppingImageView.getVisibility() == View.VISIBLE) {
            croppingImageView.setCropEnabled(false);
            if (imageType == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()) {
                if(isTotalBody) {
                    new ImageCropTask(getActivity(), imagePath, imageUuid, bodyMapSettings.getSsid(), currentGroup,
                            bodyMapGroups, croppingImageView.getActualCropRect(),
                            source, snapItem, progress, true)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    new ImageCropTask(getActivity(), imagePath, imageUuid, bodyMapSettings.getSsid(), regionCode, sideCode, variantCode,
                            croppingImageView.getActualCropRect(),
                            source, snapItem, progress, true)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } else if(imageType == SnapItem.ImageType.BODY_PART_IMAGE.ordinal()) {

            onImageConfirmed(
                    isTotalBody ?
                            new ImageProcessingTask(getActivity(), imagePath, imageUuid, source,
                                    bodyMapSettings.getSsid(), currentGroup, bodyMapGroups,
                                    snapItem, true) :
                            new ImageProcessingTask(getActivity(), imagePath, imageUuid, source,
                                            bodyMapSettings.getSsid(), regionCode, sideCode, variantCode,
                                            snapItem, true),
                    SnapItem.ImageType.BODY_PART_IMAGE.ordinal());
        }
    }

    /**
     * Returning false leaves the item unconsumed, so other handlers still receive it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_next_spot) {
            goToNext();
        } else if (id == android.R.id.home) {
            if(getActivity() != null)
                getActivity().onBackPressed();
        }

        return false;
    }

    /**
     * Redraws the panel for currentIndex. Total-body mode shows the group name, counts the stored
     * images for the patient and group, passes the group and count to a CameraActivity host, and
     * draws the outline. Fixed mode loads the site codes and gender thumbnail from thumbnailTable.
     * Lesion mode rebinds the card, and afterwards the menu is invalidated so its items follow the
     * new index; exceptions are logged.
     */
    public void updateView() {
        FragmentActivity a = getActivity();
        if(a == null)
            return;

        try {
            AppLogger.logResult(a, "set serial imaging view at func setView in SerialImagingFragment", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, -1, "", "none", AppLogger.Severity.information);
            if (isTbpSerialImaging) {
                // An out-of-range index draws nothing but still reaches invalidateOptionsMenu.
                if((isTotalBody && currentIndex < groupList.size()) ||
                        (!isTotalBody && currentIndex < thumbnailTable.length)) {
                    SessionState.getPatient(getContext());
                    int imageCount = 0;
                    if(isTotalBody) {
                        currentGroup = groupList.get(currentIndex);
                        String spotText = currentGroup.getDisplayName(a);
                        spotLocationText.setText(spotText);
                        BodyPartDatabase db = BodyPartDatabase.getInstance(a);
                        imageCount = (int) db.countImagesByFilter(
                                bodyMapSettings.getSsid(), currentGroup);

                        if(a instanceof CameraActivity) {
                            //set the current tbp template group
                            ((CameraActivity) a).setTbpTemplateGroup(currentGroup);
                            //set the ghost offset for showing the ghost pictures.
                            ((CameraActivity) a).setGhostOffset(imageCount);
                        }
                        drawGroupOutline();
                        AppLogger.logSuccess(a, "in serial imaging fragment for TBP serial imaging. group id: " + currentGroup.getId() + ", " + currentGroup.getLabel(), AppLogger.ActionType.create, SyncedRecord.EntityType.BODY_PART_IMAGE, -1, "");
                    }
                    else {
                        regionCode = thumbnailTable[currentIndex][0];
                        sideCode = thumbnailTable[currentIndex][1];
                        variantCode = thumbnailTable[currentIndex][2];
                        String spotText = BodyPartImage.formatBodySite(a, regionCode, sideCode, variantCode);
                        spotLocationText.setText(spotText);

                        // Gender 1 takes column 3; any other value takes column 4.
                        if(bodyMapSettings.getGender() == 1) //male
                            imageBodySite.setImageDrawable(ResourcesCompat.getDrawable(a.getResources(), thumbnailTable[currentIndex][3] , null));
                        else //female
                            imageBodySite.setImageDrawable(ResourcesCompat.getDrawable(a.getResources(), thumbnailTable[currentIndex][4] , null));
                        AppLogger.logSuccess(a, "in serial imaging fragment for FBI serial imaging. current index: "+ currentIndex, AppLogger.ActionType.create, SyncedRecord.EntityType.BODY_PART_IMAGE, -1, "");
                    }
                    // Shows the strip of stored images for this site before the selection check
                    // below.
                    setImageListVisible(true);
                    //hide the selection for FBI imaging or when the group already has images
                    if(a instanceof CameraActivity && (!isTotalBody || imageCount > 0))
                        ((CameraActivity)a).hideSelection();
                }

            } else
                bindLesionViews(a);
            a.invalidateOptionsMenu();
        }
        catch(Exception e) {
            AppLogger.logWarning(getActivity(), e, this.getClass(), "caught exception at setView in SerialImagingFragment. Exception is: " + e.getMessage(),-1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    /**
     * Works only with a patient loaded and a CameraActivity host. Hiding removes both the strip
     * and the whole serial panel. Showing reloads the patient's images, filtered with the
     * total-body flag, the current group and the site codes, and hands them to the activity to
     * render as thumbnails.
     */
    void setImageListVisible(boolean visible) {
        Context c = getContext();
        if(bodyMapSettings == null || !(c instanceof CameraActivity))
            return;
        if(!visible) {
            tbpImagesScrollView.setVisibility(View.GONE);
            layoutSerialSpot.setVisibility(View.GONE);
            return;
        }
        layoutSerialSpot.setVisibility(View.VISIBLE);
        tbpImagesScrollView.setVisibility(View.VISIBLE);
        BodyPartDatabase db = BodyPartDatabase.getInstance(c);
        List<BodyPartImage> images = db.getImageListFiltered(
                bodyMapSettings.getSsid(), isTotalBody, currentGroup, regionCode, sideCode, variantCode);
        ((CameraActivity)c).showThumbnails(tbpImagesList, images);
    }
}
