package com.wellelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.util.SparseArray;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Camera stand-in for the tests: there is no camera on the JVM, so these Robolectric shadows make every picture and
 * every analysed frame from {@link #frame}, a bitmap the test draws. CameraX: the provider binds a camera whose
 * controls accept every call, ImageCapture writes the frame as a JPEG to the requested file and reports it saved,
 * ImageAnalysis hands the frame to the analyzer. android.hardware.Camera: Robolectric's ShadowCamera, whose
 * takePicture here hands the frame's JPEG to the picture callback. Mobile Vision (stubs/java): the detector stand-in
 * reads no frames, so {@link #seeBarcode} hands what it would detect to the processor the app gave it.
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

    /** The barcode scanner's detector finds a barcode with the given value in the frame. */
    @SuppressWarnings("unchecked")
    static void seeBarcode(BarcodeScanner scanner, String value) {
        Object detector = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "cameraSource"), "detector");
        SparseArray<Barcode> found = new SparseArray<>();
        found.put(1, new Barcode(Barcode.ALL_FORMATS, value, value, 0, new Rect(100, 100, 500, 200)));
        ((Detector.Processor<Barcode>) ReflectionHelpers.getField(detector, "processor"))
                .receiveDetections(new Detector.Detections<>(found, true));
    }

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
