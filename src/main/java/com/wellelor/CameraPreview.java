/*
 * Shows a live preview of an android.hardware.Camera on a surface and adjusts it for capture. The
 * constructor picks focus mode, preview size and picture size, caches the resulting Parameters and
 * registers for surface callbacks. surfaceCreated then starts the preview, and surfaceDestroyed
 * stops and releases the camera. focusAt, adjustZoom and setFlashMode edit the same cached
 * Parameters and push it back, and the constructor, focus, zoom and surface callbacks hold
 * CameraActivity.cameraLock, shared with the activity.
 */
package com.wellelor;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drmolescope.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
    private SurfaceHolder holder;
    /**
     * Null once released by surfaceDestroyed or detached by release(); the guarded methods then do
     * nothing.
     */
    private Camera camera;

    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    /**
     * Cached copy set in the constructor, and later changes go through it rather than fresh values
     * from the camera; null when the camera was null at construction.
     */
    private Camera.Parameters parameters;
    /**
     * Zoom multiplier for pinch steps, clamped to [1, 4] at the start of each adjustZoom.
     */
    private float zoomLevel;
    /**
     * Scale from the previous adjustZoom call, compared to tell zooming in from zooming out.
     */
    private float lastScale;


    /**
     * ratio times screen width sets the preview area limit, and result is passed to
     * setDisplayOrientation.
     */
    public CameraPreview(CameraActivity context, Camera theCamera, int ratio, int result)
    {
        super(context);

        camera = theCamera;

        synchronized (CameraActivity.cameraLock)
        {
            if (camera != null)
            {
                parameters = camera.getParameters();

                List<String> focusModes = parameters.getSupportedFocusModes();
                // Continuous picture focus is preferred, then continuous video, then auto; if none
                // is supported the camera's default stays.
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }

                //Set preview dimension to 4:3 ratio, pick the one with greatest resolution, skipping 1392 width
                List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                // The limit is compared with width × height, so it is an area: ratio 2000 on a
                // 1080-px-wide screen allows sizes up to 2,160,000 pixels.
                Camera.Size bestSize = chooseBestSize(sizes, ratio * context.getResources().getDisplayMetrics().widthPixels);

                if (bestSize.width > 0 && bestSize.height > 0)
                {
                    parameters.setPreviewSize(bestSize.width, bestSize.height);
                }

                //Set picture size limited by the image type, pick the one with greatest resolution
                int maxWidth = (int) getResources().getDimension(R.dimen.max_width_image);
                // Body part images double the dimension limit, micro images keep it and any other
                // mode halves it. Squaring it gives the picture area limit, e.g. 1000 px becomes
                // 2000 × 2000 = 4,000,000 for body parts or 500 × 500 = 250,000 for others.
                if (context.getCaptureMode() == SnapItem.ImageType.BODY_PART_IMAGE.ordinal())
                {
                    maxWidth *= 2;
                }
                else if (context.getCaptureMode() != SnapItem.ImageType.MICROIMAGE.ordinal())
                {
                    maxWidth = (int)(maxWidth / 2f);
                }

                sizes = parameters.getSupportedPictureSizes();
                Camera.Size pictureSize = chooseBestSize(sizes, maxWidth * maxWidth);
                // A 0 × 0 result means nothing fit, so the camera keeps its current size;
                // setSquareSize still gets the height, which is then 0.
                if (pictureSize.width > 0 && pictureSize.height > 0)
                {
                    parameters.setPictureSize(pictureSize.width, pictureSize.height);
                }
                context.setSquareSize(pictureSize.height);

                camera.setParameters(parameters);
                camera.setDisplayOrientation(result);

                // Install a SurfaceHolder.Callback so we get notified when the
                // underlying surface is created and destroyed.
                holder = getHolder();
                holder.addCallback(this);
            }
        }
    }

    /**
     * Returns the widest size within maxSize pixels whose long-to-short side ratio is within 0.10
     * of 4:3, skipping width 1392. If none qualifies it takes the widest within the area
     * regardless of ratio, and if still none, 0 × 0. Taking the larger of w/h and h/w makes
     * portrait and landscape sizes compare alike: 1600 × 1200 (1.333) passes with maxSize
     * 2,000,000, while 1920 × 1080 (1.778) can only be a fallback.
     */
    private Camera.Size chooseBestSize(List<Camera.Size> sizes, int maxSize)
    {
        int width = 0, height = 0;
        int w, h, size;
        float aspectRatio;
        for (Camera.Size theSize : sizes)
        {
            w = theSize.width;
            h = theSize.height;
            aspectRatio = w * 1.0f / h;
            aspectRatio = Math.max(aspectRatio, h * 1.0f / w);
            //4:3 ratio
            float ratio = 1.3333334f;
            double maxAspectRatioDiff = 0.10;
            // Only a strictly wider size replaces the current pick, so the first of equal widths
            // wins.
            if ((Math.abs(aspectRatio - ratio) <= maxAspectRatioDiff) && (w != 1392 && w > width) && ((size = w*h) <= maxSize))
            {
                width = w;
                height = h;
            }
        }
        if (width == 0 && height == 0) //fallback to pick the big one without 4:3 ratio condition
        {
            for (Camera.Size theSize : sizes)
            {
                w = theSize.width;
                h = theSize.height;
                if ((w != 1392 && w > width) && ((size = w*h) <= maxSize))
                {
                    width = w;
                    height = h;
                }
            }
        }
        // Size is an inner class of Camera, so it is built through the camera instance.
        return camera.new Size(width, height);
    }

    //area relative to preview, in screen coordinate: x touched coordinate, y touched coordinate
    public void focusAt(final int x, final int y)
    {
        // Maps a square of thumbnail_size pixels centred on the touch into the camera's
        // -1000..1000 area space. Example: a 1000-px-wide view, x = 500 and a 100-px square give
        // left 450, so 450 × 2000 / 1000 − 1000 = −100, and right 100.
        synchronized (CameraActivity.cameraLock)
        {
            if (camera != null)
            {
                // Stops any running focus so the new area takes effect.
                camera.cancelAutoFocus();

                //side length of touched area in px
                final int focusAreaSize = (int) getResources().getDimension(R.dimen.thumbnail_size);

                int left = x - focusAreaSize/2;
                int top = y - focusAreaSize/2;

                //Rect in screen coordinate
                final Rect touchRect = new Rect(left, top, left+focusAreaSize, top+focusAreaSize);

                //Rect [-1000,1000] in camera coordinate
                final Rect targetRect = new Rect(touchRect.left * 2000/getWidth() - 1000, touchRect.top * 2000/getHeight() - 1000, touchRect.right * 2000/getWidth() - 1000, touchRect.bottom * 2000/getHeight() - 1000);

                List<String> focusModes = parameters.getSupportedFocusModes();

                //Focus on targetArea and setMeteringAreas for exposure so that exposure is based only on targetArea and not entire image taken
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    List<Camera.Area> list = new ArrayList<>();
                    // A square reaching past the view edge maps outside -1000..1000 and is
                    // dropped; auto focus still runs, and any areas set earlier stay in the
                    // parameters.
                    if (targetRect.left >= -1000 && targetRect.top >= -1000 && targetRect.right <= 1000 && targetRect.bottom <= 1000 && targetRect.left <= targetRect.right && targetRect.top <= targetRect.bottom)
                    {
                        list.add(new Camera.Area(targetRect, 1000));
                        // Areas are set only where the device reports support for them; focus and
                        // metering share one list with weight 1000.
                        if (parameters.getMaxNumFocusAreas() > 0)
                        {
                            parameters.setFocusAreas(list);
                        }
                        if (parameters.getMaxNumMeteringAreas() > 0)
                        {
                            parameters.setMeteringAreas(list);
                        }
                    }
                }

                camera.setParameters(parameters);
                // The result is ignored; the callback only completes the autoFocus call.
                camera.autoFocus(new Camera.AutoFocusCallback()
                {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera)
                    {
                        //do nothing
                    }
                });
            }
        }
    }

    //Adjust zoom from scale changes, a scale of 0 resets the zoom
    public void adjustZoom(float scale, float step)
    {
        synchronized (CameraActivity.cameraLock)
        {
            if (camera != null && parameters.isZoomSupported())
            {
                int maxZoom = parameters.getMaxZoom();
                int zoom = parameters.getZoom();

                //clamp zoom level to [1, 4]
                zoomLevel = Math.max(1f, Math.min(zoomLevel, 4f));
                // Each step changes the zoom index by zoomLevel × step, truncated and clamped to
                // [0, maxZoom], then zoomLevel is multiplied by step so repeated pinches speed up
                // until the clamp. Example with step 2 from zoom 10: zoomLevel 1 gives 12, then 2
                // gives 16, then 4 gives 24; the next call clamps 8 back to 4. An equal scale
                // leaves the index as it is but still multiplies zoomLevel.
                if (scale == 0)
                {
                    zoom = 0;
                }
                else if (scale > lastScale)
                {
                    zoom = (int) (zoom + zoomLevel*step);
                }
                else if (scale < lastScale)
                {
                    zoom = (int) (zoom - zoomLevel*step);
                }
                zoom = Math.max(0, Math.min(zoom, maxZoom));

                lastScale = scale;
                zoomLevel *= step;
                parameters.setZoom(zoom);
                camera.setParameters(parameters);
            }
        }
    }

    /**
     * Only drops this view's reference without calling stopPreview or Camera.release, and
     * surfaceDestroyed then skips them.
     */
    public void release()
    {
        //Detach the camera so this preview no longer uses it
        camera = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Height = width × preview width / preview height because the preview size is given in
        // landscape; a 1080-px width with a 1600 × 1200 preview gives 1440.
        setMeasuredDimension(width, (int) (width * ((float)parameters.getPreviewSize().width/parameters.getPreviewSize().height)));
    }

    public void setFlashMode(String newFlashMode)
    {
        try
        {
            // Failures, including a detached camera or an unsupported mode, are logged rather than
            // thrown.
            parameters.setFlashMode(newFlashMode);
            camera.setParameters(parameters);
        }
        catch(Exception e)
        {
            AppLogger.logWarning(getContext(), e, getClass(), "Exception at setFlashMode in CameraPreview: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        try
        {
            synchronized (CameraActivity.cameraLock)
            {
                if (camera != null)
                {
                    // The holder must be bound before startPreview; an IOException from binding is
                    // logged and the preview stays off.
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                }
            }
        }
        catch (IOException e)
        {
            AppLogger.logWarning(getContext(), e, getClass(), "IOException at surfaceCreated in CameraPreview: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
        // nothing to do
    }

    //Release the camera since only one app can use the camera at a time.
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        try
        {
            // Holds cameraLock so focus or zoom calls cannot reach the camera while it is being
            // released.
            synchronized (CameraActivity.cameraLock)
            {
                if (camera != null)
                {
                    // call stopPreview() to stop updating the preview surface.
                    camera.stopPreview();

                    // release the camera for use by other applications.
                    camera.setPreviewCallback(null);
                    camera.release();
                    camera = null;
                }
            }
        }
        catch (Exception e)
        {
            AppLogger.logWarning(getContext(), e, getClass(), "Exception at surfaceDestroyed in CameraPreview: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }
}
