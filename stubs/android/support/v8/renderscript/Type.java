package android.support.v8.renderscript;

/**
 * STAND-IN: replaces android.support.v8.renderscript.Type (renderscript support library, not
 * served). The shape of an Allocation: an element and the X, Y (and Z) dimensions.
 */
public class Type extends BaseObj {
    private final Element mElement;
    private final int mDimX;
    private final int mDimY;
    private final int mDimZ;
    private final boolean mDimMipmaps;
    private final boolean mDimFaces;

    private Type(RenderScript rs, Builder b) {
        super(rs);
        mElement = b.mElement;
        mDimX = b.mDimX;
        mDimY = b.mDimY;
        mDimZ = b.mDimZ;
        mDimMipmaps = b.mDimMipmaps;
        mDimFaces = b.mDimFaces;
    }

    public Element getElement() {
        return mElement;
    }

    public int getX() {
        return mDimX;
    }

    public int getY() {
        return mDimY;
    }

    public int getZ() {
        return mDimZ;
    }

    public boolean hasMipmaps() {
        return mDimMipmaps;
    }

    public boolean hasFaces() {
        return mDimFaces;
    }

    /**
     * Number of cells. Unset dimensions count as 1, so a 1D type of X=460800 has 460800 cells.
     */
    public int getCount() {
        return mDimX * Math.max(mDimY, 1) * Math.max(mDimZ, 1);
    }

    public static class Builder {
        private final RenderScript mRs;
        private final Element mElement;
        private int mDimX = 1;
        private int mDimY;
        private int mDimZ;
        private boolean mDimMipmaps;
        private boolean mDimFaces;
        private int mYuv;

        public Builder(RenderScript rs, Element e) {
            mRs = rs;
            mElement = e;
        }

        public Builder setX(int value) {
            mDimX = value;
            return this;
        }

        public Builder setY(int value) {
            mDimY = value;
            return this;
        }

        public Builder setMipmaps(boolean value) {
            mDimMipmaps = value;
            return this;
        }

        public Builder setFaces(boolean value) {
            mDimFaces = value;
            return this;
        }

        /**
         * Only recorded; the cell count stays X*Y, which for the app's NV21 type (X = width*1.5,
         * Y = height) is exactly the frame length.
         */
        public Builder setYuvFormat(int yuvFormat) {
            mYuv = yuvFormat;
            return this;
        }

        public Type create() {
            return new Type(mRs, this);
        }
    }
}
