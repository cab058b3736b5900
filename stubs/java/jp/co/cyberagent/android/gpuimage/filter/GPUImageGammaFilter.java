// Stand-in for GPUImage for Android's GPUImageGammaFilter: raises each colour channel (0..1) to the power gamma,
// as its shader does (gl_FragColor = vec4(pow(color.rgb, vec3(gamma)), color.w)); alpha stays.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageGammaFilter extends GPUImageFilter {

    private float gamma;
    private final int[] table = new int[256];

    public GPUImageGammaFilter() {
        this(1.2f);
    }

    public GPUImageGammaFilter(float gamma) {
        setGamma(gamma);
    }

    public void setGamma(float gamma) {
        this.gamma = gamma;
        for (int v = 0; v < 256; v++) {
            table[v] = Math.round((float) Math.pow(v / 255.0, gamma) * 255f);
        }
    }

    @Override
    protected int filterPixel(int argb) {
        int a = argb & 0xFF000000;
        int r = table[(argb >> 16) & 0xFF];
        int g = table[(argb >> 8) & 0xFF];
        int b = table[argb & 0xFF];
        return a | (r << 16) | (g << 8) | b;
    }
}
