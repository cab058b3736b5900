/*
 * Draws circular mole markers over a body-map bitmap, which the MappingOverlay base class
 * supplies, and turns single taps into adding, removing or selecting markings. Three sets are
 * kept: moleMarkers for saved moles, pendingMarkers for markings being made in mapping mode, and
 * one selectedMarker; onDraw merges them into allMarkers each frame. Taps are turned from screen
 * coordinates into bitmap coordinates in onSingleTapConfirmed, then sent to handleTapAdd or
 * handleSelectTap depending on whether the activity is in mapping mode. The hosting activity must
 * implement MappingListener, which creates the marking objects and is told of each add, remove and
 * clear.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MappingView extends MappingOverlay {
    private final HashSet<Marker> moleMarkers;
    private final HashSet<Marker> pendingMarkers;
    private final MappingListener listener;
    private final List<Marker> allMarkers;
    private List<BodypartMole> moles;
    private Rect clipBounds;
    private Marker selectedMarker;


    public MappingView(Activity context, SnapItem snapItem) {
        super(context, snapItem);
        // The activity is cast directly, so a host that is not a MappingListener throws
        // ClassCastException here.
        this.listener = (MappingListener) context;
        // A portrait bitmap (taller than wide) gets no vertical offset; a landscape or square one
        // is pushed down by the activity vertical margin.
        offsetY = bitmap.getHeight() > bitmap.getWidth()
                ? 0
                : (int)context.getResources().getDimension(R.dimen.activity_vertical_margin);
        radius = context.getResources().getDimension(R.dimen.fbi_circle_radius);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getResources().getDimension(R.dimen.fbi_circle_stroke));
        strokePaint.setColor(Color.WHITE);
        this.allMarkers = new ArrayList<>();
        this.moleMarkers = new HashSet<>();
        this.pendingMarkers = new HashSet<>();
        // Bounds are captured once from the base canvas and reused in every onDraw as the clip.
        clipBounds = canvas.getClipBounds();
    }

    private void drawMarker(Canvas canvas, FloatTriple circle, int color) {
        if (strokePaint == null) return;
        if (isOutOfBounds(circle, false)) return;
        strokePaint.setColor(color);
        // Dividing the stroke by zoom keeps the on-screen line width constant: at zoom 2 a 4-unit
        // stroke is drawn as 2 bitmap units and then scaled back to 4.
        strokePaint.setStrokeWidth(activity.getResources().getDimension(R.dimen.fbi_circle_stroke) / zoom);
        canvas.drawCircle(circle.getFirst(), circle.getSecond(), radius, strokePaint);
    }

    private HashSet<Marker> createMarkers(List<BodypartMole> moles, boolean isPending) {
        HashSet<Marker> markers = new HashSet<>();
        if (activity == null) return markers;
        for (BodypartMole mole : moles) {
            // Pending markings are white; saved moles with a positive id get the selected-marker
            // colour and all others the app colour.
            int color = isPending
                    ? Color.WHITE
                    : mole.getMoleId() > 0
                        ? activity.getResources().getColor(R.color.fbi_selected_marker)
                        : activity.getResources().getColor(R.color.app_color);
            FloatTriple circle = toCircle(mole);
            markers.add(new Marker(circle, mole, color));
        }
        return markers;
    }

    /**
     * Returns the marker whose centre is closest to (x, y) and within twice the radius, or null.
     * With radius 10, markers at distances 15 and 8 give the one at 8, and a single marker at 25
     * gives null.
     */
    private Marker findNearestMarker(float x, float y, HashSet<Marker> markers) {
        if (isOutOfBounds(new FloatTriple(x, y, radius), false)) return null;
        Marker result = null;
        float[] basePoint = new float[] { x, y, 0 };
        float maxDistance = radius * 2;
        float distance;
        float[] markerPoint;
        for (Marker marker : markers) {
            markerPoint = new float[] {marker.circle.getFirst(),  marker.circle.getSecond(),  0 };
            distance = BodyMapGeometry.length(BodyMapGeometry.subtract(basePoint, markerPoint));
            if (distance < maxDistance) {
                maxDistance = distance;
                result = marker;
            }
        }
        return result;
    }

    /**
     * Mole coordinates are fractions of the image. With a clip rect of left 20 and width 200, x
     * 0.5 maps to 0.5 * 200 + 20 = 120; without one it is scaled by the full bitmap width. y
     * always uses the bitmap height.
     */
    private FloatTriple toCircle(BodypartMole mole) {
        float cx = mole.getX();
        if (clipRect != null) cx = (cx * clipRect.width()) + clipRect.left;
        else cx *= bitmap.getWidth();
        float cy = mole.getY() * bitmap.getHeight();
        // This also resets the shared radius field to the dimension divided by zoom, which later
        // bounds checks and hit tests use.
        radius = activity.getResources().getDimension(R.dimen.fbi_circle_radius) / zoom;
        return new FloatTriple(cx, cy, radius);
    }

    /**
     * With useRadius false only the centre must lie in the bitmap; with true the whole circle
     * must. For width 100 and radius 10, x 95 passes the centre test but fails the radius test
     * because 105 >= 100.
     */
    private boolean isOutOfBounds(FloatTriple circle, boolean useRadius) {
        float adjust = useRadius ? radius : 0f;
        float x = circle.getFirst();
        float y = circle.getSecond();
        return x - adjust < 0f || y - adjust < 0f
                || x + adjust >= bitmap.getWidth() || y + adjust >= bitmap.getHeight();
    }

    /**
     * A tap near a saved mole toggles it: if that mole is already pending it is removed, otherwise
     * the same marker is added to the pending set. A tap away from saved moles toggles a nearby
     * pending marking off, or creates a new one at the tap.
     */
    private void handleTapAdd(float x, float y) {
        Marker nearestMarker = findNearestMarker(x, y, moleMarkers);
        if (nearestMarker == null) {
            Marker pendingMarker = findNearestMarker(x, y, pendingMarkers);
            if (pendingMarker == null) {
                int width = bitmap.getWidth();
                float markX = x;
                // The listener gets x relative to the clip rect and the clip width, matching the
                // mapping toCircle applies in reverse.
                if (clipRect != null) {
                    markX -= clipRect.left;
                    width = clipRect.width();
                }
                BodypartMole pendingMarking =
                        listener.createMarking(markX, y, width, bitmap.getHeight());
                FloatTriple circle = new FloatTriple(x, y, radius);
                if (isOutOfBounds(circle, true)) return;
                pendingMarker = new Marker(circle, pendingMarking, Color.WHITE);
                pendingMarkers.add(pendingMarker);
                listener.onMarkingAdded(pendingMarking);
            } else if (removePendingMarker(pendingMarker)) {
                listener.onMarkingRemoved(pendingMarker.mole);
            }
        } else if (removePendingMarker(nearestMarker)) {
            listener.onMarkingRemoved(nearestMarker.mole);
        } else {
            pendingMarkers.add(nearestMarker);
            listener.onMarkingAdded(nearestMarker.mole);
        }
    }

    /**
     * A tap near a saved mole rebuilds the saved markers from the stored list, keeping only
     * non-zero ids, and highlights the mole in yellow if the listener reports it selected.
     */
    private void handleSelectTap(float x, float y) {
        Marker nearestMarker = findNearestMarker(x, y, moleMarkers);
        if (nearestMarker == null) return;
        BodypartMole mole = nearestMarker.mole;
        setActiveMoles(moles);
        if (listener.isMarkingSelected(mole)) {
            selectMarker(nearestMarker.mole);
        }
    }

    private boolean removePendingMarker(Marker marker) {
        Marker toRemove = null;
        for (Marker pending : pendingMarkers) {
            // Matching is by BodypartMole identity, not by marker. When nothing matches, remove(null)
            // returns false.
            if (marker.mole == pending.mole) {
                toRemove = pending;
                break;
            }
        }
        return pendingMarkers.remove(toRemove);
    }

    public void clearSelection() {
        selectedMarker = null;
    }

    public void setMoles(List<BodypartMole> moles) {
        if (moleMarkers == null || moles == null) return;
        this.moles = moles;
        moleMarkers.clear();
        moleMarkers.addAll(createMarkers(moles, false));
        requestLayout();
    }

    /**
     * Only moles with a non-zero id get markers; negative ids stay, drawn in the app colour by
     * createMarkers.
     */
    public void setActiveMoles(List<BodypartMole> moles) {
        if (moleMarkers == null || moles == null) return;
        this.moles = moles;
        List<BodypartMole> activeMoles = new ArrayList<>();
        for (BodypartMole mole : moles) {
            if (mole.getMoleId() != 0) activeMoles.add(mole);
        }
        moleMarkers.clear();
        moleMarkers.addAll(createMarkers(activeMoles, false));
        requestLayout();
    }

    protected void selectMarker(BodypartMole mole) {
        this.selectedMarker = new Marker(toCircle(mole), mole, Color.YELLOW);
        requestLayout();
    }

    /**
     * Replaces every pending marker with white markers for the given moles, so the caller's list
     * becomes the whole pending state.
     */
    public void setPendingMoles(List<BodypartMole> moles) {
        if (moles == null) return;
        pendingMarkers.clear();
        pendingMarkers.addAll(createMarkers(moles, true));
        requestLayout();
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        super.onDoubleTap(motionEvent);
        listener.clearMarkings();
        requestLayout();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.clipRect(clipBounds);
        allMarkers.clear();
        allMarkers.addAll(moleMarkers);
        allMarkers.addAll(pendingMarkers);
        // The selected marker is added last so it is drawn over any saved or pending circle at the
        // same spot.
        if (selectedMarker != null) allMarkers.add(selectedMarker);
        for (Marker marker : allMarkers) {
            drawMarker(canvas, marker.circle, marker.color);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        super.onScale(detector);
        listener.clearMarkings();
        return true;
    }

    public boolean onSingleTapConfirmed(MotionEvent e){
        float x = e.getX();
        float y = e.getY();
        // Scrolls by pan * (zoom - 1) so that, after adding the scroll and dividing by zoom, the
        // tap lands in bitmap coordinates; for example, a scroll of 100 at zoom 2 maps screen x
        // 200 to (200 + 100) / 2 = 150.
        scrollBy(
                (int)(-panX + (panX * zoom)),
                (int)(-panY + (panY * zoom))
        );
        x = (x + getScrollX()) / zoom;
        y = (y + getScrollY()) / zoom;
        if (activity instanceof FullBodyImagingViewActivity
            && ((FullBodyImagingViewActivity) activity).isMapping()) {
            handleTapAdd(x, y);
        } else {
            handleSelectTap(x,y);
        }
        // The scroll is put back to the base offsets after the tap is handled, undoing the
        // temporary shift above.
        scrollTo(-offsetX, -offsetY);
        requestLayout();
        return true;
    }

    public void resetMarkers() {
        // Redrawing the original bitmap wipes what was painted on the base canvas; saved mole
        // markers stay, while pending markers and the selection are dropped.
        canvas.drawBitmap(originalBitmap, 0f, 0f, paint);
        pendingMarkers.clear();
        clearSelection();
    }

    private static class Marker {
        FloatTriple circle;
        BodypartMole mole;
        int color;

        Marker(FloatTriple circle, BodypartMole mole, int color) {
            this.circle = circle;
            this.mole = mole;
            this.color = color;
        }
    }
}
