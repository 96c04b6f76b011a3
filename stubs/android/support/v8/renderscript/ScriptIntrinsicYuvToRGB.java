package android.support.v8.renderscript;

/**
 * STAND-IN: replaces android.support.v8.renderscript.ScriptIntrinsicYuvToRGB (renderscript support
 * library, not served). Converts an NV21 frame held in a flat U8 allocation (width*height Y bytes,
 * then interleaved V/U at half resolution) into the RGBA output allocation, whose X and Y give the
 * frame size. The BT.601 video-range conversion of the RenderScript intrinsic is used; alpha is
 * 255.
 */
public final class ScriptIntrinsicYuvToRGB extends Script {
    private Allocation mInput;

    private ScriptIntrinsicYuvToRGB(RenderScript rs) {
        super(rs);
    }

    public static ScriptIntrinsicYuvToRGB create(RenderScript rs, Element e) {
        return new ScriptIntrinsicYuvToRGB(rs);
    }

    public void setInput(Allocation ain) {
        mInput = ain;
    }

    public void forEach(Allocation aout) {
        int width = aout.getType().getX();
        int height = aout.getType().getY();
        int frameSize = width * height;
        byte[] in = mInput.mData;
        byte[] out = aout.mData;
        int o = 0;
        for (int y = 0; y < height; y++) {
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int yy = (in[y * width + x] & 0xFF) - 16;
                int uvIndex = uvRow + (x & ~1);
                int v = (in[uvIndex] & 0xFF) - 128;
                int u = (in[uvIndex + 1] & 0xFF) - 128;
                out[o++] = (byte) clamp((298 * yy + 409 * v + 128) >> 8);
                out[o++] = (byte) clamp((298 * yy - 100 * u - 208 * v + 128) >> 8);
                out[o++] = (byte) clamp((298 * yy + 516 * u + 128) >> 8);
                out[o++] = (byte) 255;
            }
        }
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }
}
