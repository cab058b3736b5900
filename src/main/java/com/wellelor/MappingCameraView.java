/*
 * Draws a camera image with outlined circles over moles: the superclass draws the image, then
 * onDraw circles the layer's other moles in gray and the target in red. Mole coordinates are
 * fractions of the bitmap size and are used both for circle centres and for the initial pan, which
 * is set from the target's position. Any touch marks the view as touched and is then passed on to
 * the superclass.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.drmolescope.R;

import java.util.List;

/**
 * View showing a camera image with the target mole and the other moles of its layer circled.
 */
public class MappingCameraView extends MappingOverlay {
    private final BodypartMole    target;
    private final List<BodypartMole> others;
    private boolean touched;

    public MappingCameraView(Activity ctx, SnapItem pic, BodypartMole forLesion, List<BodypartMole> fromMolesOnLayer) {
        super(ctx, pic);
        target = forLesion;
        others = fromMolesOnLayer;
        ready = false;

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getResources().getDimension(R.dimen.annotation_circle_stroke));
        radius = ctx.getResources().getDimension(R.dimen.mapping_camera_radius);
        setBackgroundColor(Color.BLACK);

        // With no bitmap the pan keeps its inherited value, since the target's fractions cannot be
        // scaled to pixels.
        if (bitmap == null) {
            return;
        }
        panX = bitmap.getWidth() * target.getX();
        panY = bitmap.getHeight() * target.getY();
    }

    /**
     * @return Whether the user has touched the view.
     */
    public boolean isTouched() {
        return touched;
    }

    // Draws the other moles on the same layer in gray and the target mole in red.
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if ((others == null) || (target == null)) {
            return;
        }

        for (BodypartMole mole : others) {
            drawLesion(canvas, mole, Color.GRAY);
        }
        // Drawn last so the red circle lies over any overlapping gray one.
        drawLesion(canvas, target, Color.RED);
    }

    public float getMaxScale() {
        return 4.0f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Set before delegating and never cleared, so it records any touch since construction.
        touched = true;
        return super.onTouchEvent(event);
    }

    public void setScale(float nZoom) {
        this.zoom = nZoom;
    }

    public void drawLesion(Canvas canvas, BodypartMole pin, int color) {
        if ((canvas == null) || (null == bitmap) || (null == strokePaint)) {
            return;
        }
        // For x 0.25 on a 2000-pixel-wide bitmap, the centre is at 500.
        float x = pin.getX() * bitmap.getWidth();
        float y = pin.getY() * bitmap.getHeight();
        strokePaint.setColor(color);
        canvas.drawCircle(x, y, radius, strokePaint);
    }
}
