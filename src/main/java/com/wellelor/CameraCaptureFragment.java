package com.wellelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.common.util.concurrent.ListenableFuture;

import com.drmolescope.R;
import com.wellelor.CameraXActivity.CameraFacing;
import com.wellelor.CameraXActivity.ImageSource;
import com.wellelor.CameraXActivity.TorchState;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * Shows a CameraX preview and captures either one image or, for the two-image tasks, a 2x image
 * followed by a 1x image. Results go to the host through CaptureResultListener, which onAttach requires
 * the context to implement.
 */
public class CameraCaptureFragment extends Fragment {

    private PreviewView previewView;
    private ImageView capturedImageView;
    private View progressView;
    private TextView zoomTextView;
    /**
     * Holds every image of the current capture. startCapture clears this list but not
     * selectedImages.
     */
    private ArrayList<ImageExport> capturedImages;
    private ArrayList<ImageExport> selectedImages;
    private ImageCapture imageCapture;
    private ImageAnalysis imageAnalysis;
    private CaptureResultListener listener;
    private CameraControl cameraControl;
    private ImageSource captureTask;
    private MacroMode macroMode;
    private CameraFacing lensMode;
    private TorchState torchMode;
    /**
     * Last value passed to setZoom. Each ImageExport copies it when built, so the export records
     * the zoom its image was taken at.
     */
    private float zoomRatio = 1f;
    /**
     * Ordinal of SnapItem.ImageType, or -1 when the fragment has no arguments.
     */
    private int imageType;
    /**
     * Set true by filterCameraInfos or checkCameraCount and not reset here. While true,
     * toggleMacroMode, rebindCamera and onImageTypeChanged do nothing.
     */
    private boolean macroUnavailable;

    public interface CaptureResultListener {

        void onImagesReady(List<ImageExport> capturedImages);

        /**
         * Called when any frame is analyzed
         */
        void onFrameAnalyzed(ImageProxy image, int imageNumber);
    }

    public interface CameraInteractionListener {

        /**
         * Called when the macro mode changes
         */
        void onMacroModeChanged(MacroMode newMode, boolean macroModeUnavailable);
    }

    enum MacroMode {
        OFF,
        ON
    }

    /**
     * Captures image imageNumber (1 or 2) into a new file. In the two-image flows, a successful
     * image 1 starts image 2. A null context does nothing.
     */
    private void captureImage(final Context context, final int imageType, final int imageNumber) {
        if (context == null) {
            return;
        }

        Executor mainExecutor = ContextCompat.getMainExecutor(context);

        final File imageFile = BitmapUtils.createImageFile(context, imageType, false);
        // Drops the leading '/', so "/data/a.jpg" becomes "data/a.jpg". ImageExport receives the
        // path in this form.
        final String imagePath = imageFile.getAbsolutePath().substring(1);
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(imageFile).build();

        imageCapture.setTargetRotation(Surface.ROTATION_90);
        // Image 1 of a two-image flow was taken at the 2x set in onCameraProviderReady. Image 2 is
        // taken at 1x.
        if (imageNumber == 2) {
            // Back to 1x zoom for the second image
            setZoom(cameraControl, 1);
        }

        imageCapture.takePicture(outputOptions, mainExecutor, new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onError(ImageCaptureException exc) {
                AppLogger.logException(context, exc, getClass(), "Error capturing DermTech image " + imageNumber + ": " + exc.getMessage(), "", AppLogger.ActionType.none, "", "");
                if (captureTask == ImageSource.DERMTECH_2_IMAGES || (WelleLorApplication.isSkinApp() && captureTask == ImageSource.WELLELOR_IMAGE && imageType == SnapItem.ImageType.CLINICAL.ordinal())) {
                    // Zoom back to previous
                    setZoom(cameraControl, 2);
                }

                // Inside CameraXActivity a failure ends the activity after the toast, so capture
                // starts again from scratch.
                setProgressVisible(false);
                if (context instanceof CameraXActivity) {
                    Toast.makeText(context, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                    ((CameraXActivity) context).finish();
                }
            }

            @Override
            public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                AppLogger.logInfo(context, "DermTech image " + imageNumber + " saved");
                // The export must be built before the recursive call: captureImage(..., 2) sets
                // zoomRatio to 1, which would otherwise be recorded for the 2x image. On this path
                // image 1 goes only to capturedImages, not selectedImages.
                if (captureTask == ImageSource.DERMTECH_2_IMAGES && imageNumber == 1) {
                    // Take the 1x image next
                    capturedImages.add(new ImageExport(imagePath, ImageExport.ImageType.TWO_X_IMAGE, lensMode, zoomRatio));
                    captureImage(context, imageType, 2);
                }
                else if (WelleLorApplication.isSkinApp() && imageType == SnapItem.ImageType.CLINICAL.ordinal() && captureTask == ImageSource.WELLELOR_IMAGE && imageNumber == 1) {
                    capturedImages.add(new ImageExport(imagePath, ImageExport.ImageType.TWO_X_IMAGE, lensMode, zoomRatio));
                    selectedImages.add(capturedImages.get(capturedImages.size() - 1));
                    // Take the 1x image next
                    captureImage(context, imageType, 2);
                }
                else if (context instanceof DermEngineCameraActivity) {
                    if (listener != null) {
                        listener.onImagesReady(Collections.singletonList(new ImageExport(imagePath, ImageExport.ImageType.ONE_X_IMAGE, lensMode, zoomRatio)));
                    }
                }
                else {
                    // Last image of every other flow. ProcessImagesTask works on a copy of
                    // capturedImages.
                    capturedImages.add(new ImageExport(imagePath, ImageExport.ImageType.ONE_X_IMAGE, lensMode, zoomRatio));
                    selectedImages.add(capturedImages.get(capturedImages.size() - 1));
                    // Process the captured images in the background
                    new ProcessImagesTask(capturedImages).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // Registered again on every capture. Each analyzed frame is forwarded with the imageNumber
        // of the capture that registered it, and frames are dropped once listener is null.
        imageAnalysis.setAnalyzer(mainExecutor, new ImageAnalysis.Analyzer() {
            @Override
            public void analyze(ImageProxy image) {
                if (listener != null) {
                    listener.onFrameAnalyzed(image, imageNumber);
                }

                image.close();
            }
        });
    }

    private void createImageCapture() {
        imageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build();
    }

    /**
     * REAR maps to 1 and every other facing to 0. filterCameraInfos compares cameras against this
     * same lensInt, so both selector paths depend on this mapping.
     */
    private CameraSelector buildCameraSelector() {
        // Only select cameras that match the requested lens orientation
        int lensInt = lensMode == CameraFacing.REAR ? 1 : 0;

        CameraSelector.Builder cameraSelectorBuilder = new CameraSelector.Builder();
        if (!macroUnavailable && lensMode != CameraFacing.FRONT) {
            // Use a camera filter that picks the macro or main camera
            cameraSelectorBuilder.addCameraFilter(new CameraFilterWrapper(this, lensInt));
        }
        else {
            cameraSelectorBuilder.requireLensFacing(lensInt);
        }

        return cameraSelectorBuilder.build();
    }

    /**
     * Selects only the best 2 available cameras - the macro camera (if available) and the main camera.
     * Removes any auxiliary cameras, such as wide-angle cameras
     */
    private List<CameraInfo> filterCameraInfos(int lensInt, List<CameraInfo> cameraInfos) {
        List<CameraInfo> filteredCameraInfos = new ArrayList<>();
        CameraInfo backupCamera = null;
        // If macro mode is requested but no supported macro mode camera available, do not use this filter as
        // we will not get an available camera, so we have to check all cameras.
        boolean foundMacroModeCamera = false;

        for (CameraInfo cameraInfo : cameraInfos) {
            int thisCameraLensFacing = cameraInfo.getLensFacing();
            if (thisCameraLensFacing != lensInt) {
                // Skip cameras not of the requested orientation
                continue;
            }

            float minZoomRatio = cameraInfo.getIntrinsicZoomRatio();
            if (minZoomRatio > 1f) {
                // If the minimum zoom ratio is greater than 1 then this is an auxiliary camera,
                // such as a wide-angle camera.
                // This isn't perfect as it assumes these aux cameras start at a zoom ratio > 1.
                continue;
            } else if (minZoomRatio == 1f) {
                // Record a backup camera in case we don't find any other better cameras
                backupCamera = cameraInfo;
            }
            boolean canZoomOut = minZoomRatio < 1f;
            if (canZoomOut) {
                foundMacroModeCamera = true;
            }

            // Keeps a camera only when (macroMode == ON) equals canZoomOut. A minimum of 0.5
            // passes only in macro mode, and a minimum of 1.0 only outside it.
            if ((macroMode != MacroMode.ON || !canZoomOut) && (macroMode == MacroMode.ON || canZoomOut)) {
                // We're in macro mode but this isn't a macro camera, or we're not in macro mode but this is
                // a macro camera.
                continue;
            }

            if (filteredCameraInfos.size() > 0) {
                // Just in case we add a second camera, but we prefer the first
                continue;
            }

            filteredCameraInfos.add(cameraInfo);
        }

        if (!foundMacroModeCamera) {
            // No macro camera available so allow switching macro mode on and off
            macroUnavailable = true;
            AppLogger.logInfo(getContext(), "Macro mode is unavailable, filter is unavailable");
        }

        // Because later matches overwrite backupCamera, this is the last camera whose minimum is
        // exactly 1. In macro mode with no macro camera, it supplies the main camera.
        if (filteredCameraInfos.size() == 0 && backupCamera != null) {
            // We never found the ideal camera for the job but use the backup camera instead
            filteredCameraInfos.add(backupCamera);
        }

        return filteredCameraInfos;
    }

    private void triggerCapture() {
        if (getActivity() instanceof CameraXActivity) {
            ((CameraXActivity) getActivity()).onCountdownFinished();
        }
    }

    /**
     * Press-and-hold capture: ACTION_DOWN schedules triggerCapture after capture_image_threshold
     * ms. Lifting, cancelling or any event with a second finger removes every pending post on this
     * handler. Returning false early also disables pinch zoom and tap metering.
     */
    private boolean onPreviewTouch(Handler handler, ScaleGestureDetector scaleDetector, View view, MotionEvent motionEvent) {
        if (getActivity() instanceof CameraXActivity && !((CameraXActivity) getActivity()).isCaptureEnabled()) {
            // Don't allow capture unless CameraXActivity says it's OK to do so
            return false;
        }

        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // If countdown has elapsed and capture can be initiated, it will call back onCountdownFinished()
            handler.postDelayed(() -> triggerCapture(), getActivity().getResources().getInteger(R.integer.capture_image_threshold));
        } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL || motionEvent.getPointerCount() > 1) {
            // Different gesture performed, so cancel any capture in progress
            handler.removeCallbacksAndMessages(null);
        }
        // Every accepted event reaches the scale detector, including those that cancel a pending
        // capture.
        scaleDetector.onTouchEvent(motionEvent);

        // ACTION_POINTER_UP also meters, so lifting one finger after a pinch sets the metering
        // point too.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP ||
                motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // Use the preview's metering point factory, which maps view coordinates to the sensor
            MeteringPointFactory factory = previewView.getMeteringPointFactory();

            // Create a MeteringPoint from the tap coordinates
            MeteringPoint point = factory.createPoint(motionEvent.getX(), motionEvent.getY());

            // Create a MeteringAction from the MeteringPoint
            FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();

            // cameraControl is assigned in onCameraProviderReady before this touch listener is
            // installed.
            cameraControl.startFocusAndMetering(action);
        }

        return true;
    }

    /**
     * Runs on the main executor after the provider future completes. Exceptions from the future
     * are only logged, and the preview is left without a camera.
     */
    private void onCameraProviderReady(ListenableFuture<ProcessCameraProvider> cameraProviderFuture, Context context) {
        try {
            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

            // Unbind use cases before rebinding
            cameraProvider.unbindAll();

            Preview preview = new Preview.Builder().build();

            CameraSelector cameraSelector = buildCameraSelector();

            Camera camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis, imageCapture);
            // This local shadows the zoomRatio field. The field changes only through setZoom.
            float zoomRatio = camera.getCameraInfo().getIntrinsicZoomRatio();
            // Recomputed from the camera actually bound, replacing the value from preferences or
            // toggleMacroMode. The host is told the result on the next lines.
            macroMode = zoomRatio < 1 ? MacroMode.ON : MacroMode.OFF;

            if (context instanceof CameraInteractionListener) {
                CameraInteractionListener cameraInteractionListener = (CameraInteractionListener) context;
                cameraInteractionListener.onMacroModeChanged(macroMode, macroUnavailable);
            }

            cameraControl = camera.getCameraControl();
            AppLogger.logInfo(getContext(), String.format("Camera started with torch mode: %s, macro mode %s, zoom ratio %s", torchMode, macroMode, zoomRatio));
            camera.getCameraControl().enableTorch(torchMode == TorchState.ON);
            // Must match the two-image conditions in captureImage and show2x in onCreateView.
            if (captureTask == ImageSource.DERMTECH_2_IMAGES || (WelleLorApplication.isSkinApp() && captureTask == ImageSource.WELLELOR_IMAGE && imageType == SnapItem.ImageType.CLINICAL.ordinal())) {
                // Start at 2x for the first image
                setZoom(cameraControl, 2);
            } else if (macroMode == MacroMode.ON && zoomRatio < 1) {
                // Zoom back out if zoom ratio is available and we're at a macro camera x level but
                // zoomed. Skip if there is no separate macro camera
                setZoom(cameraControl, 1f / zoomRatio);
            }

            ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                    // Scales the current zoom by the gesture factor, e.g. 2.0 × 1.1 = 2.2.
                    ZoomState zoomState = camera.getCameraInfo().getZoomState().getValue();
                    float currentZoomRatio = zoomState.getZoomRatio();
                    float delta = scaleGestureDetector.getScaleFactor();
                    float newZoomRatio = Math.max(zoomState.getMinZoomRatio(), Math.min(zoomState.getMaxZoomRatio(), currentZoomRatio * delta));
                    setZoom(camera.getCameraControl(), newZoomRatio);
                    return true;
                }
            });

            // A new handler is created for each bind. removeCallbacksAndMessages(null) in
            // onPreviewTouch clears only this handler's posts.
            Handler handler = new Handler(Looper.getMainLooper());
            previewView.setOnTouchListener((view, motionEvent) -> onPreviewTouch(handler, scaleDetector, view, motionEvent));

            // Attached last, after the touch listener and zoom are set up.
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
        } catch (InterruptedException | ExecutionException e) {
            AppLogger.logWarning(context, e, getClass(), "Caught exception while creating camera instance.", -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    public static CameraCaptureFragment newInstance(ImageSource captureTask, TorchState torchMode, int imageType) {
        return newInstanceWithLens(captureTask, torchMode, imageType, CameraFacing.REAR);
    }

    public static CameraCaptureFragment newInstanceWithLens(ImageSource captureTask, TorchState torchMode, int imageType, CameraFacing lensMode) {
        CameraCaptureFragment fragment = new CameraCaptureFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("task", captureTask);
        arguments.putSerializable("torch_mode", torchMode);
        // Stored as a boxed Integer and read back with getInt in onCreate. The keys here must match
        // those read there.
        arguments.putSerializable("image_type", imageType);
        arguments.putSerializable("ARG_LENS_MODE", lensMode);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Rebinds the camera, e.g. after switching between macro mode and standard
     */
    private void rebindCamera() {
        Context context = getContext();
        if (context == null || macroUnavailable) {
            // Don't try rebinding the camera if macro unavailable
            return;
        }

        // Just (re-)bind the camera outright if safe
        startCamera(context);
    }

    /**
     * Counts cameras facing the current lens direction, plus those with no reported facing. A
     * count of 1 or less marks macro unavailable. An exception stops the loop, and the count
     * reached so far decides.
     */
    private void checkCameraCount(Context context) {
        if (context == null) {
            return;
        }
        CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        int cameraCount = 0;
        try {
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics chars = cm.getCameraCharacteristics(id);
                Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
                int requiredFacing = lensMode == CameraFacing.REAR ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
                if (facing == null || facing == requiredFacing) {
                    cameraCount++;
                }
            }
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(), e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.IMAGE);
        }
        if (cameraCount <= 1) {
            AppLogger.logInfo(context, "Macro mode is unavailable, camera count <= 1");
            macroUnavailable = true;
        }
    }

    /**
     * OFF unless the host implements CameraInteractionListener, macro is available and the type is
     * CLINICAL. Only then is the stored preference read, defaulting to false.
     */
    private void updateMacroMode(Context context, int imageType) {
        macroMode = MacroMode.OFF;
        if (context instanceof CameraInteractionListener && !macroUnavailable && imageType == SnapItem.ImageType.CLINICAL.ordinal()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String macroModeKey = context.getString(R.string.key_preference_macro_mode);
            macroMode = preferences.getBoolean(macroModeKey, false) ? MacroMode.ON : MacroMode.OFF;
        }
    }

    /**
     * selectedImages is not cleared, so WELLELOR_IMAGE results accumulate across captures.
     */
    void startCapture(Context context, int imageType) {
        capturedImages.clear();
        showProgressMessage(true, context.getString(imageType == SnapItem.ImageType.CLINICAL.ordinal() ? R.string.hold_phone_steady
                : R.string.capturing_the_image));
        captureImage(context, imageType, 1);
    }

    /**
     * Switches between the rear and front camera
     */
    CameraFacing switchLens(Context context) {
        lensMode = lensMode == CameraFacing.REAR ? CameraFacing.FRONT : CameraFacing.REAR;
        startCamera(context);
        return lensMode;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (! (context instanceof CaptureResultListener)) {
            throw new RuntimeException(context + " must implement CaptureResultListener");
        }
        listener = (CaptureResultListener) context;
        startCamera(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults used when there are no arguments. captureTask and torchMode then stay null.
        lensMode = CameraFacing.REAR;
        imageType = -1;
        if (getArguments() != null) {
            captureTask = (ImageSource) getArguments().getSerializable("task");
            torchMode = (TorchState) getArguments().getSerializable("torch_mode");
            lensMode = (CameraFacing) getArguments().getSerializable("ARG_LENS_MODE");
            imageType = getArguments().getInt("image_type", -1);
        }

        capturedImages = new ArrayList<>();
        selectedImages = new ArrayList<>();

        // updateMacroMode runs before checkCameraCount, so macroMode may come from preferences
        // even when the count then marks macro unavailable. Without a context, macroMode stays
        // unset.
        Context context = getActivity();
        if (context == null) {
            return;
        }

        updateMacroMode(context, imageType);
        checkCameraCount(context);
    }

    /**
     * Switches the macro mode on and off
     */
    public void toggleMacroMode() {
        Context context = getContext();
        if (context == null || macroUnavailable) {
            // The toggle is only shown if the camera supports macro mode, but check here too
            return;
        }

        macroMode = macroMode == MacroMode.OFF ? MacroMode.ON : MacroMode.OFF;

        rebindCamera();

        // Remember the current macro mode for next time
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(
                        getString(R.string.key_preference_macro_mode),
                        macroMode == MacroMode.ON
                )
                .apply();
    }

    /**
     * @return true IFF the flash mode was successfully set
     */
    public boolean setTorchEnabled(boolean enabled) {
        if (imageCapture != null) {
            imageCapture.setFlashMode(enabled ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF);
            return true;
        }
        return false;
    }

    /**
     * Updates the macro mode for a new image type, rebinding the camera if it changed
     */
    public void onImageTypeChanged(int imageType) {
        Context context = getContext();
        if (context instanceof CameraInteractionListener && !macroUnavailable) {
            MacroMode previousMacroMode = macroMode;
            updateMacroMode(getContext(), imageType);
            if (macroMode != previousMacroMode) {
                rebindCamera();
            } else {
                ((CameraInteractionListener) context).onMacroModeChanged(macroMode, macroUnavailable);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view;
        if (captureTask == ImageSource.DERMTECH_CARD_IMAGES) {
            view = inflater.inflate(R.layout.fragment_card_camera_x, container, false);
        }
        else if (WelleLorApplication.isDermTechOrSkinApp() || getActivity() instanceof CameraXActivity) {
            view = inflater.inflate(R.layout.fragment_camera_x, container, false);
        }
        else {
            view = inflater.inflate(R.layout.fragment_camera_x_full, container, false);
        }
        capturedImageView = view.findViewById(R.id.captured_image_view);
        progressView = view.findViewById(R.id.progress_view);

        previewView = view.findViewById(R.id.preview_view);
        zoomTextView = view.findViewById(R.id.text_view_2x);
        // Must match the two-image condition in onCameraProviderReady.
        boolean show2x = captureTask == ImageSource.DERMTECH_2_IMAGES ||
                (WelleLorApplication.isSkinApp() && captureTask == ImageSource.WELLELOR_IMAGE &&
                        imageType == SnapItem.ImageType.CLINICAL.ordinal());
                // Not every layout has this view. setZoom checks for null as well.
                if (zoomTextView != null) {
                    zoomTextView.setVisibility(show2x ? View.VISIBLE : View.GONE);
                }

        if (captureTask == ImageSource.DERMTECH_CARD_IMAGES && imageType == SnapItem.ImageType.GOVERNMENT_CARD_FRONT.ordinal()) {
            TextView instructions = view.findViewById(R.id.instructions);
            instructions.setText(R.string.upload_government_id);
        }

        return view;
    }

    /**
     * The mode is stored even before binding, and onCameraProviderReady applies it then. In that
     * case this returns false.
     */
    boolean setTorchMode(TorchState torchMode) {
        AppLogger.logInfo(getContext(), "Camera torch mode set: " + torchMode);
        this.torchMode = torchMode;
        if (cameraControl != null) {
            cameraControl.enableTorch(torchMode == TorchState.ON);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so late analyzer frames and ProcessImagesTask results are dropped.
        listener = null;
    }

    void setProgressVisible(boolean progressVisible) {
        HttpRequest.setProgressVisible(progressView, progressVisible);

        int visibility = progressVisible ? View.VISIBLE : View.GONE;
        progressView.setVisibility(visibility);
    }

    /**
     * For DermEngineCameraActivity, progressView is replaced with the activity's progressBar, so
     * later setProgressVisible calls act on that view. Other hosts outside the listed conditions
     * show nothing.
     */
    void showProgressMessage(boolean show, String message) {
        Activity activity = getActivity();
        if (activity instanceof DermEngineCameraActivity) {
            progressView = activity.findViewById(R.id.progressBar);
            HttpRequest.setProgressVisible(progressView, show);
        } else if (WelleLorApplication.isDermTechOrSkinApp() || getActivity() instanceof CameraXActivity || captureTask == ImageSource.DERMTECH_CARD_IMAGES) {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            HttpRequest.showProgress(progressView.findViewById(R.id.progressBar), show, message);
        }
    }

    /**
     * @param zoomRatio Zoom ratio to apply
     */
    private void setZoom(CameraControl cameraControl, float zoomRatio) {
        cameraControl.setZoomRatio(zoomRatio);
        this.zoomRatio = zoomRatio;
        // No view to update yet
        if (zoomTextView == null) {
            return;
        }
        if (zoomRatio == 2f) {
            zoomTextView.setText(R.string._2x);
        }
        else if (zoomRatio == 1f) {
            zoomTextView.setText(R.string._1x);
        }
        else {
            NumberFormat decimalFormat = new DecimalFormat("0.0");
            zoomTextView.setText(decimalFormat.format(zoomRatio));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void startCamera(Context context) {
        createImageCapture();
        imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_BLOCK_PRODUCER)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                .build();

        Executor executor = ContextCompat.getMainExecutor(context);
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        cameraProviderFuture.addListener(() -> onCameraProviderReady(cameraProviderFuture, context), executor);

        if (capturedImageView != null) {
            capturedImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Entry point for the camera filter to select cameras
     */
    public static List applyCameraFilter(CameraCaptureFragment fragment, int lensInt, List cameraInfos) {
        return fragment.filterCameraInfos(lensInt, cameraInfos);
    }

    /**
     * Processes the saved images and shows the first one to the user
     */
    private class ProcessImagesTask extends AsyncTask<Void, Void, Boolean> {
        private final ArrayList<ImageExport> images;

        ProcessImagesTask(ArrayList<ImageExport> imagePaths) {
            // Copied so that clearing capturedImages does not empty the list being processed. The
            // ImageExport objects stay shared, so captions set here appear in both lists.
            this.images = new ArrayList<>(imagePaths);
        }

        @Override
        protected void onPreExecute() {
            showProgressMessage(true, getString(R.string.processing));
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Context context = getContext();
            if (context == null) {
                return false;
            }
            for (ImageExport image : images) {
                // Images that already have a caption keep it.
                if (image.caption == null && context instanceof BaseCameraActivity) {
                    BaseCameraActivity cameraActivity = (BaseCameraActivity) context;
                    image.caption = cameraActivity.buildSpecsJson(image.name, image.zoom, null);
                }
                try {
                    BitmapUtils.rotateAndSave(image.name, image.captureMode);
                } catch (OutOfMemoryError e) {
                    BitmapUtils.resizeImageToMax(context, image.name);
                    BitmapUtils.rotateAndSave(image.name, image.captureMode);
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (capturedImageView != null && captureTask != ImageSource.WELLELOR_IMAGE && isAdded()) {
                byte[] resizedImageBytes = BitmapUtils.loadScaledBytes(getContext(), capturedImages.get(0).name, capturedImageView.getWidth());
                Bitmap bitmap = BitmapFactory.decodeByteArray(resizedImageBytes, 0, resizedImageBytes.length);
                BitmapDrawable imageDrawable = new BitmapDrawable(getResources(), bitmap);
                capturedImageView.setImageDrawable(imageDrawable);
                capturedImageView.setVisibility(View.VISIBLE);
            }

            // WELLELOR_IMAGE delivers selectedImages and keeps capturedImages. Other tasks
            // deliver the processed copy and clear capturedImages.
            if (listener != null) {
                if (captureTask == ImageSource.WELLELOR_IMAGE) {
                    listener.onImagesReady(selectedImages);
                } else {
                    listener.onImagesReady(images);
                    capturedImages.clear();
                }
            }
        }
    }
}
