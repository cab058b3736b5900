// Stand-in for TensorFlow Lite's GpuDelegate: no GPU here, so the stand-in Interpreter computes on the CPU.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate, AutoCloseable {

    @Override
    public long getNativeHandle() {
        return 0;
    }

    @Override
    public void close() {
    }
}
