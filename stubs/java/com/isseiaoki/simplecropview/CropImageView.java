// Stand-in for SimpleCropView's CropImageView: an ImageView that shows a bitmap fitted to the view with a crop
// frame over it. The frame starts as the largest frame of the crop mode's aspect ratio centred on the image; it is
// moved by dragging inside it and resized by dragging a corner (keeping the ratio, no smaller than the minimum
// frame size). getActualCropRect gives the frame in bitmap pixels and getCroppedBitmap cuts it out.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted and centred in the view, with the crop frame kept in bitmap pixels and
 * mapped through the image matrix on each draw and touch. Unlike SimpleCropView, it loads nothing
 * from a Uri and has no background crop, animation or guide lines: callers pass a bitmap and cut
 * it synchronously.
 */
public class CropImageView extends ImageView {

    public enum CropMode {
        FIT_IMAGE, RATIO_4_3, RATIO_3_4, SQUARE, RATIO_16_9, RATIO_9_16, FREE, CUSTOM, CIRCLE, CIRCLE_SQUARE
    }

    private static final int NONE = 0, MOVE = 1, LEFT_TOP = 2, RIGHT_TOP = 3, LEFT_BOTTOM = 4, RIGHT_BOTTOM = 5;

    private Bitmap bitmap;
    private CropMode cropMode = CropMode.SQUARE;
    private boolean cropEnabled = true;
    private float minFrameSizePx;
    /** The crop frame in bitmap pixels. */
    private final RectF frame = new RectF();
    private final Matrix imageMatrix = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int touchArea = NONE;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        minFrameSizePx = 50 * density;
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
        initFrame();
    }

    public void setCropMode(CropMode mode) {
        if (mode == null) return;
        cropMode = mode;
        initFrame();
    }

    public void setMinFrameSizeInPx(int minPx) {
        minFrameSizePx = minPx;
    }

    public void setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
        invalidate();
    }

    /** The crop frame in the bitmap's pixels. */
    public RectF getActualCropRect() {
        if (bitmap == null) return null;
        return new RectF(Math.max(0, frame.left), Math.max(0, frame.top),
                Math.min(bitmap.getWidth(), frame.right), Math.min(bitmap.getHeight(), frame.bottom));
    }

    public Bitmap getCroppedBitmap() {
        if (bitmap == null) return null;
        RectF rect = getActualCropRect();
        int left = Math.round(rect.left);
        int top = Math.round(rect.top);
        int width = Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(rect.width())));
        int height = Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(rect.height())));
        // In CIRCLE mode this still returns the plain rectangle, whereas SimpleCropView's
        // getCroppedBitmap masks the result to a circle in that mode.
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    /** Width / height the frame keeps, or 0 when it is free. */
    private float ratio() {
        switch (cropMode) {
            // CUSTOM falls to the default ratio of 1 here, because this stub has no setCustomRatio
            // as SimpleCropView does.
            case FIT_IMAGE: return bitmap == null ? 1f : (float) bitmap.getWidth() / bitmap.getHeight();
            case RATIO_4_3: return 4f / 3f;
            case RATIO_3_4: return 3f / 4f;
            case RATIO_16_9: return 16f / 9f;
            case RATIO_9_16: return 9f / 16f;
            case FREE: return 0f;
            default: return 1f;
        }
    }

    private void initFrame() {
        if (bitmap == null) return;
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float ratio = ratio();
        float fw = w, fh = h;
        if (ratio > 0) {
            if (w / h > ratio) {
                fw = h * ratio;
            } else {
                fh = w / ratio;
            }
        }
        frame.set((w - fw) / 2f, (h - fh) / 2f, (w + fw) / 2f, (h + fh) / 2f);
        invalidate();
    }

    /** Bitmap pixels to view pixels: the bitmap fitted into the view and centred. */
    private float updateImageMatrix() {
        imageMatrix.reset();
        float scale = 1f;
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            float vw = getWidth() - getPaddingLeft() - getPaddingRight();
            float vh = getHeight() - getPaddingTop() - getPaddingBottom();
            scale = Math.min(vw / bitmap.getWidth(), vh / bitmap.getHeight());
            imageMatrix.postScale(scale, scale);
            imageMatrix.postTranslate(getPaddingLeft() + (vw - bitmap.getWidth() * scale) / 2f,
                    getPaddingTop() + (vh - bitmap.getHeight() * scale) / 2f);
        }
        setImageMatrix(imageMatrix);
        return scale;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateImageMatrix();
        super.onDraw(canvas);
        if (bitmap == null || !cropEnabled) return;
        RectF shown = new RectF();
        imageMatrix.mapRect(shown, frame);
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.mapRect(image);
        // dim what lies outside the frame
        Path overlay = new Path();
        overlay.setFillType(Path.FillType.EVEN_ODD);
        overlay.addRect(image, Path.Direction.CW);
        // Only CIRCLE is dimmed around an oval here; CIRCLE_SQUARE gets a rectangle, while
        // SimpleCropView shows a circle guide for it and crops a square.
        if (cropMode == CropMode.CIRCLE) {
            overlay.addOval(shown, Path.Direction.CCW);
        } else {
            overlay.addRect(shown, Path.Direction.CCW);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xBB000000);
        canvas.drawPath(overlay, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        canvas.drawRect(shown, paint);
        paint.setStyle(Paint.Style.FILL);
        float handle = 7 * getResources().getDisplayMetrics().density;
        canvas.drawCircle(shown.left, shown.top, handle, paint);
        canvas.drawCircle(shown.right, shown.top, handle, paint);
        canvas.drawCircle(shown.left, shown.bottom, handle, paint);
        canvas.drawCircle(shown.right, shown.bottom, handle, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!cropEnabled || bitmap == null || !isEnabled()) return false;
        float scale = updateImageMatrix();
        Matrix inverse = new Matrix();
        imageMatrix.invert(inverse);
        float[] p = {event.getX(), event.getY()};
        inverse.mapPoints(p);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchArea = hitArea(p[0], p[1], 14 * getResources().getDisplayMetrics().density / scale);
                lastX = p[0];
                lastY = p[1];
                return touchArea != NONE;
            case MotionEvent.ACTION_MOVE:
                if (touchArea == MOVE) {
                    moveFrame(p[0] - lastX, p[1] - lastY);
                } else if (touchArea != NONE) {
                    resizeFrame(p[0], p[1], minFrameSizePx / scale);
                }
                lastX = p[0];
                lastY = p[1];
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchArea = NONE;
                invalidate();
                return true;
            default:
                return false;
        }
    }

    private int hitArea(float x, float y, float radius) {
        if (near(x, y, frame.left, frame.top, radius)) return LEFT_TOP;
        if (near(x, y, frame.right, frame.top, radius)) return RIGHT_TOP;
        if (near(x, y, frame.left, frame.bottom, radius)) return LEFT_BOTTOM;
        if (near(x, y, frame.right, frame.bottom, radius)) return RIGHT_BOTTOM;
        return frame.contains(x, y) ? MOVE : NONE;
    }

    private static boolean near(float x, float y, float cx, float cy, float radius) {
        return (x - cx) * (x - cx) + (y - cy) * (y - cy) <= radius * radius;
    }

    private void moveFrame(float dx, float dy) {
        dx = Math.max(-frame.left, Math.min(bitmap.getWidth() - frame.right, dx));
        dy = Math.max(-frame.top, Math.min(bitmap.getHeight() - frame.bottom, dy));
        frame.offset(dx, dy);
    }

    /** Moves the touched corner to x,y; the opposite corner stays. */
    private void resizeFrame(float x, float y, float minSize) {
        boolean left = touchArea == LEFT_TOP || touchArea == LEFT_BOTTOM;
        boolean top = touchArea == LEFT_TOP || touchArea == RIGHT_TOP;
        float anchorX = left ? frame.right : frame.left;
        float anchorY = top ? frame.bottom : frame.top;
        float maxW = left ? anchorX : bitmap.getWidth() - anchorX;
        float maxH = top ? anchorY : bitmap.getHeight() - anchorY;
        float min = Math.min(minSize, Math.min(maxW, maxH));
        float w = Math.max(min, Math.min(maxW, Math.abs(x - anchorX)));
        float h = Math.max(min, Math.min(maxH, Math.abs(y - anchorY)));
        float ratio = ratio();
        if (ratio > 0) {
            // follow the larger change, then fit the ratio inside the room there is
            if (w / h > ratio) h = w / ratio; else w = h * ratio;
            if (w > maxW) { w = maxW; h = w / ratio; }
            if (h > maxH) { h = maxH; w = h * ratio; }
        }
        frame.set(left ? anchorX - w : anchorX, top ? anchorY - h : anchorY,
                left ? anchorX : anchorX + w, top ? anchorY : anchorY + h);
    }
}
