package com.googlecode.leptonica.android;

/**
 * Java handle of a native Leptonica PIX, for FlipDetect. Made only by the native side of the
 * "lept" library, which this build does not have.
 */
public class Pix {

    /**
     * Address of the native PIX.
     */
    final long mNativePix;

    Pix(long nativePix) {
        mNativePix = nativePix;
    }
}
