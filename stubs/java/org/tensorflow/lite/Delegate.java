// Stand-in for TensorFlow Lite's Delegate (a hardware accelerator the interpreter may hand work to).
package org.tensorflow.lite;

public interface Delegate {
    long getNativeHandle();
}
