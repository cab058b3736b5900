// Stand-in for PyTorch Mobile's torchvision TensorImageUtils: writes a bitmap's pixels, normalized per channel,
// into a float buffer in CHW order (all red values, then green, then blue).
package org.pytorch.torchvision;

import android.graphics.Bitmap;

import java.nio.FloatBuffer;

public final class TensorImageUtils {

    public static final float[] TORCHVISION_NORM_MEAN_RGB = new float[]{0.485f, 0.456f, 0.406f};
    public static final float[] TORCHVISION_NORM_STD_RGB = new float[]{0.229f, 0.224f, 0.225f};

    /**
     * The mean and standard deviation arrays are not checked here; PyTorch throws
     * IllegalArgumentException unless each holds exactly three values.
     */
    public static void bitmapToFloatBuffer(Bitmap bitmap, int x, int y, int width, int height,
                                           float[] normMeanRGB, float[] normStdRGB,
                                           FloatBuffer outBuffer, int outBufferOffset) {
        if (outBuffer.capacity() < outBufferOffset + 3 * width * height) {
            throw new IllegalStateException("Buffer underflow");
        }
        int pixelsCount = height * width;
        int[] pixels = new int[pixelsCount];
        bitmap.getPixels(pixels, 0, width, x, y, width, height);
        int offsetG = pixelsCount;
        int offsetB = 2 * pixelsCount;
        for (int i = 0; i < pixelsCount; i++) {
            int c = pixels[i];
            float r = ((c >> 16) & 0xff) / 255.0f;
            float g = ((c >> 8) & 0xff) / 255.0f;
            float b = (c & 0xff) / 255.0f;
            outBuffer.put(outBufferOffset + i, (r - normMeanRGB[0]) / normStdRGB[0]);
            outBuffer.put(outBufferOffset + offsetG + i, (g - normMeanRGB[1]) / normStdRGB[1]);
            outBuffer.put(outBufferOffset + offsetB + i, (b - normMeanRGB[2]) / normStdRGB[2]);
        }
    }
}
