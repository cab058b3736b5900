// Stand-in for the Mobile Vision CameraSource. There is no camera here, so no frame ever reaches the detector:
// start/stop/release only track the state, and the preview size is the requested one.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

public class CameraSource {

    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private final Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    private boolean autoFocus;
    private Size previewSize;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            if (context == null) throw new IllegalArgumentException("No context supplied.");
            if (detector == null) throw new IllegalArgumentException("No detector supplied.");
            source = new CameraSource(detector);
        }

        public Builder setFacing(int facing) {
            if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT) {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0 || width > 1000000 || height > 1000000) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            if (fps <= 0) throw new IllegalArgumentException("Invalid fps: " + fps);
            source.requestedFps = fps;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            source.autoFocus = autoFocusEnabled;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (previewSize == null) {
            previewSize = new Size(requestedWidth, requestedHeight);
        }
        return this;
    }

    public synchronized void stop() {
        previewSize = null;
    }

    public void release() {
        stop();
        detector.release();
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }
}
