/*
 * Runs an in-app Camera2 preview on a TextureView and takes one JPEG still per capture tap, saving
 * it through the hosting CameraActivity. onResume starts a background HandlerThread and opens a
 * camera chosen by the activity's image type. The device callback then builds a session that
 * streams preview frames to the texture and keeps an ImageReader ready for stills. A capture tap
 * sends an autofocus trigger and moves the static CaptureState to WAITING_AUTOFOCUS;
 * captureCallback watches results until focus settles, sets PICTURE_TAKEN and issues the still,
 * and ImageSaver writes the reader's image to a file. A touch on the preview moves the focus
 * region, and onPause closes the session, device and reader before stopping the thread.
 */
package com.wellelor;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.drmolescope.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Captures photos using the Camera 2 API from a custom in-app camera
 * using a TextureView.
 */

public class Camera2Fragment extends Fragment {

    /**
     * Runs on the background handler once for each image the reader delivers. It copies the bytes
     * of the first plane, which for a JPEG image holds the whole compressed file. It writes them
     * to a new file from activity.createImageFile only while the shared state is PICTURE_TAKEN;
     * images arriving in any other state are just closed.
     */
    private static class ImageSaver implements Runnable {
        private CameraActivity activity;
        /**
         * The JPEG image
         */
        private final Image image;

        public ImageSaver(Activity activity, Image image) {
            // The cast throws ClassCastException unless the fragment is hosted by a
            // CameraActivity.
            this.activity = (CameraActivity) activity;
            this.image = image;
        }

        @Override
        public void run() {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            // remaining() is the byte count from the buffer's position to its limit, so the array
            // is sized exactly to the JPEG data.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);

            FileOutputStream output = null;
            try {
                // state is the outer class's static field, which is why this static nested class
                // can read it; the capture callback sets it to PICTURE_TAKEN just before the still
                // request goes out.
                if (state == CaptureState.PICTURE_TAKEN) {
                    File file = activity.createImageFile();
                    output = new FileOutputStream(file);
                    output.write(bytes);
                    output.close();

                    // The processing task is created and started on the UI thread.
                    // THREAD_POOL_EXECUTOR lets it run in parallel with other AsyncTasks instead
                    // of queueing behind them on the default serial executor.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.new ImageProcessingTask(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                }
            } catch (FileNotFoundException e) {
                // Both failure paths show the same storage error toast, and the finally block
                // still closes the image.
                Toast.makeText(activity, R.string.error_storage, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(activity, R.string.error_storage, Toast.LENGTH_SHORT).show();
            } finally {
                // Closing hands the buffer back to the ImageReader, which was created with room
                // for two images; acquireNextImage throws once two images are held and not closed.
                image.close();
            }
        }

    }

    /**
     * PREVIEW holds while only the preview runs. WAITING_AUTOFOCUS runs from a capture tap until
     * focus settles. PICTURE_TAKEN holds once the still request is issued, and it is the only
     * state in which ImageSaver writes a file.
     */
    private enum CaptureState {
        PREVIEW, WAITING_AUTOFOCUS, PICTURE_TAKEN
    }

    /**
     * ID of the current {@link CameraDevice}.
     */
    private String cameraId;

    /**
     * A {@link CameraCaptureSession } for camera preview.
     */
    private CameraCaptureSession captureSession;

    /**
     * A reference to the opened {@link CameraDevice}.
     */
    private CameraDevice cameraDevice;
    /**
     * Sensor active-array rectangle, read when the session is built; focusAtPoint scales preview
     * coordinates to its width and height.
     */
    private Rect activeArraySize;
    /**
     * Single-entry array that onActivityCreated fills with a zero-size rectangle and focusAtPoint
     * replaces; captureImage and captureStillPicture send it as the autofocus region.
     */
    private MeteringRectangle[] meteringRegions;
    /**
     * Receives JPEG stills; it is recreated with each preview session and closed in onPause.
     */
    private ImageReader imageReader;
    /**
     * Static, so ImageSaver and every instance of this fragment share it. The camera callbacks
     * write it on the background thread, and captureImage writes it from the capture buttons'
     * click handlers.
     */
    private static CaptureState state = CaptureState.PREVIEW;
    /**
     * Static size chosen for the preview stream. focusAtPoint divides touch coordinates by it, so
     * a session must have been built before a touch is handled.
     */
    private static Size previewSize;
    /**
     * Ordinal of a SnapItem.ImageType taken from the activity. It chooses the camera facing, the
     * still size limit and whether the capture waits for focus.
     */
    private int profileMode;
    private CameraActivity activity;
    private TextureView textureView;
    /**
     * This thread and its handler receive camera callbacks, capture results and image saving; they
     * exist only between onResume and onPause.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Preview request builder shared by the session setup, focusAtPoint, captureImage and
     * captureStillPicture. Settings left on it carry into every request later built from it.
     */
    private CaptureRequest.Builder requestBuilder;

    /**
     * openCamera acquires this before opening and each device state callback releases it; onPause
     * acquires it before closing the session and device.
     */
    private Semaphore cameraOpenCloseLock = new Semaphore(1);

    /**
     * Each callback releases the lock that openCamera acquired, so a later onPause can acquire it.
     * onDisconnected and onError close the device and clear the field; onError also finishes the
     * activity.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            cameraOpenCloseLock.release();
            // The field must be set before createCameraPreviewSession, which builds the requests
            // and the session from it.
            Camera2Fragment.this.cameraDevice = cameraDevice;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            cameraOpenCloseLock.release();
            cameraDevice.close();
            Camera2Fragment.this.cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            cameraOpenCloseLock.release();
            cameraDevice.close();
            Camera2Fragment.this.cameraDevice = null;
            if (null != activity) {
                activity.finish();
            }
        }
    };

    /**
     * Receives results for both preview and still requests on the background handler. handleResult
     * acts only in WAITING_AUTOFOCUS, so repeating preview results and the still's own results are
     * ignored in the other states.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        private void handleResult(CaptureResult result) {
            switch (state) {
                case WAITING_AUTOFOCUS: {
                    //to deal only with the autofocus callbacks ignore
                    // the other
                    //get the status of the autofocus
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);

                    MeteringRectangle[] afRegions = result.get(CaptureResult.CONTROL_AF_REGIONS);
                    if (afRegions != null)
                        for (MeteringRectangle r : afRegions) {
                            Log.d("asdfsdas", "picture" + r.getWidth() + " " + r.getHeight());
                        }

                    // Profile images skip the focus wait. Other modes take the picture when the
                    // device reports no AF state or either locked state, focused or not, so a
                    // focus run that fails still yields a photo. Any other state, such as still
                    // scanning, waits for the next result.
                    if (profileMode == SnapItem.ImageType.PROFILE_DOCTOR.ordinal()
                            || profileMode == SnapItem.ImageType.PROFILE_PATIENT.ordinal()
                            //if there is no autofocus state
                            || afState == null
                            //or it already focused
                            || CameraCharacteristics.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                            //or it could not focus
                            || CameraCharacteristics.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                        // Switching state before the request goes out stops later results, from
                        // the repeating request or from the still itself, from starting a second
                        // capture. It also lets ImageSaver write the image.
                        state = CaptureState.PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                }
            }
        }

        @Override
        public void onCaptureCompleted(
                CameraCaptureSession session, CaptureRequest request,
                TotalCaptureResult result) {
            handleResult(result);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session,
                                        CaptureRequest request,
                                        CaptureResult partialResult) {
            // Partial results go to the same handler, so a locked AF state can start the still
            // before the full result arrives.
            handleResult(partialResult);
        }

    };

    /**
     * Builds a still request that targets only the ImageReader surface, copies the focus mode from
     * the preview builder, stops the repeating preview and submits the still once. It returns
     * early when the activity or the device is gone.
     */
    private void captureStillPicture() {
        try {
            if (activity == null || cameraDevice == null) {
                return;
            }
            CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());

            Integer currentMode = requestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
            // After captureImage the builder holds AUTO, so the usual tap path takes the else
            // branch and sends meteringRegions. CONTINUOUS_PICTURE is kept only if the builder was
            // switched back to it, as focusAtPoint's delayed task does.
            if (currentMode != null && currentMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                //keep in continuous autofocus
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else {
                //auto focus
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_AUTO);
                captureBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRegions);
            }

            // Once the repeating request stops, no more preview requests follow the still. The
            // still's results reach captureCallback with state already PICTURE_TAKEN, so they are
            // ignored.
            captureSession.stopRepeating();
            captureSession.capture(captureBuilder.build(), captureCallback, backgroundHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new {@link CameraCaptureSession} for camera preview.
     */
    private void createCameraPreviewSession() {
        try {
            // Resetting to PREVIEW lets a new session start from a clean state after an earlier
            // still left it at PICTURE_TAKEN.
            state = CaptureState.PREVIEW;

            // openCamera runs only from onSurfaceTextureAvailable or when isAvailable is true, so
            // the texture exists by the time the device opens.
            SurfaceTexture texture = textureView.getSurfaceTexture();

            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            //Get the available size for a JPEG in the current phone
            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            //used to loop over all available sizes later
            int maxImageWidthAspectRatioSize = (int) getResources().getDimension(R.dimen.max_width_image);
            // Halving the width limit quarters the allowed area. For example, with a dimension of
            // 2000 px MICROIMAGE allows 4,000,000 pixels and the other modes 1,000,000, where
            // 1280x720 fits but 1920x1080 does not.
            if (profileMode != SnapItem.ImageType.MICROIMAGE.ordinal()) {
                maxImageWidthAspectRatioSize /= 2;
            }

            Size[] jpegSizes = map.getOutputSizes(ImageFormat.JPEG);

            //choose the size for the end picture
            Size captureImageSize = chooseOptimalSize(jpegSizes, maxImageWidthAspectRatioSize * maxImageWidthAspectRatioSize);
            activity.setSquareSize(captureImageSize.getHeight());

            //Create reader to save the captured images
            imageReader = ImageReader.newInstance(captureImageSize.getWidth(),
                    captureImageSize.getHeight(), ImageFormat.JPEG, 2);

            // the image reader will deal with the storing in a new
            // backgroundhandler thread
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                // A new ImageSaver is posted for each image, so saving runs after this callback
                // returns, on the same background thread.
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    //get the frame the same way it was handled
                    //for the old camera
                    backgroundHandler.post(new ImageSaver(activity, imageReader.acquireNextImage()));
                }
            }, backgroundHandler);

            // configure the image reader output size and orientation
            //get the size for the camera preview
            Size[] surfaceSizes = map.getOutputSizes(SurfaceTexture.class);
            // The preview size is capped by the view's pixel area and not by its shape, so its
            // aspect ratio can differ from the view's.
            previewSize = chooseOptimalSize(surfaceSizes, textureView.getWidth() * textureView.getHeight());

            // We configure the size of default buffer to be the size of view
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            // The same Surface goes into the preview request and into the session's output list; a
            // request may only target surfaces the session was configured with.
            Surface surface = new Surface(texture);

            //Request the preview to the camera
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(surface);

            // Both outputs are configured up front, so a still can target the reader without
            // rebuilding the session. The null handler makes StateCallback run on the calling
            // thread's looper, which is the background thread because this method runs from
            // onOpened.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            // The camera is already closed
                            if (null == cameraDevice) {
                                return;
                            }

                            try {
                                // captureImage treats a non-null captureSession as the sign that
                                // capture is possible, so the field is published here before the
                                // repeating request starts.
                                captureSession = cameraCaptureSession;

                                // The preview runs in continuous picture focus until a tap or a
                                // capture switches the builder to AUTO.
                                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                                state = CaptureState.PREVIEW;
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                            // A failed configuration finishes the activity, and its onPause then
                            // closes the device and the reader.
                            activity.finish();
                        }
                    }, null
            );
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the size with the largest width whose area does not exceed maxAreaAllowed; between
     * equal widths the first listed wins, because the comparison is strict. Example: 1920x1080,
     * 1280x720 and 640x480 with a limit of 1,000,000 give 1280x720. If the array is empty or
     * nothing fits, the result is 0x0.
     */
    private Size chooseOptimalSize(Size[] cameraSizes, int maxAreaAllowed) {
        int newWidth = 0;
        int newHeight = 0;

        //get the max size from a camera2 size list only if is smaller than the needed area so we don't use a too big picture
        for (Size cameraSize : cameraSizes) {
            int width = cameraSize.getWidth();
            int height = cameraSize.getHeight();
            if (width > newWidth && width * height <= maxAreaAllowed) {
                newWidth = width;
                newHeight = height;
            }
        }

        //return the biggest size possible
        return new Size(newWidth, newHeight);
    }

    public Camera2Fragment() {
    }

    public static Camera2Fragment newInstance() {
        Camera2Fragment result = new Camera2Fragment();
        // setRetainInstance keeps this fragment object across activity recreation, so
        // onActivityCreated runs again on the same instance and rebuilds the texture view and the
        // listeners.
        result.setRetainInstance(true);
        return result;
    }

    /**
     * Waits up to 2.5 s for the open/close lock, then opens the first camera, in manager order,
     * whose facing suits profileMode, with callbacks on backgroundHandler. The lock stays held
     * until stateCallback fires, or is released below when no camera matches.
     */
    private void openCamera() {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // MICROIMAGE and CLINICAL take the first non-front camera. PROFILE_DOCTOR, and
                // PROFILE_PATIENT when SessionState's user has the PATIENT role, take the first
                // non-back camera. Any other mode takes the first camera listed, and a camera
                // whose facing is unknown is accepted in every case.
                if (profileMode == SnapItem.ImageType.MICROIMAGE.ordinal() ||
                        profileMode == SnapItem.ImageType.CLINICAL.ordinal()) {
                    // skip front facing cameras
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT)
                        continue;
                } else if (profileMode == SnapItem.ImageType.PROFILE_DOCTOR.ordinal() ||
                        (profileMode == SnapItem.ImageType.PROFILE_PATIENT.ordinal() &&
                                SessionState.getUser(activity).getRole() == UserProfile.UserRole.PATIENT)) {
                    // skip back facing cameras
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)
                        continue;
                }
                this.cameraId = id;
                // This call only starts the open; the device arrives later in
                // stateCallback.onOpened on the background thread.
                manager.openCamera(id, stateCallback, backgroundHandler);
                return;
            }

            // no matching camera was found
            cameraOpenCloseLock.release();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    /**
     * Turns a touch in view pixels into a square autofocus region in sensor coordinates and stores
     * it in meteringRegions. The builder settings take effect with the next request built from
     * requestBuilder.
     */
    private void focusAtPoint(float x, float y) {
            int pictureAreaDimension = previewSize.getHeight();

            // The square side is a fifth of the preview height: a 1920x1080 preview gives 1080 / 5
            // = 216.
            int squareAFArea = pictureAreaDimension / (4 + 1); //border square so division number should be bigger

            // the sensor is rotated relative to the view, so the view's y maps to the sensor's x
            float xRelativeToCenterSquare = y - squareAFArea / 2.0f;
            // Subtracting half the side centres the square on the touch. The offset is scaled from
            // preview to active-array pixels and clamped at 0. Example with a 1920x1080 preview
            // and a 4000x3000 array: a touch at x=500, y=800 gives newX = (800 - 108) / 1920 *
            // 4000 = 1441 and newY = (500 - 108) / 1080 * 3000 = 1088.
            int newX = Math.max((int) ((xRelativeToCenterSquare * 1.f / (previewSize.getWidth()) * activeArraySize.width())), 0);

            float yRelativeToCenterSquare = x - squareAFArea / 2.0f;
            int newY = Math.max((int) ((yRelativeToCenterSquare * 1.f / (previewSize.getHeight()) * activeArraySize.height())), 0);

            meteringRegions[0] = new MeteringRectangle(
                    newX,
                    newY,
                    newX + squareAFArea,
                    newY + squareAFArea,
                    MeteringRectangle.METERING_WEIGHT_MAX);


            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_AUTO);

            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRegions);

            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START);

            // After 3 s the task changes the shared builder on the background thread but submits
            // no request itself, so the reset applies to whatever request is built next.
            backgroundHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // While the activity's controls are disabled, the builder keeps AUTO and the
                    // tapped region.
                    if (!activity.controlsDisabled) {
                        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    }
                }
            }, 3000);
    }

    /**
     * Must run before openCamera, which passes backgroundHandler to the camera manager.
     */
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely runs the messages already due and drops delayed ones, such as a pending focus
        // reset from focusAtPoint. join then waits for the thread to end before the fields are
        // cleared.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs whether the first camera supports the Camera 2 API; always returns false.
     */
    public static boolean checkCamera2Support(Activity activity) {
        try {
            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            String[] ids = manager.getCameraIdList();
            // Only the first camera id is checked; with no cameras nothing is logged.
            if (ids.length > 0) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(ids[0]);

                Integer supportedLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

                // LEGACY has value 2, above FULL's 1, so the >= test alone would count it. The
                // explicit exclusion leaves FULL, LEVEL_3 and EXTERNAL, while LIMITED, at 0,
                // already fails the comparison.
                AppLogger.logInfo(activity, "camera2 supported: " + (supportedLevel != null
                        && supportedLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                        && supportedLevel >= CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL));
            }
        } catch (CameraAccessException e) {
            // Failures are only logged as warnings and are never thrown to the caller.
            AppLogger.logWarning(activity, e, Camera2Fragment.class,
                    "CameraAccessException at checking suuported Hardaware level in Camera2Fragment: "
                            + e.getMessage(), -1, "", AppLogger.ActionType.none,
                    SyncedRecord.EntityType.OTHER);
        } catch (Exception e) {
            AppLogger.logWarning(activity, e, Camera2Fragment.class,
                    "Exception at checking suuported Hardaware level in Camera2Fragment: "
                            + e.getMessage(), -1, "", AppLogger.ActionType.none,
                    SyncedRecord.EntityType.OTHER);
        }
        return false;
    }

    /**
     * Does nothing until the preview texture and the capture session exist. Otherwise it marks the
     * activity busy and starts a focus run whose results decide when the still is taken.
     */
    public void captureImage(View view) {
        try {
            //Make sure the camera preview and its session are available
            if (!textureView.isAvailable() || captureSession == null) {
                return;
            }

            activity.setBusy(true);

            //lock the focal
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRegions);

            // Of the two trigger values set on the builder, the request built below carries only
            // the last one, START, which begins a focus scan over meteringRegions.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START);

            // The state changes before the request is submitted, so the very first result handled
            // can already start the still.
            state = CaptureState.WAITING_AUTOFOCUS;

            captureSession.capture(requestBuilder.build(),
                    captureCallback,
                    backgroundHandler);

            // The repeating request keeps results flowing to captureCallback until focus settles.
            // The trigger went with the single capture; repeated, it would restart the focus run.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            captureSession.setRepeatingRequest(requestBuilder.build(),
                    captureCallback,
                    backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be a CameraActivity.
        activity = (CameraActivity) getActivity();
        // Get intent and check what we should to display
        profileMode = activity.getImageType();

        FrameLayout cameraView = (FrameLayout) activity.findViewById(R.id.camera_preview);

        // The TextureView is created in code inside the camera_preview frame. Its surface becomes
        // available after layout, which opens the camera through the listener set in onResume.
        textureView = new TextureView(activity);
        cameraView.addView(textureView);

        // Starts as one zero-size region, so captureImage has a region to send before any touch.
        meteringRegions = new MeteringRectangle[1];
        meteringRegions[0] = new MeteringRectangle(0,0,0,0,MeteringRectangle.METERING_WEIGHT_MAX);

        cameraView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are ignored while the activity's controls are disabled; only the lift
                // that ends a gesture moves the focus region.
                if (!activity.controlsDisabled) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_UP:
                            int x = (int)event.getX(), y = (int)event.getY();
                            focusAtPoint(x, y);
                            break;
                    }
                }
                // Returning true also consumes ACTION_DOWN, which keeps the later ACTION_UP of the
                // same gesture coming to this listener.
                return true;
            }
        });

        // Both capture buttons run the same captureImage.
        activity.findViewById(R.id.button_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureImage(view);
            }
        });

        activity.findViewById(R.id.button_capture_draggable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureImage(view);
            }
        });
    }

    @Override
    public void onPause() {
        try {
            // The blocking acquire waits for any camera open that is still in progress, since the
            // lock is released only in stateCallback. The session closes before the device, and
            // the reader closes last.
            cameraOpenCloseLock.acquire();
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != imageReader) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraOpenCloseLock.release();
        }

        stopBackgroundThread();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The thread must exist before openCamera can run, either below or from the listener.
        startBackgroundThread();

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        // A surface kept from before the pause fires no new callback, so the camera opens here.
        if (textureView.isAvailable()) {
            openCamera();
        }
    }
}
