package com.wellelor;

import android.content.Context;

import com.google.android.gms.vision.barcode.Barcode;

import o8.d_2;
import o8.e_2;

class BarcodeTrackerFactory implements d_2.b_2<Barcode> {
    private BarcodeGraphicOverlay<BarcodeGraphic> graphicOverlay;
    private Context context;

    BarcodeTrackerFactory(BarcodeGraphicOverlay<BarcodeGraphic> overlay, Context ctx) {
        graphicOverlay = overlay;
        context = ctx;
    }

    @Override
    public e_2<Barcode> a(Barcode barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(graphicOverlay);
        return new BarcodeTracker(graphicOverlay, graphic, context);
    }
}
