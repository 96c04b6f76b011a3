package android.support.v8.renderscript;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * STAND-IN: replaces android.support.v8.renderscript.Allocation (renderscript support library,
 * not served). The memory is a plain byte array of getCount() cells of the element's size, row by
 * row. 4-byte cells hold R, G, B, A in that order, as in RenderScript.
 */
public class Allocation extends BaseObj {
    public static final int USAGE_SCRIPT = 0x0001;

    public enum MipmapControl {
        MIPMAP_NONE
    }

    private final Type mType;
    final byte[] mData;

    private Allocation(RenderScript rs, Type type) {
        super(rs);
        mType = type;
        mData = new byte[type.getCount() * type.getElement().getBytesSize()];
    }

    public static Allocation createTyped(RenderScript rs, Type type, MipmapControl mips, int usage) {
        return new Allocation(rs, type);
    }

    public static Allocation createTyped(RenderScript rs, Type type, int usage) {
        return new Allocation(rs, type);
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(rs, type);
    }

    /**
     * An RGBA_8888 allocation of the bitmap's size holding a copy of its pixels.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        Type type = new Type.Builder(rs, Element.RGBA_8888(rs))
                .setX(b.getWidth()).setY(b.getHeight()).create();
        Allocation a = new Allocation(rs, type);
        a.copyFrom(b);
        return a;
    }

    public Type getType() {
        return mType;
    }

    /**
     * The bitmap must have the allocation's X by Y size.
     */
    public void copyFrom(Bitmap b) {
        int w = mType.getX();
        int h = Math.max(mType.getY(), 1);
        int[] pixels = new int[w * h];
        b.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0, o = 0; i < pixels.length; i++, o += 4) {
            int c = pixels[i];
            mData[o] = (byte) Color.red(c);
            mData[o + 1] = (byte) Color.green(c);
            mData[o + 2] = (byte) Color.blue(c);
            mData[o + 3] = (byte) Color.alpha(c);
        }
    }

    /**
     * Fills the whole allocation from the start of d.
     */
    public void copyFrom(byte[] d) {
        System.arraycopy(d, 0, mData, 0, mData.length);
    }

    /**
     * Copies count cells from the start of data into the cells starting at off.
     */
    public void copy1DRangeFrom(int off, int count, byte[] data) {
        int size = mType.getElement().getBytesSize();
        System.arraycopy(data, 0, mData, off * size, count * size);
    }

    /**
     * The bitmap must have the allocation's X by Y size.
     */
    public void copyTo(Bitmap b) {
        int w = mType.getX();
        int h = Math.max(mType.getY(), 1);
        int[] pixels = new int[w * h];
        for (int i = 0, o = 0; i < pixels.length; i++, o += 4) {
            pixels[i] = Color.argb(mData[o + 3] & 0xFF, mData[o] & 0xFF, mData[o + 1] & 0xFF, mData[o + 2] & 0xFF);
        }
        b.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    public void copyTo(byte[] d) {
        System.arraycopy(mData, 0, d, 0, mData.length);
    }
}
