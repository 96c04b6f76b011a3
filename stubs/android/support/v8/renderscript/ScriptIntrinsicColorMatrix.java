package android.support.v8.renderscript;

/**
 * STAND-IN: replaces android.support.v8.renderscript.ScriptIntrinsicColorMatrix (renderscript
 * support library, not served). Multiplies every RGBA cell by a 4x4 matrix (identity until set),
 * rounding and clamping each result to 0..255.
 */
public final class ScriptIntrinsicColorMatrix extends Script {
    /**
     * Row-major: output component i is the sum over j of mMatrix[i * 4 + j] * input component j,
     * components in R, G, B, A order.
     */
    private final float[] mMatrix = new float[16];

    private ScriptIntrinsicColorMatrix(RenderScript rs) {
        super(rs);
        loadIdentity();
    }

    public static ScriptIntrinsicColorMatrix create(RenderScript rs, Element e) {
        return new ScriptIntrinsicColorMatrix(rs);
    }

    /**
     * R, G and B all become the luminance 0.299 R + 0.587 G + 0.114 B; alpha is copied.
     */
    public void setGreyscale() {
        loadIdentity();
        for (int i = 0; i < 3; i++) {
            mMatrix[i * 4] = 0.299f;
            mMatrix[i * 4 + 1] = 0.587f;
            mMatrix[i * 4 + 2] = 0.114f;
        }
    }

    public void forEach(Allocation ain, Allocation aout) {
        byte[] in = ain.mData;
        byte[] out = aout.mData;
        float[] c = new float[4];
        for (int o = 0; o + 3 < in.length; o += 4) {
            for (int j = 0; j < 4; j++) {
                c[j] = in[o + j] & 0xFF;
            }
            for (int i = 0; i < 4; i++) {
                float sum = mMatrix[i * 4] * c[0] + mMatrix[i * 4 + 1] * c[1]
                        + mMatrix[i * 4 + 2] * c[2] + mMatrix[i * 4 + 3] * c[3];
                int v = (int) (sum + 0.5f);
                out[o + i] = (byte) (v < 0 ? 0 : (v > 255 ? 255 : v));
            }
        }
    }

    private void loadIdentity() {
        for (int i = 0; i < 16; i++) {
            mMatrix[i] = (i % 5 == 0) ? 1f : 0f;
        }
    }
}
