package com.googlecode.leptonica.android;

/**
 * Java interface for Leptonica text orientation detection.
 */
public class FlipDetect  {

    /**
     * Loads the native library before any native call, then sets the orientation codes here rather
     * than where the fields are declared.
     */
    static
    {
        System.loadLibrary("lept");
        /* Leptonica text orientation values */
        L_TEXT_ORIENT_UNKNOWN = 0;
        L_TEXT_ORIENT_UP = 1;
        L_TEXT_ORIENT_LEFT = 2;
        L_TEXT_ORIENT_DOWN = 3;
        L_TEXT_ORIENT_RIGHT = 4;
    }

    public static int L_TEXT_ORIENT_UNKNOWN;
    public static int L_TEXT_ORIENT_UP;
    public static int L_TEXT_ORIENT_LEFT;
    public static int L_TEXT_ORIENT_DOWN;
    public static int L_TEXT_ORIENT_RIGHT;



    /**
     * Returns the detected orientation data.
     * @param pixs source image
     * @param thresh determines threshold for deciding if the ascender and descender
     *               elements are large enough to use.
     * @return float[] produced by the native orientation detection
     */
    public static float[] findOrient(final Pix pixs, final int thresh) {
        // Checked first because the next line reads the native handle from pixs.
        if (pixs == null) {
            throw new IllegalArgumentException("Source pix must be non-null");
        }
        // The debug flag is always true from this wrapper. The meaning of each float in the result
        // is set by the native side.
        return nativeOrientDetect(pixs.mNativePix, thresh, true);
    }

    private static native float[] nativeOrientDetect(long nativePix, int thresh, boolean debug);
}
