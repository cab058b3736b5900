// Stand-in for PyTorch Mobile's Tensor (its runtime is native Android only): a float tensor over a FloatBuffer.
package org.pytorch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

public final class Tensor {

    private final FloatBuffer data;
    private final long[] shape;

    private Tensor(FloatBuffer data, long[] shape) {
        this.data = data;
        this.shape = shape.clone();
    }

    public static FloatBuffer allocateFloatBuffer(int numElements) {
        return ByteBuffer.allocateDirect(numElements * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Only the capacity is checked here; PyTorch also rejects negative dimensions and buffers that
     * are not direct or not in native byte order.
     */
    public static Tensor fromBlob(FloatBuffer data, long[] shape) {
        long numel = numel(shape);
        if (data.capacity() != numel) {
            throw new IllegalArgumentException("Inconsistent data capacity:" + data.capacity()
                    + " and shape number elements:" + numel + " shape:" + Arrays.toString(shape));
        }
        return new Tensor(data, shape);
    }

    public static Tensor fromBlob(float[] data, long[] shape) {
        FloatBuffer buffer = allocateFloatBuffer(data.length);
        buffer.put(data);
        return fromBlob(buffer, shape);
    }

    public static long numel(long[] shape) {
        long result = 1;
        for (long s : shape) result *= s;
        return result;
    }

    public long[] shape() {
        return shape.clone();
    }

    public long numel() {
        return numel(shape);
    }

    public float[] getDataAsFloatArray() {
        FloatBuffer all = data.duplicate();
        all.clear();
        float[] result = new float[all.capacity()];
        all.get(result);
        return result;
    }
}
