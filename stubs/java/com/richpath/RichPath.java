// Stand-in for RichPath's RichPath: a named Path with its own stroke, drawn and hit-tested by RichPathView.
package com.richpath;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

public class RichPath extends Path {

    public interface OnPathClickListener {
        void onClick(RichPath richPath);
    }

    private String name;
    private int strokeColor = Color.TRANSPARENT;
    private float strokeWidth;

    public RichPath(Path src) {
        super(src);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /** Draws the path, mapped from path coordinates to the canvas by matrix. */
    void draw(Canvas canvas, Matrix matrix) {
        Path mapped = new Path(this);
        mapped.transform(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (strokeColor != Color.TRANSPARENT && strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawPath(mapped, paint);
        }
    }

    /** Whether the point (in path coordinates) lies inside the path's area. */
    boolean contains(float x, float y) {
        RectF bounds = new RectF();
        computeBounds(bounds, true);
        if (!bounds.contains(x, y)) {
            return false;
        }
        Region region = new Region();
        region.setPath(this, new Region((int) Math.floor(bounds.left), (int) Math.floor(bounds.top),
                (int) Math.ceil(bounds.right) + 1, (int) Math.ceil(bounds.bottom) + 1));
        return region.contains((int) x, (int) y);
    }
}
