/*
 * Shows one image as an Android view that the user can zoom, pan, draw or erase on, mark with
 * circles, and cover with a saved overlay image. Each constructor builds a mutable working bitmap,
 * drawn into through canvas, from a different source: annotation bytes, a page image, a blank
 * surface or an image file. Touches pass first through a double-tap/single-tap detector, then a
 * pinch detector, then down/move/up handling that feeds startStroke, continueStroke and endStroke.
 * The drawingEnabled flag decides whether motion paints into the bitmap or pans, zooms and pages,
 * and onDraw renders the result using the shared zoom, pan and scroll state. release() recycles
 * the bitmaps and nulls most fields, so the view has nothing left to draw after it.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;

import com.drmolescope.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MappingOverlay extends View implements ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnDoubleTapListener {

    /**
     * Minimum movement in pixels, on either axis, before continueStroke extends the path; smaller
     * moves only update lastX/lastY.
     */
    private static final float STROKE_WIDTH = 4f;

    /**
     * Circle radius in bitmap coordinates: set from a dimension when circle mode starts and after
     * each circle, adjusted by pinching in circle mode.
     */
    protected float radius;
    /**
     * Freehand stroke in progress, in bitmap coordinates; onDraw draws it live until endStroke
     * burns it into bitmap and resets it.
     */
    protected Path strokePath;
    /**
     * Holds every committed circle plus the one being dragged; rebuilt by rebuildCirclePath on
     * each change.
     */
    private Path circlePath;
    /**
     * Margins that scrollTo(-offsetX, -offsetY) applies, shifting the content right and down by
     * these amounts.
     */
    protected int offsetX;
    protected int offsetY;
    /**
     * Pivot point for zoom scaling in onDraw while drawing is off.
     */
    protected float panX, panY;
    /**
     * Scale factor applied in onDraw and used to map touch points to bitmap coordinates; pinching
     * keeps it between 1 and 4.
     */
    protected float zoom;

    protected Paint strokePaint, paint;
    /**
     * bitmap is the mutable image that strokes are drawn into; originalBitmap is an unchanged copy
     * used for erasing and resetImage.
     */
    protected Bitmap bitmap, originalBitmap;
    /**
     * Decoded by refreshOverlay from the source's image bytes and scaled to the size of bitmap.
     */
    protected Bitmap overlayBitmap;
    /**
     * Used only when layout shrank a tall image; the overlay is drawn into its clipRect area so it
     * lines up with the centred image.
     */
    private Bitmap clipBitmap;
    protected Activity activity;
    /**
     * Wraps bitmap, so anything drawn on it changes the pixels that onDraw shows.
     */
    protected Canvas canvas;
    private Canvas clipCanvas;
    /**
     * True: touches draw strokes or circles. False: touches pan, pinch-zoom or page.
     */
    protected boolean drawingEnabled;
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat gestureHelper;
    /**
     * scaling is true while a second finger is down or a pinch is accepted, and it blocks move
     * handling.
     */
    private boolean scaling, singleTapAllowed;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Circle placed by the last confirmed single tap; getAnnotationBitmap reads it.
     */
    private FloatTriple lastCircle;
    private boolean overlayVisible;
    /**
     * Set only at the end of the SnapItem constructor; updateScaleLabel does nothing until then.
     */
    boolean ready = false;
    TextView scaleLabel;
    protected Answer source;
    /**
     * Committed circles in circle mode, each stored as x, y and radius; setCircle creates the list
     * together with circlePath.
     */
    private List<FloatTriple> circles;
    private OnLesionSelectedListener lesionListener;
    /**
     * Region of the resized bitmap that holds the scaled image; set only when layout finds the
     * image taller than the view.
     */
    protected Rect clipRect;

    /**
     * One of modeNone, modeEraser or modeCircle. In modeEraser, strokes restore the original pixels
     * instead of painting.
     */
    protected int mode;
    protected int modeNone = 0;
    protected int modeEraser = 1;
    protected int modeCircle = 2;

    /**
     * Set only by the page constructor; with pageCount above one, vertical swipes at zoom 1 change
     * the page.
     */
    private int pageCount, pageIndex;

    /**
     * Decodes the annotation bytes, sets up the image right away, and waits for the first layout
     * to shrink images taller than the view.
     */
    public MappingOverlay(final Activity activity, SnapItem source) {
        super(activity);
        this.activity = activity;
        forceGc();
        try {
            bitmap = BitmapFactory.decodeByteArray(source.getAnnotationData(), 0, source.getAnnotationData()
                           .length);
            // Images wider than tall, or square, start below the header offset; portrait images
            // start at the top.
            offsetY = (bitmap.getHeight() <= bitmap.getWidth())
                    ? (int) activity.getResources()
                              .getDimension(R.dimen.header_offset)
                    : 0;
        } catch (OutOfMemoryError e) {
            // On out-of-memory the view is left without detectors, paint or canvas and ready stays
            // false; the activity is told to finish.
            AppLogger.logError(activity, e, this.getClass(),
                    "caught OutOfMemoryError. Error is: " + e.getLocalizedMessage(), -1, "",
                    AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, "", "", "failure",
                    AppLogger.Severity.warning);
            activity.runOnUiThread(() -> showStorageError(activity));
            System.gc();
            return;
        }

        // need to resize based on vertical dimension
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the resize happens only once, even though layout passes repeat.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The decode gave no bitmap, so there is nothing to show and the host activity is
                // closed.
                if (bitmap == null) {
                    activity.finish();
                    return;
                }
                // Only a bitmap taller than the measured view is resized; a zero height skips the
                // step.
                if (bitmap.getHeight() > getHeight() && bitmap.getHeight() > 0 && getHeight() > 0) {

                    // The new bitmap keeps the old width but takes the view height, and the image
                    // is scaled into a centred rectangle. Example: 1000x2000 image, view height
                    // 1000: newWidth = 1000/2000*1000 = 500, left = 250, clipRect = (250, 0, 750,
                    // 1000).
                    final int newHeight = getHeight();
                    final Bitmap newBitmap =
                            Bitmap.createBitmap(bitmap.getWidth(), newHeight, Bitmap.Config.ARGB_8888);
                    Canvas scalingCanvas = new Canvas(newBitmap);

                    int newWidth = (int) ((float) newHeight / bitmap.getHeight() * bitmap.getWidth());
                    final float left = (bitmap.getWidth() - newWidth) / 2;
                    clipRect = new Rect((int) left, 0, (int) left + newWidth, newHeight);
                    scalingCanvas.drawBitmap(bitmap, null, clipRect, null);
                    bitmap = newBitmap;
                    // Re-runs setupImage so originalBitmap and canvas match the resized bitmap;
                    // this also resets zoom and scroll.
                    setupImage();
                    if (clipRect != null) {
                        // Clipping the canvas keeps later strokes inside the image area rather
                        // than the empty side bands.
                        canvas.clipRect(clipRect);
                        // Width is clipRect.width() + 2*left, which is the full bitmap width for a
                        // centred rectangle: 500 + 2*250 = 1000 in the example above.
                        clipBitmap =
                                Bitmap.createBitmap(clipRect.width() + 2 * clipRect.left, clipRect.height(),
                                        Bitmap.Config.ARGB_8888);
                        clipCanvas = new Canvas(clipBitmap);
                    }
                }
            }
        });
        // Runs with the decoded bitmap before layout; the listener above may replace the result
        // once the view height is known.
        setupImage();
        initPaint();
        // Kept only when the item is an Answer, because refreshOverlay looks up its overlay image
        // through it.
        if (source instanceof Answer) {
            this.source = (Answer) source;
        }
        ready = true;
    }

    /**
     * Creates a view for a page image; a page count above one enables vertical swipe paging.
     */
    public MappingOverlay(final Activity activity, Bitmap bitmap, int pageCount, int pageIndex) {
        super(activity);
        this.activity = activity;
        this.bitmap = bitmap;
        setupImage();
        // Replaces the margin that setupImage set, and scrollTo(0, 0) undoes its scroll, so pages
        // start flush at the top-left.
        offsetX = 0;
        scrollTo(0, 0);
        this.pageCount = pageCount;
        this.pageIndex = pageIndex;
    }

    /**
     * Copies a size-by-size square from originalBitmap back into bitmap, with its top-left corner
     * at (x, y). A point whose square would cross any edge is skipped whole, not clipped. Both
     * bitmaps must share one size.
     */
    private void restorePixels(int x, int y) {
        if (x < 0 || y < 0) {
            return;
        }
        int size = (int) getResources().getDimension(R.dimen.annotation_eraser);
        if (x + size > bitmap.getWidth() || y + size > bitmap.getHeight()) {
            return;
        }
        int[] pixels = new int[size * size];
        originalBitmap.getPixels(pixels, 0, size, x, y, size, size);
        bitmap.setPixels(pixels, 0, size, x, y, size, size);
    }

    private static void showStorageError(Activity activity) {
        Toast.makeText(activity, activity.getString(R.string.error_storage), Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    /**
     * Scales the image to the screen width and centres it vertically. Example: screen 1080, bitmap
     * 2160x2160 gives zoom 0.5; scaled height 1080 minus view height 1800 gives -720, so offsetY =
     * -360 and the content shifts down by 360.
     */
    private void fitToWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int viewWidth = metrics.widthPixels;
        zoom = (float) viewWidth / bitmap.getWidth();
        int scrollAmount = (int) (canvas.getHeight() * zoom) - getHeight();
        offsetY = scrollAmount / 2;
        scrollBy(0, offsetY);
    }

    /**
     * Builds fresh gesture detectors, resets zoom to 1 and scroll to the margins, and turns
     * drawing off. It then makes the two bitmap copies: originalBitmap (immutable), the source for
     * erase and reset, and bitmap (mutable), the target of canvas.
     */
    private void setupImage() {
        scaleDetector = new ScaleGestureDetector(activity, this);
        gestureHelper = new GestureDetectorCompat(activity, new GestureDetector.SimpleOnGestureListener());
        gestureHelper.setOnDoubleTapListener(this);
        zoom = 1f;
        offsetX = (int) activity.getResources().getDimension(R.dimen.activity_horizontal_margin);
        scrollTo(-offsetX, -offsetY);

        drawingEnabled = false;

        paint = new Paint(Paint.DITHER_FLAG);

        try {
            originalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            canvas = new Canvas(bitmap);
            canvas.drawBitmap(bitmap, 0, 0, paint);
        } catch (OutOfMemoryError e) {
            AppLogger.logError(activity, e, this.getClass(),
                    "caught OutOfMemoryError at setupImageView while drawing the image on canvas. Error is: " +
                    e.getLocalizedMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, "",
                    "", "failure", AppLogger.Severity.warning);
            // After a failed copy, canvas has no backing bitmap, so later drawing through it
            // changes nothing on screen.
            canvas = new Canvas();
            canvas.drawColor(Color.WHITE);
        }
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Shows a percentage label only above 100%, and removes it at or below. Example: zoom 1.5
     * shows " 150% ".
     */
    private void updateScaleLabel() {
        if (!ready) {
            return;
        }
        // The int cast truncates, so zoom 1.009 gives 100 and hides the label.
        int scale = (int) (zoom * 100);
        if (scaleLabel != null && scale <= 100) {
            ((ViewGroup) getParent()).removeView(scaleLabel);
            scaleLabel = null;
            return;
        } else if (scale <= 100) {
            return;
        }
        if (scaleLabel == null) {
            scaleLabel = new TextView(activity);
            scaleLabel.setId(R.id.text_view_scale);
            scaleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.size_text));
            scaleLabel.setBackgroundColor(getResources().getColor(R.color.whiteTransparent));
            ViewGroup parent = (ViewGroup) getParent();
            if (parent instanceof RelativeLayout) {
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                int offset = activity.getResources()
                                     .getDimensionPixelOffset(R.dimen.activity_horizontal_margin);

                // Default top margin in pixels; in QuickSnapActivity the label is pushed below the
                // toolbar instead.
                int topOffset = 20;
                if (activity instanceof QuickSnapActivity) {
                    topOffset = activity.findViewById(R.id.toolbar)
                                        .getHeight();
                }

                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                params.setMargins(offset, topOffset, offset, offset);
                scaleLabel.setLayoutParams(params);
            }
            // Added even when the parent is not a RelativeLayout, in which case it gets no
            // placement rules.
            parent.addView(scaleLabel);
        }
        if (scaleLabel == null) {
            return;
        }
        scaleLabel.setText(String.format(Locale.US, " %d%% ", scale));
    }

    /**
     * In drawing mode it extends the stroke or moves the circle. When zoomed it pans. At zoom 1
     * with several pages it turns the page.
     */
    private void continueStroke(float x, float y) {
        float dx = lastX - x, dy = lastY - y;
        if (drawingEnabled) {
            if (Math.abs(dx) >= STROKE_WIDTH || Math.abs(dy) >= STROKE_WIDTH) {
                if (mode == modeNone) {
                    // A quadratic curve with the previous point as control point and the midpoint
                    // as end point smooths the line between touch samples.
                    strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                } else {
                    if (mode == modeEraser) {
                        strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                        // erase along the path by restoring the original pixels

                        PathMeasure measure = new PathMeasure(strokePath, false);
                        float[] points = new float[2];
                        for (int i = 0; i < measure.getLength(); i++) {
                            measure.getPosTan(i, points, null);
                            restorePixels((int) (points[0]), (int) (points[1]));
                        }
                    } else {
                        if (mode == modeCircle) {
                            // Redraws the committed circles, then adds the one following the
                            // finger at the current point.
                            rebuildCirclePath();
                            circlePath.addCircle(x, y, radius, Path.Direction.CW);
                        }
                    }
                }
            }
        } else if (zoom != 1f) {
            // dx is the previous point minus the current one, so the pan moves against the finger.
            // Example: zoom 2, finger moves 10 px left: dx = 10, panX += 1.5/2*10 = 7.5.
            float dragRate = (zoom > 1.5f) ? 1.5f : 4f;

            // keep the pan offset between zero and the screen height
            if (panX + (dragRate / zoom) * dx < getResources().getDisplayMetrics().heightPixels) {
                if ((panX + (dragRate / zoom) * dx) > 0) {
                    panX += (dragRate / zoom) * dx;
                }
            }
            if (panY + (dragRate / zoom) * dy < getResources().getDisplayMetrics().heightPixels) {
                if ((panY + (dragRate / zoom) * dy) > 0) {
                    panY += (dragRate / zoom) * dy;
                }
            }
        } else {
            // A move of more than 30 px between two move events pages: upward (lastY > y) shows
            // the next page, downward the previous one.
            if (pageCount > 1 && Math.abs(lastY - y) > 30) {
                if (lastY > y) {
                    ConsentFormDownloader.showPdfPage(activity, pageIndex + 1);
                } else {
                    ConsentFormDownloader.showPdfPage(activity, pageIndex - 1);
                }
            }
        }
        // Updated even when a move was below the threshold, so the next segment starts from the
        // latest point.
        lastX = x;
        lastY = y;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        /* ignore */
    }

    /**
     * On start, save some drawing parameters and create a new stroke.
     */
    private void startStroke(float x, float y) {
        if (drawingEnabled) {
            strokePath.reset();

            strokePath.moveTo(x, y);
            // Zero width and fully transparent colour make endStroke's drawPath leave no mark;
            // continueStroke does the actual erasing.
            if (mode == modeEraser) {
                strokePaint.setStrokeWidth(0);
                strokePaint.setColor(0);
            } else {
                // Picks up the oldest committed circle, keeps its radius and redraws it at the
                // touch point; endStroke adds it back wherever the finger lifts. With no circles
                // the current radius is used.
                if (mode == modeCircle && circles.size() > 0) {
                    FloatTriple first = circles.get(0);
                    radius = first.getThird();
                    circles.remove(first);
                    rebuildCirclePath();
                    circlePath.addCircle(x, y, radius, Path.Direction.CW);
                }
            }
        }
        lastX = x;
        lastY = y;
    }

    private void endStroke() {
        if (drawingEnabled) {
            if (mode == modeCircle) {
                // The circle is kept only if its centre lies within one radius of the bitmap
                // bounds. Example: width 1000, radius 50 accepts x from -50 up to just under 1050.
                if (lastX >= -radius && lastY >= -radius && lastX < bitmap.getWidth() + radius &&
                    lastY < bitmap.getHeight() + radius) {
                    circles.add(new FloatTriple(lastX, lastY, radius));
                }
                rebuildCirclePath();
                // Each new circle starts again from the default radius dimension.
                radius = activity.getResources()
                                 .getDimension(R.dimen.annotation_circle_radius);
            } else {
                // Ends the path at the final point and burns it into bitmap; resetting the path
                // stops onDraw from drawing it a second time.
                strokePath.lineTo(lastX, lastY);
                if (canvas != null) {
                    canvas.drawPath(strokePath, strokePaint);
                }
                strokePath.reset();
            }
        }
    }

    /**
     * Leaves circle mode, hides the overlay, and paints originalBitmap over the working bitmap,
     * which removes all strokes and circles. It does nothing if there is no canvas.
     */
    public void resetImage() {
        if (canvas == null) {
            return;
        }
        if (mode == modeCircle) {
            if (circles != null && circlePath != null) {
                // Ends circle mode and restores the button state through setCircle; the circles it
                // burns in are then covered by the original image below.
                setCircle(true);
            }
        }
        mode = modeNone;
        refreshOverlay(false);

        if (originalBitmap != null) {
            canvas.drawBitmap(originalBitmap, 0, 0, paint);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        invalidate();
    }

    /**
     * Draws only lastCircle on a transparent canvas-sized bitmap and returns its centred square,
     * whose side is the shorter dimension. Example: 1000x1500 gives a 1000x1000 crop starting at y
     * = 250. lastCircle must already be set by a single tap.
     */
    Bitmap getAnnotationBitmap() {
        Bitmap circleBitmap =
                Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas annotationCanvas = new Canvas(circleBitmap);
        annotationCanvas.drawCircle(lastCircle.getFirst(), lastCircle.getSecond(), lastCircle.getThird(),
                strokePaint);
        int bmWidth = circleBitmap.getWidth();
        int bmHeight = circleBitmap.getHeight();
        int square = Math.min(bmWidth, bmHeight);

        int startWidth = (bmWidth - square) / 2;
        int startHeight = (bmHeight - square) / 2;

        return Bitmap.createBitmap(circleBitmap, startWidth, startHeight, square, square);
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Creates a blank drawing surface of the given size.
     */
    public MappingOverlay(Activity activity, int width, int height) {
        super(activity);
        this.activity = activity;

        initPaint();
        paint = new Paint(Paint.DITHER_FLAG);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStrokeWidth(getResources().getDimension(R.dimen.annotation_circle_stroke));
        setBackgroundColor(Color.WHITE);
        zoom = 1.0f;

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.drawPath(strokePath, strokePaint);

        drawingEnabled = true;
    }

    /**
     * Loads the image file at half resolution and fits it to the screen width.
     */
    public MappingOverlay(Activity activity, String path) {
        super(activity);
        this.activity = activity;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = true;
        options.inTempStorage = new byte[32768];
        options.inMutable = true;
        options.inSampleSize = 2;
        bitmap = BitmapFactory.decodeFile(path, options);
        radius = bitmap.getWidth() * 0.0625f;
        float strokeWidth = bitmap.getWidth() * 0.005f;
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(Color.GREEN);
        drawingEnabled = false;
        paint = new Paint(Paint.DITHER_FLAG);
        // Only the tap detector is set up here, with no scale detector, so this view ignores
        // pinches.
        gestureHelper = new GestureDetectorCompat(activity, new GestureDetector.SimpleOnGestureListener());
        gestureHelper.setOnDoubleTapListener(this);

        try {
            originalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            canvas = new Canvas(bitmap);
            canvas.drawBitmap(bitmap, 0, 0, paint);
        } catch (OutOfMemoryError e) {
            AppLogger.logError(activity, e, this.getClass(),
                    "caught OutOfMemoryError at setupImageView while drawing the image on canvas. Error is: " +
                    e.getLocalizedMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, "",
                    "", "failure", AppLogger.Severity.warning);
            canvas = new Canvas();
            canvas.drawColor(Color.WHITE);
        }
        // Posted so that fitToWidth runs later on the UI thread instead of inside the constructor.
        post(() -> fitToWidth());
    }

    /**
     * Detaches the canvas before recycling its bitmap, then drops references so the bitmaps and
     * the activity can be collected.
     */
    public void release() {
        if (canvas != null) canvas.setBitmap(null);
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        if (originalBitmap != null && !originalBitmap.isRecycled()) originalBitmap.recycle();
        if (overlayBitmap != null && !overlayBitmap.isRecycled()) overlayBitmap.recycle();

        bitmap = originalBitmap = overlayBitmap = null;
        scaleDetector = null;
        gestureHelper = null;
        strokePaint = null;
        strokePath = null;
        paint = null;
        activity = null;
        canvas = null;
        source = null;

        System.gc();
    }

    public void forceGc() {
        System.runFinalization();
        Runtime.getRuntime()
                .gc();
        System.gc();
    }

    /**
     * Also turns drawing off, since zoom 1 and the margin scroll are the state that panning and
     * paging expect.
     */
    public void resetZoom() {
        drawingEnabled = false;
        zoom = 1f;
        scrollTo(-offsetX, -offsetY);
        invalidate();
        if (scaleLabel != null) {
            ((ViewGroup) getParent()).removeView(scaleLabel);
            scaleLabel = null;
        }
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Callers add the circle being dragged after this; does nothing until setCircle has created
     * circlePath.
     */
    protected void rebuildCirclePath() {
        if (circlePath != null) {
            circlePath.reset();
            for (FloatTriple circle : circles) {
                circlePath.addCircle(circle.getFirst(), circle.getSecond(), circle.getThird(),
                        Path.Direction.CW);
            }
        }
    }

    /**
     * Renders the view through its drawing cache, rotates it -90 degrees, and writes it as a PNG
     * to a new signature image file. It returns the path, or null if the file cannot be created or
     * written.
     */
    public String saveAnnotatedImage() {
        buildDrawingCache(false);
        Bitmap overlay = getDrawingCache();

        Matrix m = new Matrix();
        m.postRotate(-90);
        // The crop starts at the view's top-left corner and is capped at the smaller of the view
        // and bitmap sizes, so it captures what the view shows.
        Bitmap buffer = Bitmap.createBitmap(overlay, 0, 0, Math.min(overlay.getWidth(), bitmap.getWidth()),
                Math.min(overlay.getHeight(), bitmap.getHeight()), m, true);
        setDrawingCacheEnabled(false);

        File annFile = CameraActivity.createImageFile(activity, SnapItem.ImageType.SIGNATURE.ordinal(), false);
        if (annFile == null) {
            return null;
        }
        try {
            String fileAbsolutePath = annFile.getAbsolutePath();
            FileOutputStream out = new FileOutputStream(fileAbsolutePath);

            try {
                // PNG is lossless, so the quality value 100 has no effect.
                buffer.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            return fileAbsolutePath;
        } catch (IOException e) {
            AppLogger.logWarning(activity, e, this.getClass(),
                    "Error while saving profile in annotation view: " + e.getMessage(), -1, "",
                    AppLogger.ActionType.create, SyncedRecord.EntityType.OTHER);
        }
        return null;
    }

    /**
     * Toggles between zoom 1 and 1.5, but not while drawing or in CameraXActivity. The 1.1
     * threshold lets the zoom set by setScrollOffset count as unzoomed.
     */
    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        if (drawingEnabled || activity instanceof CameraXActivity) {
            return false;
        }
        if (zoom <= 1.1f) {
            zoom = 1.5f;
        } else {
            zoom = 1f;
        }
        panX = 0;
        panY = 0;
        // The margins are scaled with the zoom. Example: offsetX 16 and offsetY 100 at zoom 1.5
        // give scrollTo(-24, -150).
        scrollTo((int) (-zoom * offsetX), (int) (-zoom * offsetY));
        if (activity instanceof ImageViewActivity) {
            ((ImageViewActivity) activity).animateThumbnails(zoom == 1.0f);
        }
        updateScaleLabel();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!drawingEnabled) {
            // While drawing, scaling is from the origin so that (touch + scroll) / zoom in
            // onTouchEvent maps to the same bitmap point.
            canvas.scale(zoom, zoom, panX, panY);
        } else {
            canvas.scale(zoom, zoom);
        }
        try {
            if (getParent() != null) {
                // Stops parent containers from taking over the touch stream for scrolling.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (bitmap != null) {
                // Drawing order is image, live stroke, circles, then overlay on top.
                canvas.drawBitmap(bitmap, 0, 0, paint);
            }
            if (strokePath != null) {
                canvas.drawPath(strokePath, strokePaint);
            }
            if (circlePath != null) {
                canvas.drawPath(circlePath, strokePaint);
            }
            if (overlayBitmap != null && overlayVisible) {
                if (clipRect != null) {
                    clipCanvas.drawBitmap(overlayBitmap, null, clipRect, null);
                    // getMatrix() is the view's own transform, applied to the overlay bitmap.
                    canvas.drawBitmap(clipBitmap, getMatrix(), paint);
                } else {
                    canvas.drawBitmap(overlayBitmap, getMatrix(), paint);
                }
            }
        } catch (NullPointerException e) { /* ignored */ }
    }

    /**
     * With drawing off it changes the zoom. In circle mode the pinch resizes the circle under the
     * finger instead.
     */
    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        if (!drawingEnabled) {
            zoom *= scaleGestureDetector.getScaleFactor();
            // Example: zoom 3.5 with factor 1.3 gives 4.55, clamped to 4.
            zoom = Math.max(1f, Math.min(zoom, 4f));
            updateScaleLabel();

            // The pinch focus becomes the pivot only when no pivot is set yet (panX is 0), or in
            // DiagnosisActivity at exactly 1.1.
            if (panX == 0 ||
                (activity instanceof DiagnosisActivity && zoom == 1.1f)) {
                panX = scaleGestureDetector.getFocusX();
                panY = scaleGestureDetector.getFocusY();
            }
            // In DiagnosisActivity, pinching back to zoom 1 closes the annotation; elsewhere pan
            // and scroll return to their start.
            if (activity instanceof DiagnosisActivity && zoom == 1.0f) {
                ((DiagnosisActivity) activity).closeAnnotation();
            } else if (zoom == 1.0f) {
                panX = 0;
                panY = 0;
                scrollTo(-offsetX, -offsetY);
            }
            invalidate();

            if (activity instanceof ImageViewActivity) {
                ((ImageViewActivity) activity).animateThumbnails(zoom == 1.0f);
            }
        } else if (mode == modeCircle) {
            rebuildCirclePath();

            // The radius moves halfway toward half the finger span. Example: radius 40, span 200
            // gives (40 + 100) / 2 = 70, and repeated calls approach 100.
            radius = (radius + scaleGestureDetector.getCurrentSpan() / 2) / 2;
            circlePath.addCircle(lastX, lastY, radius, Path.Direction.CW);
        }
        return true;
    }

    /**
     * Sets up the rounded stroke style but leaves colour and width to the caller. It also turns on
     * the drawing cache that saveAnnotatedImage reads.
     */
    protected void initPaint() {
        strokePath = new Path();
        strokePaint = new Paint();
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        setDrawingCacheEnabled(true);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        // Accepts the pinch only for a scale factor above 0.1; the resulting scaling flag blocks
        // move handling.
        scaling = (scaleGestureDetector.getScaleFactor() > 0.1f);
        return scaling;
    }

    /**
     * In CameraXActivity, once allowSingleTap has been called and no pointer is down, a tap clears
     * the image and marks one circle there, then notifies the listener.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        if (activity instanceof QuickSnapActivity) {
            ((QuickSnapActivity) activity).dismissSupportActionMode();
        } else if (activity instanceof CameraXActivity && singleTapAllowed &&
                   activePointerId < 0) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            // Maps the screen point to bitmap coordinates. Example: x 300, scrollX -16, zoom 1
            // gives 284.
            x = (x + getScrollX()) / zoom;
            y = (y + getScrollY()) / zoom;
            resetImage();
            canvas.drawCircle(x, y, radius, strokePaint);

            lastCircle = new FloatTriple(x, y, radius);
            if (lesionListener != null) {
                lesionListener.onLesionSelected();
            }
            invalidate();
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Events the tap detector handles skip everything below; otherwise the scale detector
            // sees the event before the action switch.
            if (gestureHelper == null || !gestureHelper.onTouchEvent(event)) {

                if (scaleDetector != null) {
                    scaleDetector.onTouchEvent(event);
                }
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        // save the current coordinates, may become a stroke
                        final int pointerIndex = MotionEventCompat.getActionIndex(event);
                        float x = MotionEventCompat.getX(event, pointerIndex);
                        float y = MotionEventCompat.getY(event, pointerIndex);

                        // ignore swipe gestures from edge
                        if (x < getResources().getDimension(R.dimen.activity_horizontal_margin)) {
                            // Touches starting inside the left margin go to the activity, so edge
                            // swipes reach it.
                            return activity.onTouchEvent(event);
                        }

                        // Remember where the motion event started, save pointer id
                        activePointerId = MotionEventCompat.getPointerId(event, 0);
                        if (drawingEnabled) {
                            x = (x + getScrollX()) / zoom;
                            y = (y + getScrollY()) / zoom;
                        }
                        startStroke(x, y);

                        if (activity instanceof ImageViewActivity &&
                            activity.getCurrentFocus() != null) {
                            activity.getCurrentFocus()
                                    .clearFocus();
                        }
                    }
                    break;

                    // A second finger marks scaling so its moves neither draw nor pan.
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        scaling = true;
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        if (!scaling) {
                            int pointerIndex;
                            float x, y;
                            if (activePointerId >= 0) {
                                // An invalid pointer index makes MotionEvent throw
                                // IllegalArgumentException; the catch below swallows it, and the
                                // event still counts as handled.
                                pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
                                x = MotionEventCompat.getX(event, pointerIndex);
                                y = MotionEventCompat.getY(event, pointerIndex);
                            } else {
                                x = event.getX();
                                y = event.getY();
                            }
                            if (drawingEnabled) {
                                x = (x + getScrollX()) / zoom;
                                y = (y + getScrollY()) / zoom;
                            }
                            // CameraXActivity only takes taps and pinches here, never strokes or
                            // panning.
                            if (!(activity instanceof CameraXActivity)) {
                                continueStroke(x, y);
                            }
                        }
                        break;
                    }

                    case MotionEvent.ACTION_CANCEL: {
                        activePointerId = MotionEvent.INVALID_POINTER_ID;
                        break;
                    }

                    case MotionEvent.ACTION_POINTER_UP: {
                        final int pointerIndex = MotionEventCompat.getActionIndex(event);
                        final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                        // When the tracked finger lifts, tracking moves to the other one (index 1
                        // if index 0 lifted, else 0), and lastX/lastY are re-anchored so panning
                        // does not jump.
                        if (!drawingEnabled && pointerId == activePointerId) {
                            // This was our active pointer going up.
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            lastX = MotionEventCompat.getX(event, newPointerIndex);
                            lastY = MotionEventCompat.getY(event, newPointerIndex);
                            if (drawingEnabled) {
                                lastX = (lastX + getScrollX()) / zoom;
                                lastY = (lastY + getScrollY()) / zoom;
                            }
                            activePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
                        }
                        scaling = false;
                        break;
                    }

                    // A lift ends the stroke and enables consent in the known host screens, which
                    // treat a drawn stroke as a signature.
                    case MotionEvent.ACTION_UP: {
                        activePointerId = MotionEvent.INVALID_POINTER_ID;
                        endStroke();

                        scaling = false;

                        if (activity instanceof PatientInformationActivity) {
                            ((PatientInformationActivity) activity).questionnaireFormFragment.setConsentEnabled(true);
                        } else if (activity instanceof PushNotificationActivity) {
                            ((PushNotificationActivity) activity).fragment.setConsentEnabled(true);
                        } else if (activity instanceof SubmissionWizardActivity) {
                            ((SubmissionWizardActivity) activity).setConsentEnabled(true);
                        }
                        break;
                    }

                    default:
                        break;
                }
                invalidate();
            }
        } catch (IllegalArgumentException e) {
            // ignored
        }
        // Always claims the event so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Shows or hides the overlay, decoding it from the source's image bytes the first time. With
     * no bytes but a file path, the annotation is opened through AnnotationView and visibility is
     * left unchanged. Patients never get an overlay.
     */
    public void refreshOverlay(boolean visible) {
        if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
            return;
        }

        if (overlayBitmap != null) {
            overlayVisible = visible;
            invalidate();
            return;
        }

        if (source == null) {
            return;
        }
        // Reloads the source from the repository so the overlay comes from its latest stored
        // bytes.
        source = ImageRepository.getInstance(activity)
                                .findExistingImage(source);

        if (source.getImageBytes() != null && source.getImageBytes().length > 0) {
            overlayBitmap = BitmapFactory.decodeByteArray(source.getImageBytes(), 0,
                    source.getImageBytes().length);
            // Scaled to the working bitmap's size so overlay pixels line up with the image.
            overlayBitmap =
                    Bitmap.createScaledBitmap(overlayBitmap, bitmap.getWidth(), bitmap.getHeight(), true);

            overlayVisible = visible;
            invalidate();
        } else if (!StringUtils.isBlank(source.getFilePath())) {
            AnnotationView.openAnnotation(activity, source);
        }
    }

    /**
     * With overwrite, pending circles are burned into the bitmap and cleared, and the circle
     * button and help text are reset; mode is left to the caller. Without overwrite it toggles
     * circle mode: leaving drops uncommitted circles, entering creates a new list and path with
     * the default radius.
     */
    protected void setCircle(boolean overwrite) {
        ImageButton annotateCircle = activity.findViewById(R.id.annotation_circle);
        TextView shapeHelpText = activity.findViewById(R.id.annotation_shape_help);
        if (overwrite) {
            if (canvas != null && circlePath != null && circles != null) {
                canvas.drawPath(circlePath, strokePaint);
                circlePath.reset();
                circles.clear();
            }
            annotateCircle.setImageResource(2131230850);
            shapeHelpText.setVisibility(View.GONE);
        } else {
            if (mode == modeCircle && circles != null && circlePath != null) {
                mode = modeNone;
                circles.clear();
                rebuildCirclePath();
                annotateCircle.setImageResource(2131230850);
                shapeHelpText.setVisibility(View.GONE);
            } else {
                mode = modeCircle;
                circles = new ArrayList<>();
                circlePath = new Path();
                radius = activity.getResources()
                                 .getDimension(R.dimen.annotation_circle_radius);
                annotateCircle.setImageResource(2131230933);
                shapeHelpText.setVisibility(View.VISIBLE);
            }
        }
    }

    void setOnLesionSelectedListener(OnLesionSelectedListener listener) {
        this.lesionListener = listener;
    }

    /**
     * @param scrollOffset The offset between the top of the image and top of the view
     */
    public void setScrollOffset(int scrollOffset) {
        if (bitmap.getHeight() <= bitmap.getWidth()) {
            offsetY = scrollOffset;
            scrollTo(0, -scrollOffset);
            zoom = 1.1f;
        }
    }

    /**
     * Enables the tap-to-circle behaviour in onSingleTapConfirmed for CameraXActivity.
     */
    void allowSingleTap() {
        singleTapAllowed = true;
    }

    public void toggleOverlay() {
        refreshOverlay(!overlayVisible);
    }

    /**
     * Replaces source with the repository's stored copy so a later refreshOverlay works from
     * current data.
     */
    public void refreshSource() {
        if (source != null) {
            source = ImageRepository.getInstance(activity)
                                    .findExistingImage(source);
        }
    }

    /**
     * Called after a single tap places a circle; lastCircle is then set, so getAnnotationBitmap
     * can be used.
     */
    interface OnLesionSelectedListener {
        void onLesionSelected();
    }
}
