/*
 * Follows one barcode through the Mobile Vision tracker lifecycle and mirrors it on an overlay
 * graphic. onNewItem stamps the track id on the graphic and reports the barcode to the listener
 * taken from the context. onUpdate adds the graphic to the overlay and hands it the latest
 * barcode. onMissing and onDone take the graphic off the overlay again.
 */
package com.wellelor;

import android.content.Context;

import com.google.android.gms.vision.barcode.Barcode;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;

class BarcodeTracker extends Tracker<Barcode> {

    private BarcodeGraphicOverlay<BarcodeGraphic> graphicOverlay;
    private BarcodeGraphic barcodeGraphic;
    private BarcodeUpdateListener listener;

    BarcodeTracker(BarcodeGraphicOverlay<BarcodeGraphic> graphicOverlay, BarcodeGraphic barcodeGraphic, Context context) {
        this.graphicOverlay = graphicOverlay;
        this.barcodeGraphic = barcodeGraphic;

        // The listener is cast here, so a host that does not implement BarcodeUpdateListener fails
        // when the tracker is built, not at first detection.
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
    public void onDone()
    {
        graphicOverlay.remove(barcodeGraphic);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults)
    {
        // Removes the same single graphic as onDone(); the detection results are not read.
        graphicOverlay.remove(barcodeGraphic);
    }

    @Override
    public void onNewItem(int id, Barcode item)
    {
        barcodeGraphic.setTrackId(id);

        listener.onBarcodeDetected(item);
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item)
    {
        // The graphic is added on every update, not just the first, so one removed by onMissing is
        // added back at the next update.
        graphicOverlay.add(barcodeGraphic);
        barcodeGraphic.setBarcode(item);
    }


    public interface BarcodeUpdateListener {

        void onBarcodeDetected(Barcode barcode);

    }
}
