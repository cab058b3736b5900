// Stand-in for PyTorch Mobile's IValue: a value passed to and returned from Module.forward (tensors only here).
package org.pytorch;

public class IValue {

    private final Tensor tensor;

    private IValue(Tensor tensor) {
        this.tensor = tensor;
    }

    public static IValue from(Tensor tensor) {
        return new IValue(tensor);
    }

    public boolean isTensor() {
        return tensor != null;
    }

    public Tensor toTensor() {
        if (tensor == null) {
            throw new IllegalStateException("Expected IValue type Tensor");
        }
        return tensor;
    }
}
