/*
 * Supplies the vision MultiProcessor with one tracker per detected barcode: each create call
 * builds a new BarcodeGraphic on the shared overlay and wraps it, together with the stored
 * context, in a new BarcodeTracker.
 */
package com.wellelor;

import android.content.Context;

import com.google.android.gms.vision.barcode.Barcode;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;

class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private BarcodeGraphicOverlay<BarcodeGraphic> graphicOverlay;
    private Context context;

    BarcodeTrackerFactory(BarcodeGraphicOverlay<BarcodeGraphic> overlay, Context ctx) {
        graphicOverlay = overlay;
        context = ctx;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(graphicOverlay);
        return new BarcodeTracker(graphicOverlay, graphic, context);
    }
}
