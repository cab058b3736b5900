// Stand-in for RichPath's RichPathView: a view holding named paths. It draws them scaled to fit the view (the
// viewport runs from 0,0 to the paths' far corner), and a tap inside a path calls the view's path click
// listener with that path.
package com.richpath;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws and hit-tests only paths added through addPath. Unlike RichPathView, it loads no vector
 * drawable, and path colours, fills and animations are absent.
 */
public class RichPathView extends View {

    private final List<RichPath> richPaths = new ArrayList<>();
    private RichPath.OnPathClickListener onPathClickListener;

    public RichPathView(Context context) {
        super(context);
    }

    public RichPathView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichPathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RichPath addPath(Path path) {
        RichPath richPath = path instanceof RichPath ? (RichPath) path : new RichPath(path);
        richPaths.add(richPath);
        invalidate();
        return richPath;
    }

    public RichPath[] findAllRichPaths() {
        return richPaths.toArray(new RichPath[0]);
    }

    public RichPath findRichPathByName(String name) {
        for (RichPath richPath : richPaths) {
            if (name == null ? richPath.getName() == null : name.equals(richPath.getName())) {
                return richPath;
            }
        }
        return null;
    }

    public void setOnPathClickListener(RichPath.OnPathClickListener onPathClickListener) {
        this.onPathClickListener = onPathClickListener;
    }

    /** Maps path coordinates to view coordinates, keeping the aspect ratio and centring. */
    private Matrix viewportMatrix() {
        // RichPath takes the viewport from the vector drawable's viewport size. Here it is derived
        // from the paths' far corners, so it changes as paths are added.
        RectF viewport = new RectF();
        RectF bounds = new RectF();
        for (RichPath richPath : richPaths) {
            richPath.computeBounds(bounds, true);
            viewport.union(0, 0, bounds.right, bounds.bottom);
        }
        Matrix matrix = new Matrix();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (viewport.width() > 0 && viewport.height() > 0 && w > 0 && h > 0) {
            matrix.setRectToRect(viewport, new RectF(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + w, getPaddingTop() + h), Matrix.ScaleToFit.CENTER);
        }
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Matrix matrix = viewportMatrix();
        for (RichPath richPath : richPaths) {
            richPath.draw(canvas, matrix);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return event.getAction() == MotionEvent.ACTION_DOWN || super.onTouchEvent(event);
        }
        Matrix inverse = new Matrix();
        viewportMatrix().invert(inverse);
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        // the path drawn last lies on top, so it takes the tap
        for (int i = richPaths.size() - 1; i >= 0; i--) {
            RichPath richPath = richPaths.get(i);
            if (richPath.contains(point[0], point[1])) {
                if (onPathClickListener != null) {
                    onPathClickListener.onClick(richPath);
                }
                performClick();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
