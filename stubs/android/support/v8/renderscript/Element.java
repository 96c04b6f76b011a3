package android.support.v8.renderscript;

/**
 * STAND-IN: replaces android.support.v8.renderscript.Element (renderscript support library, not
 * served). Describes one cell of an Allocation: data type, kind and vector size. Only the
 * elements the app builds are here.
 */
public class Element extends BaseObj {

    public enum DataType {
        FLOAT_32(4),
        UNSIGNED_8(1);

        final int mSize;

        DataType(int size) {
            mSize = size;
        }
    }

    public enum DataKind {
        USER,
        PIXEL_RGBA,
        PIXEL_YUV
    }

    private final DataType mType;
    private final DataKind mKind;
    private final int mVectorSize;
    /**
     * Bytes per cell, e.g. 4 for RGBA_8888 and U8_4, 1 for U8.
     */
    private final int mSize;

    Element(RenderScript rs, DataType dt, DataKind dk, int vectorSize) {
        super(rs);
        mType = dt;
        mKind = dk;
        mVectorSize = vectorSize;
        mSize = dt.mSize * vectorSize;
    }

    public static Element U8(RenderScript rs) {
        return new Element(rs, DataType.UNSIGNED_8, DataKind.USER, 1);
    }

    public static Element U8_4(RenderScript rs) {
        return new Element(rs, DataType.UNSIGNED_8, DataKind.USER, 4);
    }

    public static Element F32(RenderScript rs) {
        return new Element(rs, DataType.FLOAT_32, DataKind.USER, 1);
    }

    public static Element RGBA_8888(RenderScript rs) {
        return new Element(rs, DataType.UNSIGNED_8, DataKind.PIXEL_RGBA, 4);
    }

    /**
     * RGBA pixels have 4 components; YUV pixels are single bytes (the planes are laid out by the
     * Type).
     */
    public static Element createPixel(RenderScript rs, DataType dt, DataKind dk) {
        return new Element(rs, dt, dk, dk == DataKind.PIXEL_RGBA ? 4 : 1);
    }

    /**
     * Compatible elements have the same size, data type and vector size; the kind is not
     * compared, so RGBA_8888 is compatible with U8_4.
     */
    public boolean isCompatible(Element e) {
        if (this == e) {
            return true;
        }
        return mSize == e.mSize && mType == e.mType && mVectorSize == e.mVectorSize;
    }

    int getBytesSize() {
        return mSize;
    }
}
