/*
 * Runs a CameraX preview with a still-capture use case bound to this fragment's lifecycle, and
 * starts it once CameraX is initialized on attach. Touching the preview schedules a delayed
 * capture through the hosting activity, a pinch applies a clamped zoom, and lifting a finger
 * starts focus and metering at that point. A capture call takes one picture, or two in sequence
 * for the two-picture task, and collects them into a shared list. The pictures are then rotated on
 * a background thread, the first is shown as a thumbnail, and all are handed to the attached
 * listener.
 */
package com.wellelor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraX;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.drmolescope.R;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class CameraXFragment extends Fragment {

    private static final String ARG_TASK = "task";
    private static final String ARG_TORCH_MODE = "torch_mode";

    private CameraControl cameraControl;
    private ImageCapture imageCaptureUseCase;
    /**
     * Last ratio passed to setZoom, not a value read back from the camera; each CapturedImage
     * copies it when its picture is saved.
     */
    private float zoom = 1.0f;

    /**
     * Set from the host context in onAttach and cleared in onDetach; RotateImagesTask delivers
     * results only while it is non-null.
     */
    private OnCameraInteractionListener mListener;

    enum Task {DERMTECH_TASK, DERMTECH_TASK_SINGLE, DERMTECH_TASK_CARD}

    private Task task;

    private CameraXActivity.TORCH_MODE torchMode;
    private CameraXActivity.LENS_MODE lensMode;

    private ImageView capturedImageView;
    private RelativeLayout progressView;
    private TextView progressViewText;

    /**
     * Filled by the save callbacks, cleared when a capture starts and again after delivery to the
     * listener.
     */
    private ArrayList<CapturedImage> capturedImages;

    private PreviewView previewView;

    /**
     * Task and torch mode go through the arguments bundle so a re-created fragment gets them back
     * in onCreate.
     */
    public static CameraXFragment newInstance(Task task, CameraXActivity.TORCH_MODE torchMode) {
        CameraXFragment fragment = new CameraXFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TASK, task);
        args.putSerializable(ARG_TORCH_MODE, torchMode);
        fragment.setArguments(args);
        return fragment;
    }

    public CameraXFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            task = (Task) getArguments().getSerializable(ARG_TASK);
            torchMode = (CameraXActivity.TORCH_MODE) getArguments().getSerializable(ARG_TORCH_MODE);
        }
        // Every new instance starts on the rear lens; only flipCamera changes it.
        lensMode = CameraXActivity.LENS_MODE.REAR;
        capturedImages = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The card task has its own layout; otherwise the layout depends on the application's
        // isDermtech check.
        if (task == Task.DERMTECH_TASK_CARD) {
            view = inflater.inflate(R.layout.fragment_card_camera_x, container, false);
        } else {
            if (WelleLorApplication.isDermtech()) {
                view = inflater.inflate(R.layout.fragment_camera_x, container, false);
            } else {
                view = inflater.inflate(R.layout.fragment_camera_x_full, container, false);
            }
        }

        capturedImageView = view.findViewById(R.id.captured_image_view);
        progressView = view.findViewById(R.id.progress_view);
        progressViewText = view.findViewById(R.id.message);
        previewView = view.findViewById(R.id.preview_view);


        // The single-picture task never takes a 2x shot, so the view with id text_view_2x is
        // hidden.
        if (task == Task.DERMTECH_TASK_SINGLE) {
            View twoXTextView = view.findViewById(R.id.text_view_2x);
            twoXTextView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach with a RuntimeException.
        if (context instanceof OnCameraInteractionListener) {
            mListener = (OnCameraInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCameraInteractionListener");
        }
        // Camera start-up begins here, but binding runs later in a listener that uses previewView
        // from onCreateView.
        initializeCamera(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void initializeCamera(@NonNull Context context) {
        // When CameraX is not initialized, it is shut down and initialized with the Camera2
        // default config, and the camera starts when that future completes on the main thread;
        // otherwise it starts at once.
        if (!CameraX.isInitialized()){
            CameraX.shutdown();
            ListenableFuture<Void> cameraXInitializationListenableFuture = CameraX.initialize(context, Camera2Config.defaultConfig());
            cameraXInitializationListenableFuture.addListener(() -> startCamera(context), ContextCompat.getMainExecutor(context));
        }else {
            startCamera(context);
        }
    }

    private void createImageCaptureUseCases(){
        imageCaptureUseCase = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void startCamera(@NonNull Context context){
        // Each start builds a new ImageCapture, so a flip or restart replaces the use case that
        // setFlash configured.
        createImageCaptureUseCases();
        Executor executor = ContextCompat.getMainExecutor(context);
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        cameraProviderFuture.addListener(() -> {
            ProcessCameraProvider cameraProvider;
            try {
                // The listener runs only after the future completes, so get() returns without
                // waiting.
                cameraProvider = cameraProviderFuture.get();
                //Unbind all usecases before using/binding them.
                cameraProvider.unbindAll();
                Preview preview = new Preview.Builder()
                        .build();

                CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(lensMode == CameraXActivity.LENS_MODE.REAR ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT).build();

                // Binding to this fragment's lifecycle makes the camera stop and resume with it;
                // unbindAll above means only these two use cases stay bound.
                final Camera camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCaptureUseCase);

                cameraControl = camera.getCameraControl();
                // The stored torchMode is applied on each start, so a mode set through setTorch
                // before binding takes effect here.
                camera.getCameraControl().enableTorch(torchMode == CameraXActivity.TORCH_MODE.ON);

                // The two-picture task starts at 2x; captureDermTechImages drops to 1x for its
                // second picture.
                if (task == Task.DERMTECH_TASK) {
                    setZoom(camera.getCameraControl(), 2.0f);
                }

                ScaleGestureDetector.SimpleOnScaleGestureListener listener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        ZoomState zoomState = camera.getCameraInfo().getZoomState().getValue();
                        float currentZoomRatio = zoomState.getZoomRatio();
                        float scaleFactor = detector.getScaleFactor();
                        // New ratio is the current ratio times the gesture's scale factor, clamped
                        // to the camera's range: at 2.0 with factor 1.5 it asks for 3.0, which
                        // becomes 2.5 if that is the maximum.
                        setZoom(camera.getCameraControl(), Math.max(zoomState.getMinZoomRatio(), Math.min(zoomState.getMaxZoomRatio(), currentZoomRatio * scaleFactor)));
                        return true;
                    }
                };

                final ScaleGestureDetector detector = new ScaleGestureDetector(context, listener);

                // Main-thread handler that holds the pending long-press capture so later events
                // can cancel it.
                final Handler handler = new Handler(Looper.getMainLooper());
                // Attach the pinch gesture listener to the viewfinder
                previewView.setOnTouchListener((view, motionEvent) ->
                {
                    // While the activity reports itself disabled, touches are ignored and not
                    // consumed.
                    if (getActivity() instanceof CameraXActivity && !((CameraXActivity) getActivity()).isEnabled()){
                        return false;
                    }
                    // A finger held down for capture_image_threshold milliseconds triggers the
                    // activity's captureImage.
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN){
                        final Runnable r = () -> {
                            if (getActivity() instanceof CameraXActivity){
                                ((CameraXActivity)getActivity()).captureImage();
                            }
                        };
                        handler.postDelayed(r, getActivity().getResources().getInteger(R.integer.capture_image_threshold));
                    }else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL || motionEvent.getPointerCount() > 1){
                        handler.removeCallbacksAndMessages(null);
                    }
                    // Every event reaches the scale detector, so pinch zoom works whatever the
                    // capture logic did above.
                    detector.onTouchEvent(motionEvent);
                    // On a lift, focus and metering target the event's first-pointer coordinates,
                    // mapped by the preview's metering point factory.
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                        MeteringPointFactory meteringPointFactory = previewView.getMeteringPointFactory();
                        MeteringPoint autoFocusPoint = meteringPointFactory.createPoint(motionEvent.getX(), motionEvent.getY());
                        FocusMeteringAction action = new FocusMeteringAction.Builder(autoFocusPoint).build();
                        cameraControl.startFocusAndMetering(action);
                    }
                    return true;
                });
                // The preview is connected to the view's surface only after binding succeeds.
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
            } catch (InterruptedException | ExecutionException e) {
                // A failed provider future is only logged; no use case is bound in that case.
                ParseUtils.log(context, e, this.getClass(), "Caught exception while creating camera instance.", -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
            }
        }, executor);
        // Runs right away, before the async binding, hiding the thumbnail of the previous capture.
        if (capturedImageView != null) {
            capturedImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called with imageNumber 1, and calls itself once with 2 for the two-picture task after the
     * first save.
     */
    private void captureDermTechImages(final Context context, final int type, final int imageNumber) {
        if (context == null) {
            return;
        }
        Executor mainExecutor = ContextCompat.getMainExecutor(context);
        File dermTechimage = ImageUtils.createImageFile(context, type, false);
        // Drops the first character, the leading slash of the absolute path, and that shortened
        // path is what CapturedImage stores.
        final String path = dermTechimage.getAbsolutePath().substring(1);
        ImageCapture.OutputFileOptions fileOptions =
                new ImageCapture.OutputFileOptions.Builder(dermTechimage).build();
        // Target rotation is fixed at 90 degrees whatever the device orientation.
        imageCaptureUseCase.setTargetRotation(Surface.ROTATION_90);
        // The second picture is taken at 1x, and zoom is updated before takePicture, so its
        // CapturedImage records 1.0.
        if (imageNumber == 2) {
            setZoom(cameraControl, 1.0f);
        }
        imageCaptureUseCase.takePicture(fileOptions, mainExecutor, new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                ParseUtils.log(context, "DermTech image " + imageNumber + " saved");
                // Two-picture task: picture 1 is stored as TWO_X_IMAGE and picture 2 is requested;
                // picture 2, or the only picture of other tasks, is stored as ONE_X_IMAGE and
                // starts rotation of the whole list.
                if (task == Task.DERMTECH_TASK && imageNumber == 1) {
                    capturedImages.add(new CapturedImage(path, CapturedImage.IMAGE_TYPE.TWO_X_IMAGE, lensMode, zoom));
                    captureDermTechImages(context, type, 2);
                } else {
                    capturedImages.add(new CapturedImage(path, CapturedImage.IMAGE_TYPE.ONE_X_IMAGE, lensMode, zoom));
                    new RotateImagesTask(capturedImages).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onError(ImageCaptureException error) {
                // On failure zoom goes back to 2x and the progress view is hidden; anything
                // already in the list stays until the next capture clears it.
                ParseUtils.log(context, error, getClass(), "Error capturing DermTech image " + imageNumber + ": " + error.getMessage(), "", ParseUtils.ActionType.none, "", "");
                setZoom(cameraControl, 2.0f);
                showProgressView(false);
            }
        });
    }

    /**
     * Entry point for a capture: resets the shared list, shows progress and starts with picture 1.
     */
    void capture(Context context, int type) {
        capturedImages.clear();
        // Clinical captures ask the user to hold the phone steady; other types show a generic
        // message.
        showProgressView(true, type == GalleryImage.Type.CLINICAL.ordinal() ? context.getString(R.string.hold_phone_steady) : context.getString(R.string.capturing_the_image));
        captureDermTechImages(context, type, 1);
    }

    /**
     * The mode is always stored; false means the camera is not bound yet, and startCamera applies
     * the stored mode later.
     */
    boolean setTorch(CameraXActivity.TORCH_MODE mode){
        torchMode = mode;
        if (cameraControl != null){
            cameraControl.enableTorch(torchMode == CameraXActivity.TORCH_MODE.ON);
            return true;
        }
        return false;
    }

    /**
     * Returns false before startCamera has built the first ImageCapture.
     */
    public boolean setFlash(boolean flash){
        if (imageCaptureUseCase != null){
            imageCaptureUseCase.setFlashMode(flash ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF);
            return true;
        }
        return false;
    }

    /**
     * Toggles the lens and rebinds, which also rebuilds the capture use case and reapplies torch
     * mode.
     */
    CameraXActivity.LENS_MODE flipCamera(Context context){
        lensMode = lensMode == CameraXActivity.LENS_MODE.REAR? CameraXActivity.LENS_MODE.FRONT : CameraXActivity.LENS_MODE.REAR;
        startCamera(context);
        return lensMode;
    }

    /**
     * Acts on every flavor, unlike the two-argument version, which does nothing unless isDermtech
     * is true.
     */
    void showProgressView(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        progressView.setVisibility(visibility);
    }

    void showProgressView(boolean show, String message) {
        if (WelleLorApplication.isDermtech()) {
            int visibility = show ? View.VISIBLE : View.GONE;
            TextView textView = progressView.findViewById(R.id.message);
            textView.setText(message);
            progressView.setVisibility(visibility);
        }
    }

    /**
     * Updates the camera and the recorded zoom together, so the field matches the ratio last
     * requested.
     */
    final void setZoom(CameraControl cameraControl, float zoom){
        cameraControl.setZoomRatio(zoom);
        CameraXFragment.this.zoom = zoom;
    }

    /**
     * Rotates the saved files on the thread pool, then shows the first picture and notifies the
     * listener on the main thread.
     */
    private class RotateImagesTask extends AsyncTask<Void, Void, Boolean> {

        private final ArrayList<CapturedImage> images;

        RotateImagesTask(ArrayList<CapturedImage> images) {
            // Copying keeps the delivered list intact when the shared list is cleared after
            // delivery or by the next capture.
            this.images = new ArrayList<>(images);
        }

        @Override
        protected void onPreExecute() {
            showProgressView(true, getString(R.string.processing));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            for (CapturedImage image : images) {
                try {
                    // On OutOfMemoryError the file is resized and rotated once more; a second
                    // error is not caught.
                    ImageUtils.rotateImage(image.path, image.lensMode);
                }catch (OutOfMemoryError e) {
                    ImageUtils.resizeBitmap(getContext(), image.path);
                    ImageUtils.rotateImage(image.path, image.lensMode);
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            if (capturedImageView != null && isAdded()) {
                // The thumbnail comes from the first entry of the shared list, decoded at the
                // image view's current width.
                byte[] blob = ImageUtils.getImageBytes(getContext(), capturedImages.get(0).path, capturedImageView.getWidth());
                Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                capturedImageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                capturedImageView.setVisibility(View.VISIBLE);
            }
            // The listener gets the copied list, and only then is the shared list cleared.
            if (mListener != null) {
                mListener.ImagesCaptured(images);
                capturedImages.clear();
            }
        }
    }

    /**
     * Receives the pictures of one capture in the order they were saved.
     */
    public interface OnCameraInteractionListener {
        void ImagesCaptured(ArrayList<CapturedImage> capturedImages);
    }
}
