package com.wellelor;

import android.content.Context;

import com.google.android.gms.vision.barcode.Barcode;

import o8.b_2;
import o8.e_2;

/**
 * Shows one BarcodeGraphic on the overlay while a barcode is tracked, and passes new items to the
 * hosting context.
 */
class BarcodeTracker extends e_2<Barcode> {

    private BarcodeGraphicOverlay<BarcodeGraphic> graphicOverlay;
    private BarcodeGraphic barcodeGraphic;
    private BarcodeUpdateListener listener;

    BarcodeTracker(BarcodeGraphicOverlay<BarcodeGraphic> graphicOverlay, BarcodeGraphic barcodeGraphic, Context context) {
        this.graphicOverlay = graphicOverlay;
        this.barcodeGraphic = barcodeGraphic;

        // The context must implement BarcodeUpdateListener. Otherwise construction throws, so
        // listener is never null afterwards.
        if (context instanceof BarcodeUpdateListener)
        {
            this.listener = (BarcodeUpdateListener) context;
        }
        else
        {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    @Override
    public void a()
    {
        graphicOverlay.remove(barcodeGraphic);
    }

    @Override
    public void b(b_2.a_2<Barcode> detectionResults)
    {
        // Removes the same single graphic as a(); the detection results are not read.
        graphicOverlay.remove(barcodeGraphic);
    }

    @Override
    public void c(int id, Barcode item)
    {
        // The track id is set before the listener runs, so the graphic already carries it when
        // onBarcodeDetected fires.
        barcodeGraphic.setTrackId(id);

        listener.onBarcodeDetected(item);
    }

    @Override
    public void d(b_2.a_2<Barcode> detectionResults, Barcode item)
    {
        // Added first and then given the latest barcode on every call.
        graphicOverlay.add(barcodeGraphic);
        barcodeGraphic.setBarcode(item);
    }


    public interface BarcodeUpdateListener {

        void onBarcodeDetected(Barcode barcode);

    }
}
