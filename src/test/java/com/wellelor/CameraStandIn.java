package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Camera stand-in for the tests: there is no camera on the JVM, so these Robolectric shadows make every picture and
 * every analysed frame from {@link #frame}, a bitmap the test draws. CameraX: the provider binds a camera whose
 * controls accept every call, ImageCapture writes the frame as a JPEG to the requested file and reports it saved,
 * ImageAnalysis hands the frame to the analyzer. android.hardware.Camera: Robolectric's ShadowCamera, whose
 * takePicture here hands the frame's JPEG to the picture callback, and {@link #preview} hands the frame to the
 * preview callback of the camera in preview (as the Mobile Vision camera source of stubs/java uses it).
 */
public final class CameraStandIn {
    /** What the lens sees. */
    public static Bitmap frame;

    public static final Class<?>[] SHADOWS = {
            CameraXProvider.class, CameraXCapture.class, CameraXAnalysis.class, LegacyCamera.class};

    private CameraStandIn() {
    }

    static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** A camera, its controls and info, and an analysed frame: every call is accepted, futures are done at once. */
    @SuppressWarnings("unchecked")
    static <T> T device(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            switch (method.getName()) {
                case "getWidth": return frame.getWidth();
                case "getHeight": return frame.getHeight();
                case "getFormat": return ImageFormat.FLEX_RGBA_8888;
                case "toBitmap": return frame.copy(Bitmap.Config.ARGB_8888, false);
                case "getLensFacing": return CameraSelector.LENS_FACING_BACK;
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                default: break;
            }
            if (r.isInterface() && r.getName().startsWith("androidx.camera.core.")) return device(r);
            if (r == ListenableFuture.class) return Futures.immediateFuture(null);
            if (r == float.class) return 1f;
            if (r == int.class) return 0;
            if (r == boolean.class) return false;
            return null;
        });
    }

    /**
     * The activity's camera preview shows the frame: its surfaces are made (as the window does on a device; Robolectric
     * makes none), then one preview frame (NV21 at the preview size) goes to the callback of the legacy camera in preview.
     */
    static void preview(Activity activity) {
        for (View view : SubmissionJobsTest.views(activity.getWindow().getDecorView())) {
            if (view instanceof SurfaceView) {
                SurfaceHolder holder = ((SurfaceView) view).getHolder();
                for (SurfaceHolder.Callback callback : new ArrayList<>(((ShadowSurfaceView) Shadow.extract(view))
                        .getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
        }
        Camera.Size size = inPreview.getParameters().getPreviewSize();
        int[] argb = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(argb, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int c = argb[y * frame.getHeight() / size.height * frame.getWidth() + x * frame.getWidth() / size.width];
                nv21[y * size.width + x] = (byte) ((77 * ((c >> 16) & 255) + 150 * ((c >> 8) & 255) + 29 * (c & 255)) >> 8);
            }
        }
        ((ShadowCamera) Shadow.extract(inPreview)).invokePreviewCallback(nv21);
    }

    private static Camera inPreview;

    @Implements(ProcessCameraProvider.class)
    public static class CameraXProvider {
        @Implementation
        protected static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
            return Futures.immediateFuture(Shadow.newInstanceOf(ProcessCameraProvider.class));
        }

        @Implementation
        protected androidx.camera.core.Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
            return device(androidx.camera.core.Camera.class);
        }

        @Implementation
        protected void unbindAll() {
        }
    }

    @Implements(ImageCapture.class)
    public static class CameraXCapture {
        @Implementation
        protected void takePicture(ImageCapture.OutputFileOptions options, Executor executor, ImageCapture.OnImageSavedCallback callback) {
            try (FileOutputStream out = new FileOutputStream(options.getFile())) {
                out.write(jpeg());
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            executor.execute(() -> callback.onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(options.getFile()))));
        }
    }

    @Implements(ImageAnalysis.class)
    public static class CameraXAnalysis {
        @Implementation
        protected void setAnalyzer(Executor executor, ImageAnalysis.Analyzer analyzer) {
            executor.execute(() -> analyzer.analyze(device(androidx.camera.core.ImageProxy.class)));
        }
    }

    @Implements(Camera.class)
    public static class LegacyCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        protected void startPreview() {
            super.startPreview();
            inPreview = camera;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            takePicture(shutter, raw, null, jpegCallback);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview,
                                   Camera.PictureCallback jpegCallback) {
            if (shutter != null) shutter.onShutter();
            if (jpegCallback != null) jpegCallback.onPictureTaken(jpeg(), camera);
        }
    }
}
