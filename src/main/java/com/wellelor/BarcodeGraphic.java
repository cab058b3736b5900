package com.wellelor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Holds the most recently detected barcode for drawing on the {@code BarcodeGraphicOverlay}.
 */
class BarcodeGraphic extends BarcodeGraphicOverlay.Graphic {

    /**
     * Packed color ints, indexed through the static colorIndex that all instances share.
     */
    private static final int[] COLORS = {Color.BLUE, Color.CYAN, Color.GREEN};

    private static int colorIndex = 0;

    private int trackId;
    private final Paint rectPaint;

    /**
     * volatile so a barcode written by one thread is seen by the thread reading it to draw.
     */
    private volatile Barcode barcode;

    BarcodeGraphic(BarcodeGraphicOverlay<BarcodeGraphic> overlay) {
        super(overlay);
        // Each new graphic takes the next colour, so neighbouring barcodes are told apart.
        colorIndex = (colorIndex + 1) % COLORS.length;
        rectPaint = new Paint();
        rectPaint.setColor(COLORS[colorIndex]);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(4.0f);
    }

    public Barcode getBarcode() {
        return barcode;
    }

    public void setTrackId(int id) {
        trackId = id;
    }

    /**
     * Updates the barcode instance from the detection of the most recent frame and triggers a
     * redraw of the overlay.
     */
    void setBarcode(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    /**
     * Draws the barcode's bounding box, mapped from preview to view coordinates.
     */
    @Override
    public void draw(Canvas canvas) {
        Barcode current = barcode;
        if (current == null) {
            return;
        }
        RectF rect = new RectF(current.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, rectPaint);
    }
}
