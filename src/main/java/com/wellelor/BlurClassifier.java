/*
 * Classifies a bitmap as clear or blurry with a PyTorch Lite model. classify writes the normalized
 * image into one float buffer, and the reusable input tensor wraps that buffer. runInference then
 * runs the model, turns its two scores into probabilities with softmax and compares the blurry
 * probability with the threshold. The result carries the label, that probability and the elapsed
 * milliseconds. Every call writes the same buffer, so calls must not overlap.
 */
package com.wellelor;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.nio.FloatBuffer;

import org.pytorch.IValue;
import org.pytorch.LiteModuleLoader;
import org.pytorch.Module;
import org.pytorch.Tensor;
import org.pytorch.torchvision.TensorImageUtils;

public class BlurClassifier {

    private static final String[] labels = {"clear", "blurry"};

    private final Module module;
    private final int inputSize;
    private final FloatBuffer inputBuffer;
    private final Tensor inputTensor;
    private final float threshold;

    public BlurClassifier(String moduleFileAbsoluteFilePath, int inputSize, float threshold) {
        module = LiteModuleLoader.load(moduleFileAbsoluteFilePath);
        this.inputSize = inputSize;
        // The tensor is built once over this buffer with shape 1×3×size×size, so refilling the
        // buffer changes the model input without any new allocation.
        inputBuffer = Tensor.allocateFloatBuffer(3 * inputSize * inputSize);
        inputTensor = Tensor.fromBlob(inputBuffer, new long[]{1, 3, inputSize, inputSize});
        this.threshold = threshold;
    }

    private Result runInference(long startTime) {
        final Tensor outputTensor = module.forward(IValue.from(inputTensor)).toTensor();
        final float[] scores = outputTensor.getDataAsFloatArray();

        final float[] probs = softmax(scores);

        int index;
        // Index 1 is read as the blurry class, matching labels. The probability must exceed the
        // threshold, so with a threshold of 0.5 a probability of exactly 0.5 yields clear.
        final float blurryProb = probs[1];
        if (blurryProb > threshold) {
            index = 1;
        } else {
            index = 0;
        }

        final String topLabel = labels[index];
        final long entTime = SystemClock.elapsedRealtime();
        return new Result(topLabel, blurryProb, entTime - startTime);
    }

    static class Result {
        public final String label;
        public final float score;
        public final long elapsedMs;

        public Result(String label, float score, long elapsedMs) {
            this.label = label;
            this.score = score;
            this.elapsedMs = elapsedMs;
        }
    }

    /**
     * Subtracts the larger of the first two scores before exponentiating to keep values small, so
     * it needs at least two scores. Example: [1, 3] gives exps of about 0.135 and 1, summing to
     * 1.135, so the probabilities are about 0.12 and 0.88.
     */
    private float[] softmax(float[] arr) {
        final int len = arr.length;
        float max = Math.max(arr[0], arr[1]);
        float sum = 0;

        float[] resultArray = new float[arr.length];

        for (int i = 0; i < len; i++) {
           resultArray[i] = (float) Math.pow(Math.E, (arr[i] - max));
        }

        for (int i = 0; i < len; i++) {
            sum += resultArray[i];
         }

        float[] scores = new float[len];

        for (int i = 0; i < len; i++) {
            scores[i] = resultArray[i] / sum;
        }

        return scores;
    }

    public Result classify(Bitmap bitmap) {
        // Timing starts before preprocessing, so elapsedMs covers bitmap conversion as well as
        // inference.
        final long startTime = SystemClock.elapsedRealtime();
        // Reads only the top-left inputSize square of the bitmap, normalizes it with the
        // torchvision mean and std, and writes it into the shared buffer at offset 0.
        TensorImageUtils.bitmapToFloatBuffer(bitmap, 0, 0, inputSize, inputSize,
                TensorImageUtils.TORCHVISION_NORM_MEAN_RGB, TensorImageUtils.TORCHVISION_NORM_STD_RGB, inputBuffer, 0);
        return runInference(startTime);
    }
}
