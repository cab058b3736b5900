/*
 * Renders a 3D body model with mole markers through OpenGL ES 2.0 and turns touch gestures into
 * camera moves. The public gesture methods (rotateBy, translateBy, setSlide, animateTo) only store
 * input and set interactionMode; the next onDrawFrame applies it once inside drawFrame. The mode
 * then returns to none, except a trajectory, which runs until its tweens end. eyePosition and
 * targetPosition define the camera, and viewDirection is recomputed from them on each frame. The
 * mole list is built at construction and read by drawing, hit-testing and placement, which
 * unproject screen points onto the body surface; initScene builds the scene when the surface is
 * created and rebuilds it whenever a draw leaves the body or renderer null.
 */
package com.wellelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.drmolescope.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;


import static com.wellelor.BodyMapGeometry.add;
import static com.wellelor.BodyMapGeometry.angleBetween;
import static com.wellelor.BodyMapGeometry.cross;
import static com.wellelor.BodyMapGeometry.dot;
import static com.wellelor.BodyMapGeometry.length;
import static com.wellelor.BodyMapGeometry.normalize;
import static com.wellelor.BodyMapGeometry.scale;
import static com.wellelor.BodyMapGeometry.subtract;
import static com.wellelor.BodyMapGeometry.upVector;

public class BodyMapRenderer2 implements GLSurfaceView.Renderer {

    /**
     * Pending gesture for drawFrame: trajectory stays set across frames until its tweens finish,
     * while every other mode is applied on one frame only.
     */
    private enum InteractionMode {
        rotation, translation, slide, trajectory, none
    }


    private InteractionMode interactionMode;

    /**
     * Builds the mole list: in edit mode with a session mole it holds only that mole, otherwise
     * all of the patient's moles by last modified. A saved view from the activity becomes the
     * starting camera.
     */
    public BodyMapRenderer2(BodyMapActivity context, int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.context = context;
        Patient patient = context.getPatient();
        // The body model follows the patient's gender, as the body map view does.
        bodyMapId = patient.getGender();
        float density = context.getResources().getDisplayMetrics().density;
        // On screens with density 1.0 or less, the model id passed to BodyMap is two higher than
        // the patient's.
        if (density <= 1.0) bodyMapId += 2;
        moles = new ArrayList<>();
        screenMode = context.getScreenMode();
        if(screenMode == BodyMapActivity.MODE_EDIT_MOLE && SessionState.getMole(context) != null)
            moles.add(SessionState.getMole(context));
        // Reached when not editing, or when editing without a session mole.
        if(moles.size() == 0)
            moles = MoleRepository.getInstance(context).getMolesByLastModified(patient);
        filterSavedLesions(context);
        if(context.hasSavedView()) {
            initialVantage = context.getSavedEye();
            initialFocus = context.getSavedTarget();
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        useEyeFollow = sharedPreferences.getBoolean(context.getString(com.drmolescope.R.string.key_preference_bodymap), true);
        // applyInitialView runs at the start of the first onDrawFrame, after onSurfaceCreated has
        // reset the camera, so the saved view is not overwritten.
        performInitialView = true;
    }

    private final int touchNone = 0;
    private final int touchRotate = 1;
    private final int touchSlide = 2;
    private final int touchTranslate = 3;
    private final int touchTrajectory = 4;
    private final int touchMax = 5;

    /**
     * Saves a moved mole locally and posts it to the server off the UI thread; it returns true
     * even when the catch block ran.
     */
    class SaveMoleTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private Mole mole;

        SaveMoleTask(Context context, Mole mole) {
            this.context = context;
            this.mole = mole;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                MoleRepository.getInstance(context).saveMoleWithOptions(mole, false);
                HttpRequest.postRequest(context, WelleLorApplication.baseUrl + context.getString(com.drmolescope.R.string.url_mole), mole.toJson(context, BodyMapActivity.MODE_EDIT_MOLE), null);
            } catch (Exception e) {
                // toJson passes a JSONException on without declaring it.
                e.printStackTrace();
            }
            return true;
        }
    }


    /**
     * Pending gesture amounts that drawFrame consumes. The rotation values are used as degrees by
     * Matrix.setRotateM and rotateM, and the translation values are in world units.
     */
    private float[] rotationInput = new float[2];
    private float[] translationInput = new float[2];
    private int screenMode;
    private Mole selectedMole;
    private float[] eyePosition = new float[3];
    private float[] targetPosition = new float[3];
    private float[] viewDirection = new float[3];
    private float slideDistance;
    private PositionTween cameraTween;
    private PositionTween targetTween;
    /**
     * Eye distance set by the last slide; hitRadius also reads it. It stays 0 until the first
     * slide, so hitRadius then falls to its 0.005 floor for non-patient users.
     */
    private float zoom;
    private BodyMap bodyMap;
    private boolean useEyeFollow;
    private BodyMapRenderer moleRenderer;
    private List<Mole> moles;
    /**
     * saveView makes these refer to the camera arrays themselves, not copies.
     */
    private float[] savedEye = new float[3];
    private float[] savedTarget = new float[3];

    public float[] getSavedEye() { return savedEye; }
    public float[] getSavedTarget() { return savedTarget; }

    private int hoveredIndex = -1; // Index of the highlighted mole, -1 for none
    private int placementState = -1; // Action of the most recent placement, -1 before any
    /**
     * Model id passed to BodyMap: the patient's gender value, plus 2 on screens with density 1.0
     * or less.
     */
    private int bodyMapId;
    private Context context;

    /**
     * Rebuilt in each drawFrame; unprojectToBody and isModelVisible read the matrices of the last
     * drawn frame.
     */
    private float[] mvpMatrix = new float[16];
    private float[] viewMatrix = new float[16];
    private float[] projectionMatrix = new float[16];

    private int viewWidth, viewHeight;
    private float aspectRatio;
    /**
     * Filled in initScene from the size given at construction; onSurfaceChanged does not change
     * it.
     */
    private int[] viewport = new int[4];
    // Field of view angle; the tangent of its half scales the ortho extents by view distance.
    private final float fieldOfViewDegrees = 40;

    public void saveView() {
        savedEye = eyePosition;
        savedTarget = targetPosition;
    }

    /**
     * Scales both angles by moleScale and queues a rotation; a second call before the next frame
     * replaces the first.
     */
    public void rotateBy(float xRadians, float yRadians, float moleScale) {
        rotationInput[0] = moleScale*xRadians;
        rotationInput[1] = moleScale*yRadians;
        interactionMode = InteractionMode.rotation;
    }

    /**
     * Orbits the eye around the target. The combined matrix applies the pitch about the horizontal
     * axis perpendicular to the view first, then the yaw about world y. The eye is set to the
     * target plus the rotated view vector, so the distance to the target is kept.
     */
    private void applyRotation() {
        float xRadians = rotationInput[0];
        float yRadians = rotationInput[1];
        float[] rotationMatrix = new float[16];
        Matrix.setRotateM(rotationMatrix, 0, -xRadians, 0, 1, 0);
        float[] xAxis = normalize(cross(upVector, viewDirection));
        float zenith = angleBetween(eyePosition, targetPosition);
        // Pitch is clamped so zenith minus pitch stays within 0.3 to 2.9; with zenith 0.5 and a
        // pitch that would drop it below 0.3, yRadians becomes 0.2 expressed in degrees.
        if (zenith - Math.toRadians(yRadians) < 0.3f) {
            yRadians = (float) Math.toDegrees(zenith - 0.3f);
        } else if (zenith - Math.toRadians(yRadians) > 2.9f) {
            yRadians = (float) Math.toDegrees(zenith - 2.9f);
        }
        Matrix.rotateM(rotationMatrix, 0, -yRadians, xAxis[0], xAxis[1], xAxis[2]);
        float[] rotatedDirection = new float[4];
        // w is 0, so the vector is rotated as a direction and picks up no translation.
        rotatedDirection[0] = viewDirection[0]; rotatedDirection[1] = viewDirection[1]; rotatedDirection[2] = viewDirection[2]; rotatedDirection[3] = 0;
        Matrix.multiplyMV(rotatedDirection, 0, rotationMatrix, 0, rotatedDirection, 0);
        eyePosition = add(targetPosition, rotatedDirection);
    }

    public void setSlide(float millimeters) {
        slideDistance = millimeters;
        interactionMode = InteractionMode.slide;
    }

    /**
     * Example: with view depth 1.0 and slideDistance 2, correspondingZoom is 0.5. maxZoom is
     * min(1.0, 0.1) = 0.1 and acts as the lower bound, so zoom stays 0.5 and the eye moves 0.5
     * from the target along the view. A slideDistance of 0.5 gives 2.0, which is capped at 1.5.
     */
    private void applySlide() {
        // Eye distance follows the slide factor, clamped to a range
        float viewDepth = length(viewDirection);
        final float maxZoom = Math.min(viewDepth, 0.1f);
        float correspondingZoom = 1f / slideDistance * viewDepth;
        zoom = correspondingZoom < maxZoom ? maxZoom : correspondingZoom;
        float zoomMax = 1.5f;
        if(zoom > zoomMax) zoom = zoomMax;
        float[] newPos = scale(zoom, normalize(viewDirection));
        eyePosition = add(targetPosition, newPos);
    }

    /**
     * Turns a drag into world units using the visible height at the current distance. At depth 1
     * with a 40 degree field of view the extent is 2·tan(20°) ≈ 0.728, so deltaX 0.1 becomes
     * 0.0728. deltaY is scaled by that extent divided by the aspect ratio.
     */
    public void translateBy(float deltaX, float deltaY) {
        // FOV-Relative Computation
        viewDirection = subtract(eyePosition, targetPosition);
        float viewDepth = length(viewDirection);
        float verticalExtent = (float) (viewDepth * 2.0f * Math.tan(Math.toRadians(fieldOfViewDegrees) / 2f));
        float widthExtent = verticalExtent / aspectRatio;
        float xScale = deltaX * verticalExtent;
        float zScale = deltaY * widthExtent;
        translationInput[0] = xScale;
        translationInput[1] = zScale;
        interactionMode = InteractionMode.translation;
    }

    /**
     * Moves the target and the eye by the same offset, so the view direction is unchanged. x goes
     * along the horizontal axis perpendicular to the view and y goes straight along world y. The
     * input is cleared afterwards so a later slide frame does not apply it again.
     */
    private void applyTranslation() {
        float[] xAxis = normalize(cross(upVector, viewDirection));
        float xScale = -translationInput[0];
        float[] zAxis = new float[] {0, translationInput[1], 0};
        float[] offset = add(scale(xScale, xAxis), zAxis);
        targetPosition = add(targetPosition, offset);
        eyePosition = add(eyePosition, offset);
        translationInput[0] = 0;
        translationInput[1] = 0;
    }

    /**
     * Returns MODE_NEW_MOLE when no mole is close, or when an allowed mole is hit on DermTech. It
     * returns MODE_EXISTING_MOLE for an allowed mole otherwise. For a mole that is not allowed it
     * shows a warning dialog and returns -1. As a side effect it sets hoveredIndex through
     * findNearestMole.
     */
    public int hitTest(float x, float y) {
        if(!(context instanceof BodyMapActivity)) return -1;

        float[] position = unprojectToBody(x, y);
        Mole mole = findNearestMole(position);
        boolean allowedLocation = mole != null && ((BodyMapActivity)context).isMoleAllowed(mole);

        if (allowedLocation && WelleLorApplication.isDermTech())
            return BodyMapActivity.MODE_NEW_MOLE;
        if(allowedLocation)
            return BodyMapActivity.MODE_EXISTING_MOLE;
        if(mole != null) {
            ((BodyMapActivity) context).buildMessageDialog(context.getString(R.string.error_bodymap_skin_condition),
                    context.getString(R.string.warning));
            return -1;
        }
        return BodyMapActivity.MODE_NEW_MOLE;
    }

    /**
     * The position update comes before the end check, so on the last frame interpolate returns the
     * end points and the camera lands exactly on them. Once either tween reaches its end time,
     * both tweens are dropped.
     */
    private void updateTrajectory() {
        final float now = SystemClock.uptimeMillis();
        if (cameraTween != null && targetTween != null) {
            if (now >= cameraTween.startTime && now >= targetTween.startTime) {
                eyePosition  = cameraTween.interpolate(now);
                targetPosition = targetTween.interpolate(now);
            }
            if (now >= cameraTween.endTime || now >= targetTween.endTime) {
                cameraTween = null;
                targetTween = null;
                interactionMode = InteractionMode.none;
            }
        }
    }

    private void drawFrame() {
        // Calculate ViewDirection so that it can be used for various things
        viewDirection = subtract(eyePosition, targetPosition);

        // interactionMode is null until initScene first sets it; returning here skips both
        // rendering and the rebuild check at the end.
        if (interactionMode == null) return;
        switch (interactionMode) {
            case rotation: applyRotation(); break;
            case translation: applyTranslation(); break;
            // Slide frames also apply translationInput, which holds any pan not yet applied.
            case slide: applyTranslation(); applySlide(); break;
            case trajectory: updateTrajectory(); break;
        }

        // These writes go into the array itself. After saveView or a tween, that array
        // can be shared with other holders.
        if (!useEyeFollow) {
            eyePosition[0] = targetPosition[0];
            eyePosition[1] = targetPosition[1];
        }
        // A trajectory stays set so its tweens keep advancing on later frames.
        if (interactionMode != InteractionMode.trajectory) interactionMode = InteractionMode.none;

        viewDirection = subtract(eyePosition, targetPosition);
        // The orthographic extents grow with the eye distance, so a slide that brings the eye
        // closer zooms in. At distance 1 the half extent is tan(20°) ≈ 0.364. With a portrait
        // aspect of 0.5, the bottom and top extents become ±0.728.
        float verticalHalfExtent = (float) (length(viewDirection) * Math.tan(Math.toRadians(fieldOfViewDegrees) / 2f));
        verticalHalfExtent = -verticalHalfExtent;
        float widthHalfExtent = verticalHalfExtent / aspectRatio;
        Matrix.orthoM(projectionMatrix, 0, verticalHalfExtent, -verticalHalfExtent, widthHalfExtent, -widthHalfExtent, -100, 100);
        Matrix.setLookAtM(viewMatrix, 0, eyePosition[0], eyePosition[1], eyePosition[2], targetPosition[0], targetPosition[1], targetPosition[2], 0, 1, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

        GLES20.glColorMask(true, true, true, true);
        GLES20.glClearColor(1,1,1,1);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // Moles are drawn both before and after the body, with the last flag true and then false.
        try {

            if (moleRenderer != null)
                moleRenderer.draw(mvpMatrix, eyePosition, moles, hoveredIndex, true);

            float[] lightVector = normalize(subtract(eyePosition, targetPosition));
            if (bodyMap != null) bodyMap.draw(mvpMatrix, lightVector);


            if (moleRenderer != null)
                moleRenderer.draw(mvpMatrix, eyePosition, moles, hoveredIndex, false);
        } catch (Exception e) {
            bodyMap = null;
        }
        if (bodyMap == null || moleRenderer == null) initScene();
    }

    /**
     * Linear scan for the closest mole strictly inside hitRadius; a later mole at an equal
     * distance does not replace the earlier one. hoveredIndex is set even when null is returned,
     * so a mole with ssid 0 is highlighted but not returned.
     */
    private Mole findNearestMole(float[] location) {
        float minRadius = hitRadius();
        int nearest = -1;
        for (int i = 0; i < moles.size(); i++) {
            MoleBase spot = moles.get(i);
            float[] center = new float[] {spot.getX3d(), spot.getY3d(), spot.getZ3d()};
            float radius = length(subtract(location, center));
            if (radius < minRadius) { nearest = i; minRadius = radius; }
        }
        hoveredIndex = nearest;
        if (nearest == -1 || moles.get(nearest).getSsid() == 0) return null;
        return moles.get(nearest);
    }

    /**
     * Examples for non-patient users outside existing-mole mode: zoom 0.5 gives 0.03, zoom 1.5
     * gives 0.09 capped to 0.06, and zoom 0.05 gives 0.003 raised to 0.005.
     */
    private float hitRadius() {
        if (screenMode == BodyMapActivity.MODE_EXISTING_MOLE) return 0.05f;
        if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) return 0.02f;
        float zoomHitRadius = 0.06f * zoom;
        zoomHitRadius = Math.min(zoomHitRadius, 0.06f);
        zoomHitRadius = Math.max(zoomHitRadius, 0.005f);
        return zoomHitRadius;
    }

    /**
     * y is flipped because GL window coordinates start at the bottom edge. Unprojecting at depths
     * 0.1 and 1.0 gives two points on the pick ray. The body's hit holds the position in slots 0-2
     * and the normal in 3-5, as placeMole reads it.
     */
    private float[] unprojectToBody(float x, float y) {
        y = viewHeight - y;
        float[] startPoint = new float[4];
        float[] endPoint = new float[4];
        GLU.gluUnProject(x, y, 0.1f, viewMatrix, 0, projectionMatrix, 0, viewport, 0, startPoint, 0);
        GLU.gluUnProject(x, y, 1.0f, viewMatrix, 0, projectionMatrix, 0, viewport, 0, endPoint, 0);
        float[] nullPosition = new float[6]; // All zeros: no intersection
        if (bodyMap == null ) return nullPosition;
        return bodyMap.getIntersectionPoint(startPoint[0], startPoint[1], startPoint[2], endPoint[0], endPoint[1], endPoint[2]);
    }

    /**
     * Stops at the first non-zero entry; an empty array counts as zero.
     */
    private boolean isZeroVector(float[] vector) {
        boolean zero = true;
        for (int i = 0; zero && i < vector.length; i++) zero = zero && vector[i] == 0;
        return zero;
    }

    /**
     * Casts a ray from the mole along its normal, or along the reverse if that finds nothing. It
     * moves the mole to the hit point and normal, then saves it, when any axis differs by at least
     * 1% of the mole's own coordinate. At x = 0.5 that tolerance is 0.005, and a coordinate of 0
     * has zero tolerance, so any hit counts as far on that axis.
     */
    public void snapMoleToSurface(Mole mole) {
        float[] normal = bodyMap.getIntersectionPoint(mole.getX3d(), mole.getY3d(), mole.getZ3d(),
                mole.getX3d() + mole.getXn(), mole.getY3d() + mole.getYn(), mole.getZ3d() + mole.getZn());
        if (isZeroVector(normal)) normal = bodyMap.getIntersectionPoint(mole.getX3d(), mole.getY3d(), mole.getZ3d(),
                mole.getX3d() - mole.getXn(), mole.getY3d() - mole.getYn(), mole.getZ3d() - mole.getZn());
        float[] tolerance = new float[] {Math.abs(mole.getX3d())/100, Math.abs(mole.getY3d())/100, Math.abs(mole.getZ3d())/100};
        boolean nearby = Math.abs(normal[0] - mole.getX3d()) < tolerance[0];
        nearby = nearby && Math.abs(normal[1] - mole.getY3d()) < tolerance[1];
        nearby = nearby && Math.abs(normal[2] - mole.getZ3d()) < tolerance[2];
        if (!isZeroVector(normal) && !nearby) {
            mole.setX3d(normal[0]);
            mole.setY3d(normal[1]);
            mole.setZ3d(normal[2]);
            mole.setXn(normal[3]);
            mole.setYn(normal[4]);
            mole.setZn(normal[5]);
            new SaveMoleTask(context, mole).execute();
        }
    }

    private float[] initialVantage, initialFocus;
    private boolean performInitialView;

    /**
     * Builds the body and renderer, sets a viewport sized at construction, and resets the camera
     * to copies of BodyMapGeometry's arrays.
     */
    private void initScene() {
        bodyMap = new BodyMap(bodyMapId);
        moleRenderer = new BodyMapRenderer(bodyMap);
        viewport[0] = 0;
        viewport[1] = 0;
        viewport[2] = viewWidth;
        viewport[3] = viewHeight;
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        // Taken from the construction size; translateBy and the projection in drawFrame both
        // divide by it.
        aspectRatio = (float)viewWidth / (float)viewHeight;
        eyePosition = BodyMapGeometry.tealTint.clone();
        targetPosition = BodyMapGeometry.greenTint.clone();
        interactionMode = InteractionMode.none;

        // Only moles tagged "Demo mole" are snapped onto the newly built model.
        for (MoleBase spot : moles)
            if (spot.getTag().equals("Demo mole"))
                snapMoleToSurface((Mole) spot);
    }

    /**
     * For a single mole in edit mode, the camera flies for 1.5 s to a focus at the mole's x and y
     * with z 0. It looks from +z, or from -z when the normal faces away, tilted toward the normal.
     * A normal (1,0,0) gives the direction (0.5,0,1) before normalizing, placed 0.3 from the
     * focus. Otherwise a saved view is applied at once, with no animation.
     */
    private void applyInitialView() {
        if (screenMode == BodyMapActivity.MODE_EDIT_MOLE && moles.size() == 1) {
            hoveredIndex = 0;
            selectedMole = moles.get(0);
            float[] focus = new float[] {selectedMole.getX3d(), selectedMole.getY3d(), 0};
            float[] normal = new float[] {selectedMole.getXn(), selectedMole.getYn(), selectedMole.getZn()};
            float[] topView = new float[] {0, 0, 1};
            if (dot(normal, topView) < 0) topView[2] = -1;
            float[] normalView = normalize(add(topView, scale(0.5f, normal)));
            float[] vantage = add(scale(0.3f, normalView), focus);
            animateTo(vantage, focus, 1.5f);
        } else if (initialVantage != null && initialFocus != null) {
            eyePosition = initialVantage;
            targetPosition = initialFocus;
        }
    }

    /**
     * Mirrors the eye through the target's z plane and keeps its x and y, so an eye at z 2 with
     * the target at z 0 flies to z -2 over 1.5 s.
     */
    public void resetView() {
        float[] eye = new float[] {eyePosition[0], eyePosition[1], targetPosition[2] - (eyePosition[2] - targetPosition[2])};
        interactionMode = InteractionMode.none;
        animateTo(eye, targetPosition, 1.5f);
    }

    public Mole placeMole(float x, float y, int action) {
        float[] location = unprojectToBody(x, y);
        // A mole placed by the previous call is taken back out of the list, so repeated taps move
        // one mole. An existing mole picked last time stays in the list.
        if (selectedMole != null && placementState != BodyMapActivity.MODE_EXISTING_MOLE) moles.remove(selectedMole);
        if (isZeroVector(location)) {
            selectedMole = null;
            hoveredIndex = -1;
        }
        else if (action == BodyMapActivity.MODE_NEW_MOLE || action == BodyMapActivity.MODE_EDIT_MOLE) {
            // In edit mode the selected mole is reused with its body site fields cleared; a new
            // mole is created for new-mole mode, or when nothing is selected.
            if (action == BodyMapActivity.MODE_NEW_MOLE || selectedMole == null) selectedMole = new Mole();
            else {
                selectedMole.setBodySiteMain(null);
                selectedMole.setBodySite(null);
            }
            selectedMole.setX3d(location[0]);
            selectedMole.setY3d(location[1]);
            selectedMole.setZ3d(location[2]);
            selectedMole.setXn(location[3]);
            selectedMole.setYn(location[4]);
            selectedMole.setZn(location[5]);
            moles.add(selectedMole);
            hoveredIndex = moles.size() - 1;
            placementState = action;
        }
        else {
            // Any other action selects the nearest existing mole, or null when none is close.
            selectedMole = findNearestMole(location);
            placementState = BodyMapActivity.MODE_EXISTING_MOLE;
        }

        return selectedMole;
    }

    /**
     * Both tweens start from the current camera arrays and measure time in uptime milliseconds;
     * the local variables hide the fields until they are assigned.
     */
    public void animateTo(float[] eye, float[] target, float seconds) {
        final float now  = SystemClock.uptimeMillis();
        PositionTween cameraTween = new PositionTween(eyePosition, eye, now, now + 1000 * seconds);
        PositionTween targetTween = new PositionTween(targetPosition, target, now, now + 1000 * seconds);
        this.cameraTween = cameraTween;
        this.targetTween = targetTween;
        interactionMode = InteractionMode.trajectory;
    }

    /**
     * Replaces the list and redraws at once.
     */
    public void refreshMoles(BodyMapActivity activity) {
        Patient patient = activity.getPatient();
        // Replaces the current list, without running filterSavedLesions.
        moles = MoleRepository.getInstance(activity).getMolesByLastModified(patient);
        drawFrame();
    }

    public void loadMoles(BodyMapActivity activity) {
        Patient patient = activity.getPatient();
        moles = MoleRepository.getInstance(activity).getMolesByLastModified(patient);
        filterSavedLesions(activity);
    }

    /**
     * Uses the last frame's matrix and needs the body to be built.
     */
    public boolean isModelVisible() {
        return bodyMap.isVisible(mvpMatrix);
    }

    /**
     * Shares the caller's list; filterSavedLesions and placeMole change it in place.
     */
    protected void setMoles(List<Mole> moleSpots) {
        moles = moleSpots;
    }

    /**
     * Also resets the camera and the interaction mode.
     */
    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) { initScene(); }

    @Override
    public void onDrawFrame(GL10 glUnused) {
        if(performInitialView) {
            applyInitialView();
            performInitialView = false;
        }
        try {
            drawFrame();
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The viewport and aspect ratio stay at the construction size.
     */
    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) { }

    // Timed smoothstep interpolation between two positions
    private class PositionTween {

        /**
         * Smoothstep 3t² − 2t³: t = 0.5 stays 0.5, and t = 0.25 becomes 0.15625. Outside the time
         * range it returns the start or end array itself, not a copy.
         */
        private float[] interpolate(float time) {
            if (time < startTime) return start;
            if (time > endTime) return end;
            float t = (time - startTime) / (endTime - startTime);
            if (t >= 1) t = 1;
            else if (t <= 0) t = 0;
            else t = 3 * t * t - 2 * t * t * t;
            return add(start, scale(t, subtract(end, start)));
        }

        private float startTime, endTime;
        private float[] start, end;

        private PositionTween(float[] start, float[] end, float startTime, float endTime) {
            this.start = start;
            this.end = end;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * BodypartMole ids of 0 or less are ignored. The list is cleared and refilled in place, so callers
     * sharing it through setMoles see the result.
     */
    private void filterSavedLesions(BodyMapActivity context) {
        // The lesion comes from the intent's serialized list, or in existing-mole mode from the
        // first quick snap item. Only the first entry of either is used.
        BodypartMole savedLesion = null;
        if(context.getIntent().hasExtra(context.getString(R.string.serialized_lesions))) {
          String serializedLesions = context.getIntent().getStringExtra(context.getString(R.string.serialized_lesions));
          List<BodypartMole> lesions = new Gson().fromJson(serializedLesions,
                  new TypeToken<ArrayList<BodypartMole>>(){}.getType());
          if (lesions == null) return;
          savedLesion = lesions.get(0);
        }
        else if(screenMode == BodyMapActivity.MODE_EXISTING_MOLE) {
          if(!QuickSnapOverlay.isActive() || QuickSnapOverlay.getSnapItems().size() == 0 ||
                  !(QuickSnapOverlay.getSnapItems().get(0) instanceof BodypartMole)) return;
          savedLesion = (BodypartMole)QuickSnapOverlay.getSnapItems().get(0);
        }
        if(savedLesion == null) return;
        // Every lesion saved for that lesion's image adds its mole id to the excluded set.
        BodyPartDatabase bodyPartDatabase = BodyPartDatabase.getInstance(context);
        Set<Integer> excluded = new HashSet<>();
        BodyPartImage lookupKey = new BodyPartImage();
        lookupKey.setSsid(savedLesion.getImageId());
        List<BodypartMole> savedLesions = bodyPartDatabase.getMolesForImage(lookupKey);
        for (BodypartMole lesion : savedLesions)
            if (lesion.getMoleId() > 0) excluded.add(lesion.getMoleId());
        if (excluded.size() == 0) return;

        // Copy, clear, then refill: moles with ssids 3, 5 and 7 and the excluded set {5} leave 3
        // and 7.
        List<Mole> filtered = new ArrayList<>(moles);
        moles.clear();
        for (Mole mole : filtered)
            if (!excluded.contains(mole.getSsid())) moles.add(mole);

    } // filterSavedLesions()
}
