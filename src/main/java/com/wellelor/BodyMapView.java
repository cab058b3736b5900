/*
 * Turns touch gestures on a GL surface into camera changes on a BodyMapRenderer2, and passes taps
 * to the hosting BodyMapActivity for mole placement. onTouchEvent feeds each event to the tap
 * detector first, then to the scale detector, then to its own drag switch. The shared touchMode
 * field decides which of these acts: single-finger drags rotate or pan, and a two-finger scale
 * gesture switches to slide mode, which pans and scales. The button-driven methods animate the
 * renderer to fixed BodyMapGeometry poses chosen by the sign of viewSide and two toggled flags,
 * and every one of them is ignored while the view is disabled.
 */
package com.wellelor;

import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.view.GestureDetectorCompat;
import androidx.preference.PreferenceManager;

import com.drmolescope.R;

import java.util.List;

public class BodyMapView extends GLSurfaceView
    implements GestureDetector.OnGestureListener
{
    /**
     * Only rotation, translation, slide and none are ever assigned. Slide is set and cleared only
     * by ScaleListener, and it blocks the drag switch while it is active.
     */
    private enum TouchMode {rotation, translation, slide, scalegesture, none}

    private TouchMode touchMode;

    /**
     * touchX/touchY hold the raw screen coordinates of the newest event and lastX/lastY those of
     * the event before it. Their difference drives every drag and slide step, and touchX/touchY
     * are also the point used for taps.
     */
    private float touchX = 0, touchY = 0;
    private float lastX, lastY;
    private BodyMapRenderer2 renderer;
    private ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat gestureDetector;
    private boolean frontShown;
    private boolean backShown;
    private int viewSide;
    /**
     * Read once from preferences in the constructor and defaulting to true: when true a
     * single-finger drag rotates, otherwise it pans.
     */
    private boolean rotateOnDrag; // identifies default drag mode
    /**
     * These divisors turn pixel deltas into screen fractions for translateBy; the height adds
     * appBarHeight to the display height.
     */
    private int viewWidth, viewHeight;
    /**
     * animateTo gets the large value for the preset poses and the small one when snapping back to
     * the saved view.
     */
    private final float zoomLarge = 1.5f;
    private final float zoomSmall = 0.5f;

    public BodyMapView(BodyMapActivity context, int appBarHeight)
    {
        super(context);
        viewWidth = context.getResources().getDisplayMetrics().widthPixels;
        viewHeight = context.getResources().getDisplayMetrics().heightPixels + appBarHeight;
        // Requests an OpenGL ES 2.0 context, which must be done before setRenderer is called.
        setEGLContextClientVersion(2);

        // Later code uses only the sign of this value: greater than zero picks one set of poses,
        // zero or less picks the other.
        viewSide = context.getPatient().getGender();

        BodyMapGeometry.setBodyBounds(viewSide);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        rotateOnDrag = sharedPreferences.getBoolean(context.getString(R.string.key_preference_bodymap), true);

        renderer = new BodyMapRenderer2(context, viewWidth, viewHeight);
        setRenderer(renderer);
        // Continuous mode redraws every frame, so renderer animations and per-event rotate or
        // translate calls show without explicit render requests.
        setRenderMode(RENDERMODE_CONTINUOUSLY);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetectorCompat(context, this);
        // Both flags start true, so the first toggle flips its flag to false and animates to the
        // second pose of its pair.
        frontShown = true;
        backShown = true;
    }

    public void detachActivity(BodyMapActivity bodyMapActivity)
    {
        renderer.loadMoles(bodyMapActivity);
    }

    public void attachActivity(BodyMapActivity bodyMapActivity)
    {
        renderer.refreshMoles(bodyMapActivity);
    }

    public void restoreDefaultView()
    {
        if (this.isEnabled()) {
            renderer.resetView();
        }
    }

    public void resetView()
    {
        if (this.isEnabled()) {
            // restoreDefaultView calls the renderer's own resetView; this method instead animates
            // to fixed geometry values at the large zoom.
            renderer.animateTo(
                    BodyMapGeometry.headLightColor,
                    BodyMapGeometry.torsoGreen,
                    zoomLarge);
        }
    }

    public void toggleFrontBack()
    {
        if (this.isEnabled()) {
            // The flag is flipped before the choice is made, so each call alternates between two
            // poses for the current viewSide sign. The four branches cover every combination of
            // flag and sign.
            frontShown = !frontShown;
            if (frontShown && viewSide > 0) {
                renderer.animateTo(
                        BodyMapGeometry.leftLegOffset,
                        BodyMapGeometry.leftArmOffset,
                        zoomLarge);
            } else if (frontShown && viewSide <= 0) {
                renderer.animateTo(
                        BodyMapGeometry.chestOffset,
                        BodyMapGeometry.chestTint,
                        zoomLarge);
            } else if (!frontShown && viewSide > 0) {
                renderer.animateTo(
                        BodyMapGeometry.rightLegOffset,
                        BodyMapGeometry.rightArmOffset,
                        zoomLarge);
            } else if (!frontShown && viewSide <= 0) {
                renderer.animateTo(
                        BodyMapGeometry.waistOffset,
                        BodyMapGeometry.waistTint,
                        zoomLarge);
            }
        }
    }

    public void toggleLeftRight()
    {
        if (this.isEnabled()) {
            // Works like toggleFrontBack but keeps its own flag, so the two toggles alternate
            // independently of each other.
            backShown = !backShown;

            if (backShown && viewSide > 0) {
                renderer.animateTo(
                        BodyMapGeometry.leftEarOffset,
                        BodyMapGeometry.leftEarScale,
                        zoomLarge);
            } else if (backShown && viewSide <= 0) {
                renderer.animateTo(
                        BodyMapGeometry.eyeOffset,
                        BodyMapGeometry.eyeScale,
                        zoomLarge);
            } else if (!backShown && viewSide > 0) {
                renderer.animateTo(
                        BodyMapGeometry.rightEarOffset,
                        BodyMapGeometry.rightEarScale,
                        zoomLarge);
            } else if (!backShown && viewSide <= 0) {
                renderer.animateTo(
                        BodyMapGeometry.noseOffset,
                        BodyMapGeometry.noseScale,
                        zoomLarge);
            }
        }
    }

    public void mirrorView(boolean head)
    {
        if (this.isEnabled()) {
            float[] position;
            float[] scale;
            if (viewSide > 0) {
                // The position is cloned because its x component may be negated below, and
                // negating the shared static array would change this pose for later calls. The
                // scale array is never written here, so it is passed without a copy.
                position = BodyMapGeometry.shoulderOffset.clone();
                scale = BodyMapGeometry.shoulderTint;
            } else {
                position = BodyMapGeometry.kneeOffset.clone();
                scale = BodyMapGeometry.kneeShade;
            }
            if (head) {
                // Negating x mirrors the pose across the vertical axis; for example, an x of 0.4
                // becomes -0.4.
                position[0] *= -1;
            }
            renderer.animateTo(position, scale, zoomLarge);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!this.isEnabled())
            return true;

        // pass event to the gesture detector first
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        touchX = event.getRawX();    // these are absolute
        touchY = event.getRawY();    // these are absolute

        // The scale detector runs after touchX/touchY are updated but before lastX/lastY are, so
        // onScale sees the step from the previous event to this one.
        scaleDetector.onTouchEvent(event); // scaleDetector detects TouchMode.slide
        // While a scale gesture is active the whole switch is skipped, ACTION_UP included, and
        // onScaleEnd does the reset instead.
        if (touchMode != TouchMode.slide) {
            switch (event.getActionMasked()) {
                case (MotionEvent.ACTION_DOWN):
                    // The camera is saved at the start of each touch so that ACTION_UP or
                    // onScaleEnd can animate back to it if the gesture leaves the model out of
                    // view.
                    renderer.saveView();
                    if (rotateOnDrag) {
                        touchMode = TouchMode.rotation;
                    } else {
                        touchMode = TouchMode.translation;
                    }
                    break;

                case (MotionEvent.ACTION_POINTER_DOWN):
                    // A second finger switches a rotating drag to panning for the rest of the
                    // gesture.
                    touchMode = TouchMode.translation;
                    break;

                case (MotionEvent.ACTION_UP):
                    touchMode = TouchMode.none;

                    try {
                        if (!renderer.isModelVisible()) {   // model is behind camera
                            renderer.animateTo(renderer.getSavedEye(), renderer.getSavedTarget(), zoomSmall);
                        }
                    } catch (NullPointerException ne) {
                        AppLogger.logWarning(this.getContext(), ne, getClass(), "NullPointerException on motion event ACTION_UP in body map view: " + ne.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
                    }
                    // Returning here skips the lastX/lastY update; the next gesture's ACTION_DOWN
                    // stores fresh values before any move uses them.
                    return false;

                case (MotionEvent.ACTION_MOVE):
                    // only do so if touchMode is rotation or translation

                    float touchDeltaX = touchX - lastX;
                    // Deltas are raw pixels since the previous stored event. For example, last at
                    // (200, 500) and now at (230, 480) gives (30, -20).
                    float touchDeltaY = touchY - lastY;
                    if (touchMode == TouchMode.rotation) {
                        touchMode = TouchMode.rotation;
                        // 9 / 16 aspect factor
                        renderer.rotateBy(touchDeltaX, touchDeltaY, .5625f);
                    } else if (touchMode == TouchMode.translation) {
                        touchMode = TouchMode.translation;
                        // Pan deltas become screen fractions: a 30-pixel move on a 1080-pixel-wide
                        // view passes 30/1080 ≈ 0.028.
                        renderer.translateBy(touchDeltaX / viewWidth, touchDeltaY / viewHeight);
                    }
                    break;
            }
        }

        lastX = touchX;
        lastY = touchY;
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    // handles a single-finger tap at the last touch location
    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        // Taps are ignored when the host is not a BodyMapActivity or when no renderer exists.
        if (!(getContext() instanceof BodyMapActivity) || renderer == null) {
            return true;
        }
        BodyMapActivity activity = (BodyMapActivity) getContext();
        // A hit test runs only while a mole is being placed and the selection is not
        // SNAP_MOLE_LATER, and its result reaches the activity before placement.
        if (activity.isPlacingMole() && activity.getSelectedSpot() != BodyMapActivity.SNAP_MOLE_LATER) {
            activity.setHitArea(renderer.hitTest(touchX, touchY));
        }

        // With no selected spot (-1), placeMole still runs and its result is still reported, but
        // with -1, -1 in place of the touch coordinates.
        if (activity.getSelectedSpot() != -1) {
            activity.onMolePlaced(renderer.placeMole(touchX, touchY, activity.getSelectedSpot()));
        } else {
            activity.onMolePlaced(renderer.placeMole(-1.0f, -1.0f,
                    activity.getSelectedSpot()));
        }
        return true;
    }

    protected void setSpotList(List<Mole> mMoles)
    {
        // Returns without effect when no renderer exists, so these moles are not stored.
        if (renderer == null) {
            return;
        }
        renderer.setMoles(mMoles);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Outside slide mode, scale events are consumed without changing the view.
            if (touchMode != TouchMode.slide) {
                return true;
            }
            // Pans by the same pixel-to-fraction step as a one-finger translation, then passes the
            // detector's per-event span ratio to setSlide. For example, fingers spreading from 200
            // to 220 pixels apart give a factor of 1.1.
            renderer.translateBy((touchX - lastX) / viewWidth, (touchY - lastY) / viewHeight);
            renderer.setSlide(detector.getScaleFactor());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            touchMode = TouchMode.slide;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            // Clearing the mode lets the next ACTION_DOWN choose a drag mode again; the visibility
            // check below matches the ACTION_UP path.
            touchMode = TouchMode.none;

            try {
                if (renderer != null) {
                    if (!renderer.isModelVisible()) {   // model is behind camera
                        renderer.animateTo(renderer.getSavedEye(), renderer.getSavedTarget(), zoomSmall);
                    }
                }
            } catch (Exception ne) {
                AppLogger.logWarning(BodyMapView.this.getContext(), ne, getClass(), "Exception: " + ne.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            }
        }
    }
}
