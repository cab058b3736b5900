// Stand-in for the Mobile Vision Detector (play-services-vision): hands what it detects in each frame it receives
// to its processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;
        private final boolean detectorIsOperational;

        public Detections(SparseArray<T> detectedItems, boolean detectorIsOperational) {
            this.detectedItems = detectedItems;
            this.detectorIsOperational = detectorIsOperational;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }

        public boolean detectorIsOperational() {
            return detectorIsOperational;
        }
    }

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public boolean isOperational() {
        return true;
    }

    /** What the detector finds in one frame, by item id. */
    public abstract SparseArray<T> detect(Frame frame);

    /** A frame from the camera: what is found in it goes to the processor. */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        Processor<T> p;
        synchronized (this) {
            p = processor;
        }
        if (p != null) p.receiveDetections(new Detections<>(items, isOperational()));
    }

    public void release() {
        synchronized (this) {
            if (processor != null) {
                processor.release();
                processor = null;
            }
        }
    }
}
