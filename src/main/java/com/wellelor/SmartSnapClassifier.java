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

/** Classifies a snap image using a {@link Interpreter}. */
public class SmartSnapClassifier {

    /** Which accelerator to use. */
    public enum AcceleratorType {
        CPU,
        NNAPI,
        GPU
    }

    /**
     * The model takes 96x96 RGB input.
     */
    private static final int INPUT_SIZE_X = 96;
    private static final int INPUT_SIZE_Y = 96;

    /** An instance of the driver class to run model inference with TensorFlow Lite. */
    private Interpreter interpreter;

    /** A ByteBuffer to hold image data, to be feed into Tensorflow Lite as inputs. */
    private ByteBuffer inputBuffer = null;

    /** Number of threads for the interpreter. */
    private final int numThreads = 4;

    /** Options for configuring the Interpreter. */
    private final Interpreter.Options interpreterOptions =
        new Interpreter.Options();

    /** Optional GPU delegate for accleration. */
    private GpuDelegate gpuDelegate = null;

    /** output. */
    private float[][] output = null;

    /** model-file. */
    private MappedByteBuffer modelBuffer;

    /** Initializes a {@code SmartSnapClassifier}. */
    SmartSnapClassifier(Activity activity) throws IOException {
        // create model-buffer
        modelBuffer = loadModelFile(activity);

        // create default interpreter
        AcceleratorType device = AcceleratorType.CPU;
        // NNAPI switches on Android's Neural Networks API. GPU attaches a delegate that the
        // options keep.
        switch (device) {
            case NNAPI:
                interpreterOptions.setUseNNAPI(true);
                break;

            case GPU:
                gpuDelegate = new GpuDelegate();
                interpreterOptions.addDelegate(gpuDelegate);
                break;

            case CPU:
                break;
        }
        interpreterOptions.setNumThreads(numThreads);
        interpreter = new Interpreter(modelBuffer, interpreterOptions);

        // Creates the input buffer.
        inputBuffer = ByteBuffer.allocate(4 * INPUT_SIZE_X * INPUT_SIZE_Y * 3);
        inputBuffer.order(ByteOrder.nativeOrder());
    }

    /** Writes Image data into a {@code ByteBuffer}. */
    private void fillInputBuffer(Bitmap bitmap) {
        if (inputBuffer == null) {
            return;
        }
        // rewind lets every call refill the buffer from the start.
        inputBuffer.rewind();
        int[] intValues = new int[INPUT_SIZE_X * INPUT_SIZE_Y];
        // The bitmap must be at most 96x96. getPixels writes width × height ints into a 9216-entry
        // array.
        bitmap.getPixels(
            intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int pixel = 0;
        for (int i = 0; i < INPUT_SIZE_X; i++) {
            for (int j = 0; j < INPUT_SIZE_Y; j++) {
                final int val = intValues[pixel++];
                // Float model
                inputBuffer.putFloat(((val >> 16) & 0xFF) / 256.0f);
                inputBuffer.putFloat(((val >> 8) & 0xFF) / 256.0f);
                inputBuffer.putFloat((val & 0xFF) / 256.0f);
            }
        }
    }

    /** Memory-map the model file in Assets. */
    private MappedByteBuffer loadModelFile(Activity activity) {
        try (
            // get hold of our asset
            AssetFileDescriptor fd = activity.getAssets().openFd("smartsnap_s26_m01_94.tflite");
            // open it
            FileInputStream inputStream = new FileInputStream(fd.getFileDescriptor());
            // prepare memory-map
            FileChannel fileChannel = inputStream.getChannel()) {
            // find where it begins
            long startOffset = fd.getStartOffset();
            // find how long it is
            long declaredLength = fd.getDeclaredLength();
            // run the memory-mapping
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        } catch(Throwable t) {
            // Any failure is rethrown undeclared; the constructor declares the IOException a
            // missing asset raises.
            throw sneakyThrow(t);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so checked throwables escape undeclared. It never
        // returns; the return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }

    /** Runs inference and stores the results in {@code output}. */
    private void runInference() {
        // This is where we're actually invoking the interpreter.
        output = new float[1][512];
        // A fresh 1x512 array per call keeps earlier returned results from being overwritten. The
        // model must produce 512 outputs.
        interpreter.run(inputBuffer, output);
    }

    /** This method should be called to convert and classify image. */
    public float[][] classify(Bitmap img) {
        // first convert Bitmap to ByteBuffer
        fillInputBuffer(img);

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(inputBuffer.array());
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        int NumberOfValues = inputBuffer.array().length / 4;

        float[] array = new float[NumberOfValues];

        for (int i = 0; i < NumberOfValues; i++){
            try {
                array[i] = dataInputStream.readFloat();
            } catch (IOException e) {
                break;
            }
        }

        // here, we got bytes converted into floats
        runInference();
        return output;
    }
}
