// Stand-in for PyTorch Mobile's Module (its runtime is native Android only). The model file is read as a stand-in
// model: its first line names the number of outputs ("outputs=N"), and all its bytes are the weights. forward
// computes each output as a fixed linear function of all input values:
// output[k] = mean over i of input[i] * w((7 i + 131 k + 1) mod L), w(j) = (byte[j] - 127.5) / 127.5,
// so the result follows the input and never is a fixed answer.
package org.pytorch;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Module {

    private float[] weights;
    private final int outputs;

    Module(byte[] model) {
        if (model.length == 0) {
            throw new IllegalArgumentException("The model is empty");
        }
        String head = new String(model, 0, Math.min(model.length, 256), StandardCharsets.ISO_8859_1);
        Matcher matcher = Pattern.compile("outputs=(\\d+)").matcher(head.split("\n", 2)[0]);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Not a stand-in model: its first line names no outputs=N");
        }
        outputs = Integer.parseInt(matcher.group(1));
        weights = new float[model.length];
        for (int i = 0; i < model.length; i++) {
            weights[i] = ((model[i] & 0xFF) - 127.5f) / 127.5f;
        }
    }

    public IValue forward(IValue... inputs) {
        if (weights == null) {
            throw new IllegalStateException("The module has been destroyed");
        }
        int n = 0;
        for (IValue input : inputs) n += (int) input.toTensor().numel();
        float[] values = new float[n];
        int at = 0;
        for (IValue input : inputs) {
            float[] data = input.toTensor().getDataAsFloatArray();
            System.arraycopy(data, 0, values, at, data.length);
            at += data.length;
        }
        float[] result = new float[outputs];
        int length = weights.length;
        for (int k = 0; k < outputs; k++) {
            double sum = 0;
            long index = 131L * k + 1;
            for (int i = 0; i < n; i++) {
                sum += values[i] * weights[(int) (index % length)];
                index += 7;
            }
            result[k] = n == 0 ? 0f : (float) (sum / n);
        }
        return IValue.from(Tensor.fromBlob(result, new long[]{1, outputs}));
    }

    public void destroy() {
        weights = null;
    }
}
