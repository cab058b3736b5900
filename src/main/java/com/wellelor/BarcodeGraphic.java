package com.wellelor;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Holds the most recently detected barcode for drawing on the {@code BarcodeGraphicOverlay}.
 */
class BarcodeGraphic extends BarcodeGraphicOverlay.Graphic {

    /**
     * Packed color ints, indexed through the static colorIndex that all instances share.
     */
    private static final int[] COLORS = {-16776961, -16711681, -16711936};

    private static int colorIndex = 0;

    private int trackId;

    /**
     * volatile so a barcode written by one thread is seen by the thread reading it to draw.
     */
    private volatile Barcode barcode;

    BarcodeGraphic(BarcodeGraphicOverlay<BarcodeGraphic> overlay) {
        super(overlay);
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
}
