package com.wellelor;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;

/**
 * An interface to perform inference with a TensorFlow Lite model
 *
 * We don't return prediction scores of classes but only the embedded output
 *
 */



public class TensorFlowLiteClassifier {

    /** model parameters**/
    public static final int IMAGE_SIZE = 96;
    /**
     * Maps 0..255 channel values to 0 up to about 0.996, since 255 / 256 = 0.996.
     */
    private static final float IMAGE_STD = 256.0f;

    /** device options **/
    public enum Device {
        CPU, NNAPI, GPU
    }

    /* bytes per float channel value */
    private final int NUM_BYTES_PER_CHANNEL = 4;

    /** Options for configuring the Interpreter. */
    private final Interpreter.Options tfliteOptions;

    /** GPU delegate, only used on the GPU device. **/
    private GpuDelegate gpuDelegate = null;

    /** Number of images per input batch. */
    private static final int DIM_BATCH_SIZE = 1;

    /** Number of channels per pixel (RGB). */
    private static final int DIM_PIXEL_SIZE = 3;

    /** Pre-allocated buffers for storing image data in. */
    private int[] intValues;

    /** Input buffer holding the image data. */
    private ByteBuffer imgData = null;

    /** The memory-mapped model file. */
    private MappedByteBuffer tfliteModel;

    /** Interpreter that runs the model. */
    private Interpreter tflite;

    /** Options for configuring the pre-allocated buffer for storing result data in. */
    private float[][] resultvector = null;



    TensorFlowLiteClassifier(Activity activity) throws IOException {
        tfliteOptions = new Interpreter.Options();
        tfliteModel = loadModelFile(activity);
        Device device = Device.CPU;

        switch (device) {
            case NNAPI:
                tfliteOptions.setUseNNAPI(true);
                break;
            case GPU:
                gpuDelegate = new GpuDelegate();
                tfliteOptions.addDelegate(gpuDelegate);
                break;
        }

        tfliteOptions.setNumThreads(4);
        tflite = new Interpreter(tfliteModel, tfliteOptions);

        // initialize an Input Configuration in RGB format of 96x96x3
        imgData = ByteBuffer.allocateDirect(DIM_BATCH_SIZE * IMAGE_SIZE * IMAGE_SIZE * DIM_PIXEL_SIZE * NUM_BYTES_PER_CHANNEL);
        // The interpreter reads floats in native byte order; the buffer holds 1*96*96*3*4 = 110592
        // bytes.
        imgData.order(ByteOrder.nativeOrder());

    }

    public float[][] recognizeImage(final Bitmap bitmap) {
        float[] floatArray;
        convertBitmapToByteBuffer(bitmap);

        ByteArrayInputStream bais = new ByteArrayInputStream(imgData.array());
        DataInputStream dis = new DataInputStream(bais);

        floatArray = new float[imgData.array().length / 4]; // 4 bytes per float
        for (int i = 0; i < floatArray.length; i++) {
            try {
                floatArray[i] = dis.readFloat();
            } catch (IOException e) {
                break;
            }
        }
        runInference();
        return resultvector;
    }

    /**
     * Memory-map the model file in Assets.
     */
    private MappedByteBuffer loadModelFile(Activity activity) throws IOException {
        // Assets sit inside the APK, so only the asset's slice is mapped, from its start offset
        // for its declared length.
        try (AssetFileDescriptor fileDescriptor = activity.getAssets().openFd("smartsnap_s26_m01_94.tflite");
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        }
    }

    /**
     * Writes Image data into a ByteBuffer.
     */
    private void convertBitmapToByteBuffer(Bitmap bitmap) {
        if (imgData == null) {
            return;
        }
        // Rewinds so each call overwrites the previous image from the start.
        imgData.rewind();
        intValues = new int[IMAGE_SIZE * IMAGE_SIZE];
        // The bitmap must be exactly IMAGE_SIZE by IMAGE_SIZE: more pixels do not fit intValues
        // and getPixels throws, fewer leave trailing zero pixels.
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Convert the image to floating point.
        int pixel = 0;

        // RGB format of image
        for (int i = 0; i < IMAGE_SIZE; ++i) {
            for (int j = 0; j < IMAGE_SIZE; ++j) {
                final int val = intValues[pixel++];
                // Channels go in R, G, B order from the packed ARGB int; alpha is dropped.
                imgData.putFloat((((val >> 16) & 0xFF)) / IMAGE_STD);
                imgData.putFloat((((val >> 8) & 0xFF)) / IMAGE_STD);
                imgData.putFloat((((val) & 0xFF)) / IMAGE_STD);
            }
        }
    }

    private void runInference() {
        // A new array per call, so vectors returned by earlier calls are not overwritten.
        resultvector = new float[1][512]; // 512 embedded vector size as final output

        tflite.run(imgData, resultvector);
    }

}
