// Stand-in for TensorFlow Lite's Interpreter (its runtime is native Android only). It loads the model file and
// computes each output value as a fixed linear function of all input values, with weights read from the model
// file's bytes: output[k] = mean over i of input[i] * w((7 i + 131 k + 1) mod L), w(j) = (byte[j] - 127.5) / 127.5.
// So the output follows the input (similar inputs give similar outputs) and never is a fixed answer.
package org.tensorflow.lite;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class Interpreter implements AutoCloseable {

    public static class Options {
        int numThreads = -1;
        boolean useNNAPI;
        final List<Delegate> delegates = new ArrayList<>();

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }

        public Options setUseNNAPI(boolean useNNAPI) {
            this.useNNAPI = useNNAPI;
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            delegates.add(delegate);
            return this;
        }
    }

    private float[] weights;

    public Interpreter(File modelFile) {
        this(modelFile, null);
    }

    /**
     * The options are ignored here, so thread count, NNAPI and delegates change nothing, unlike
     * TensorFlow Lite, where they choose how the model runs.
     */
    public Interpreter(File modelFile, Options options) {
        try {
            init(Files.readAllBytes(modelFile.toPath()));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the model file " + modelFile, e);
        }
    }

    public Interpreter(ByteBuffer byteBuffer) {
        this(byteBuffer, null);
    }

    /**
     * Any buffer is copied from position zero; TensorFlow Lite accepts only a MappedByteBuffer or
     * a direct buffer in native byte order.
     */
    public Interpreter(ByteBuffer byteBuffer, Options options) {
        ByteBuffer model = byteBuffer.duplicate();
        model.clear();
        byte[] bytes = new byte[model.capacity()];
        model.get(bytes);
        init(bytes);
    }

    private void init(byte[] model) {
        if (model.length == 0) {
            throw new IllegalArgumentException("The model is empty");
        }
        weights = new float[model.length];
        for (int i = 0; i < model.length; i++) {
            weights[i] = ((model[i] & 0xFF) - 127.5f) / 127.5f;
        }
    }

    /**
     * Outputs must be float arrays, nested to any depth, and no shape is checked against the
     * model, unlike TensorFlow Lite, which also takes buffers as outputs.
     */
    public void run(Object input, Object output) {
        if (weights == null) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
        List<Float> values = new ArrayList<>();
        flatten(input, values);
        if (values.isEmpty()) {
            throw new IllegalArgumentException("Input is empty");
        }
        int outputs = countOutputs(output);
        float[] result = new float[outputs];
        int n = values.size();
        int length = weights.length;
        for (int k = 0; k < outputs; k++) {
            double sum = 0;
            long index = 131L * k + 1;
            for (int i = 0; i < n; i++) {
                sum += values.get(i) * weights[(int) (index % length)];
                index += 7;
            }
            result[k] = (float) (sum / n);
        }
        fill(output, result, new int[]{0});
    }

    /** Input values: a ByteBuffer of floats (read from its start, as TensorFlow Lite does), or numeric arrays. */
    private static void flatten(Object input, List<Float> values) {
        if (input instanceof ByteBuffer) {
            ByteBuffer buffer = ((ByteBuffer) input).duplicate().order(((ByteBuffer) input).order());
            buffer.clear();
            FloatBuffer floats = buffer.asFloatBuffer();
            while (floats.hasRemaining()) {
                values.add(floats.get());
            }
        } else if (input instanceof float[]) {
            for (float v : (float[]) input) values.add(v);
        } else if (input instanceof int[]) {
            for (int v : (int[]) input) values.add((float) v);
        } else if (input instanceof byte[]) {
            for (byte v : (byte[]) input) values.add((float) (v & 0xFF));
        } else if (input instanceof Object[]) {
            for (Object o : (Object[]) input) flatten(o, values);
        } else {
            throw new IllegalArgumentException("DataType error: cannot resolve DataType of " + input);
        }
    }

    private static int countOutputs(Object output) {
        if (output instanceof float[]) {
            return ((float[]) output).length;
        } else if (output instanceof Object[]) {
            int count = 0;
            for (Object o : (Object[]) output) count += countOutputs(o);
            return count;
        }
        throw new IllegalArgumentException("Output must be a float array, not " + output);
    }

    private static void fill(Object output, float[] result, int[] next) {
        if (output instanceof float[]) {
            float[] leaf = (float[]) output;
            for (int i = 0; i < leaf.length; i++) leaf[i] = result[next[0]++];
        } else {
            for (int i = 0; i < Array.getLength(output); i++) fill(Array.get(output, i), result, next);
        }
    }

    @Override
    public void close() {
        weights = null;
    }
}
