package android.support.v8.renderscript;

/**
 * STAND-IN: replaces android.support.v8.renderscript.FieldPacker (renderscript support library,
 * not served). Packs invokable arguments little-endian, each aligned to its size.
 */
public class FieldPacker {
    private final byte[] mData;
    private int mPos;

    public FieldPacker(int len) {
        mData = new byte[len];
    }

    public void addU32(long v) {
        while ((mPos & 3) != 0) {
            mData[mPos++] = 0;
        }
        mData[mPos++] = (byte) (v & 0xff);
        mData[mPos++] = (byte) ((v >> 8) & 0xff);
        mData[mPos++] = (byte) ((v >> 16) & 0xff);
        mData[mPos++] = (byte) ((v >> 24) & 0xff);
    }
}
