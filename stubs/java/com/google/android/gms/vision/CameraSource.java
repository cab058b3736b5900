// Stand-in for the Mobile Vision CameraSource: start opens the device camera of the requested facing
// (android.hardware.Camera) at the requested preview size, shows its preview on the surface and hands every preview
// frame (NV21) to the detector; stop closes the camera, release also releases the detector.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CameraSource {

    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private final Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    /**
     * The fps and autofocus values are only stored here; the library applies them to the camera.
     */
    private float requestedFps = 30.0f;
    private boolean autoFocus;
    private Size previewSize;
    private Camera camera;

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
        if (camera != null) {
            return this;
        }
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == (facing == CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT
                    : Camera.CameraInfo.CAMERA_FACING_BACK)) id = i;
        }
        if (id < 0) throw new IOException("Could not find requested camera.");
        Camera opened = Camera.open(id);
        Camera.Parameters parameters = opened.getParameters();
        // The size is set as requested; the library picks the nearest supported preview size
        // instead, so here an unsupported size can make setParameters throw.
        parameters.setPreviewSize(requestedWidth, requestedHeight);
        parameters.setPreviewFormat(ImageFormat.NV21);
        opened.setParameters(parameters);
        Camera.Size size = opened.getParameters().getPreviewSize();
        previewSize = new Size(size.width, size.height);
        final int width = size.width;
        final int height = size.height;
        // Detection runs on the preview callback's thread for every frame; the library processes
        // frames on its own thread and drops those that arrive while it is busy.
        opened.setPreviewCallback((data, c) -> detector.receiveFrame(new Frame.Builder()
                .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21).build()));
        opened.setPreviewDisplay(surfaceHolder);
        opened.startPreview();
        camera = opened;
        return this;
    }

    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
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
