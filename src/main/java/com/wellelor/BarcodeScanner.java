/*
 * Scans barcodes with the Play Services vision camera and returns one to the calling activity as a
 * Barcode extra under "Barcode" with RESULT_OK, or RESULT_CANCELED from the cancel button.
 * Starting the preview needs two events in either order: onResume sets startRequested through
 * startCamera, and the surface callback sets surfaceReady; whichever comes second runs
 * startPreviewIfReady. A result is produced either when the tracker listener calls
 * onBarcodeDetected or when a confirmed single tap picks a barcode drawn in the overlay. Without
 * camera permission the source is not built until the permission result arrives, which then
 * recreates the activity.
 */
package com.wellelor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drmolescope.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class BarcodeScanner extends AppCompatActivity implements BarcodeTracker.BarcodeUpdateListener{
    private CameraSource cameraSource;
    private BarcodeGraphicOverlay<BarcodeGraphic> graphicOverlay;
    private GestureDetector gestureDetector;
    private FrameLayout previewLayout;
    private SurfaceView surfaceView;
    /**
     * Set by startCamera and cleared once the preview has started, so a later surface creation
     * does not restart the camera until onResume asks again.
     */
    private boolean startRequested;
    /**
     * Tracks whether the SurfaceView's surface currently exists; the camera can only start on an
     * existing surface.
     */
    private boolean surfaceReady;

    @SuppressLint("InlinedApi")
    private void createCameraSource() {
        Context applicationContext = getApplicationContext();
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(applicationContext).build();
        BarcodeTrackerFactory barcodeTrackerFactory = new BarcodeTrackerFactory(graphicOverlay, this);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeTrackerFactory).build());
        // The source is still built when the detector is not operational, so the preview runs even
        // if detection cannot yet work.
        if (!barcodeDetector.isOperational()) {
            Log.w("Barcode-reader", "Detector dependencies are not yet available.");
            // Queries the sticky low-storage broadcast; the result is not used
            registerReceiver(null, new IntentFilter("android.intent.action.DEVICE_STORAGE_LOW"));
        }
        // Facing 0 is the back camera; the preview size and frame rate are requests, and the
        // camera picks the nearest supported values.
        cameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(0)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0F)
                .setAutoFocusEnabled(true)
                .build();
    }

    private void cancelScan(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Returns true only when a barcode was chosen and the activity is finishing; with no graphics
     * in the overlay it returns false.
     */
    private boolean handleTap(float x, float y) {
        boolean isFound;
        int[] location = new int[2];
        Barcode detectedBarCode = null;
        float bestDistance = Float.MAX_VALUE;
        graphicOverlay.getLocationOnScreen(location);
        // Raw screen coordinates are made overlay-relative and then divided by the scale factors,
        // e.g. raw x 500 with the overlay at x 100 and a width scale of 2 gives 200.
        x = (x - location[0]) / graphicOverlay.getWidthScaleFactor();
        y = (y - location[1]) / graphicOverlay.getHeightScaleFactor();
        // Pick the barcode under the tap, or else the one whose center is nearest
        for (BarcodeGraphic barcodeGraphic : graphicOverlay.getGraphics()) {
            Barcode barcode = barcodeGraphic.getBarcode();
            if (barcode.getBoundingBox().contains((int) x, (int) y)) {
                detectedBarCode = barcode;
                break;
            }
            float dx = x - barcode.getBoundingBox().centerX();
            float dy = y - barcode.getBoundingBox().centerY();
            // Squared distance is enough for finding the minimum, so no square root is taken; any
            // non-empty overlay therefore yields some barcode.
            float distance = (dx * dx) + (dy * dy);
            if (distance < bestDistance) {
                detectedBarCode = barcode;
                bestDistance = distance;
            }
        }
        if (detectedBarCode != null) {
            Intent data = new Intent();
            data.putExtra("Barcode", detectedBarCode);
            setResult(RESULT_OK, data);
            finish();
            isFound = true;
        } else {
            isFound = false;
        }
        return isFound;
    }

    /**
     * The Play Services error dialog is shown but startup still continues. A null cameraSource, as
     * before permission is granted, makes this a no-op.
     */
    private void startCamera() {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001).show();
        }
        if (cameraSource != null) {
            try {
                startRequested = true;
                startPreviewIfReady();
            } catch (IOException e) {
                Log.e("Barcode-reader", "Unable to start camera source.", e);
                // Releasing and nulling the source on failure makes later start, stop and release
                // calls skip it.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    private void startPreviewIfReady() throws IOException {
        if (startRequested && surfaceReady) {
            cameraSource.start(surfaceView.getHolder());
            if (graphicOverlay != null) {
                Size sizePair = cameraSource.getPreviewSize();
                // The overlay is told the smaller and larger preview dimensions whatever the
                // preview's orientation.
                int min = Math.min(sizePair.getHeight(), sizePair.getWidth());
                int max = Math.max(sizePair.getHeight(), sizePair.getWidth());
                graphicOverlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
                graphicOverlay.clear();
                // Fit the preview into the layout while keeping its aspect ratio
                int previewWidth = sizePair.getWidth();
                // min is reused here to hold the preview height. Example: layout 1080x1920 with
                // preview 1600x1200 gives 1080x810; with layout 1080x600, 810 exceeds 600, so the
                // width becomes 600/1200*1600 = 800 and the size is 800x600.
                min = sizePair.getHeight();
                int layoutWidth = previewLayout.getWidth();
                int layoutHeight = previewLayout.getHeight();
                int childWidth = layoutWidth;
                int childHeight = (int) ((((float) layoutWidth) / ((float) previewWidth)) * ((float) min));
                if (childHeight > layoutHeight) {
                    childWidth = (int) ((((float) layoutHeight) / ((float) min)) * ((float) previewWidth));
                    childHeight = layoutHeight;
                }
                // The cast requires the overlay's parent to be a RelativeLayout; otherwise a
                // ClassCastException is thrown.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) graphicOverlay.getLayoutParams();
                layoutParams.height = childHeight;
                layoutParams.width = childWidth;
                graphicOverlay.setLayoutParams(layoutParams);
                // Every child of the preview layout, the SurfaceView included, is laid out
                // directly at the top-left with the fitted size.
                for (int i = 0; i < previewLayout.getChildCount(); i++) {
                    previewLayout.getChildAt(i).layout(0, 0, childWidth, childHeight);
                }
            }
            startRequested = false;
        }
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        Intent data = new Intent();
        data.putExtra("Barcode", barcode);
        setResult(RESULT_OK, data);
        finish();
    }

    public void releaseCameraSource() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }
    /**
     * Stopping keeps the source so onResume can start it again, whereas releaseCameraSource frees
     * it for good.
     */
    public void stopCameraSource() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_barcode_scanner);
        previewLayout = findViewById(R.id.barcodeScannerPreview);
        graphicOverlay = findViewById(R.id.graphicOverlay);
        surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        previewLayout.addView(surfaceView);
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 2);
        } else {
            createCameraSource();
        }
        gestureDetector = new GestureDetector(this, new GestureListener());
        findViewById(R.id.cancel_button).setOnClickListener(view -> cancelScan(view));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (previewLayout != null) {
            releaseCameraSource();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (previewLayout != null) {
            stopCameraSource();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2 matches the request made in onCreate; other codes go to the superclass.
        if (requestCode != 2) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Got unexpected permission result: ");
            stringBuilder.append(requestCode);
            Log.d("Barcode-reader", stringBuilder.toString());
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        } else {
            Log.d("Barcode-reader", "Camera permission granted - initialize the camera source");
            createCameraSource();
            // recreate runs onCreate on a new instance, where the permission check now passes and
            // that instance builds its own camera source.
            recreate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touches go through the gesture detector so only confirmed single taps select a barcode.
        if (gestureDetector.onTouchEvent(e) || super.onTouchEvent(e)) {
            return true;
        }
        return false;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Raw coordinates are passed because handleTap subtracts the overlay's on-screen
            // location itself.
            return handleTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder surface, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Setting the flag before the call lets a start already requested by onResume proceed
            // now that the surface exists.
            surfaceReady = true;
            try {
                startPreviewIfReady();
            } catch (SecurityException se) {
                Log.e("Barcode-reader", "Do not have permission to start the camera", se);
            } catch (IOException e) {
                Log.e("Barcode-reader", "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag is cleared; stopping the camera is left to onPause.
            surfaceReady = false;
        }
    }
}
