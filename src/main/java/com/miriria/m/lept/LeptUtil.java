package com.miriria.m.lept;

import android.graphics.Bitmap;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import net.sourceforge.lept4j.Leptonica;
import net.sourceforge.lept4j.Pix;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Leptonica helpers, through lept4j (JNA) and the system's Leptonica library (libleptonica.so).
 * The calls go through the Leptonica interface, which looks functions up one by one when first
 * called: lept4j's direct mapping (Leptonica1) binds every function of its newer Leptonica at
 * class load and fails on a system library that lacks some of them.
 */
public class LeptUtil {

    /**
     * 8-bit luminance below this is text when the page is binarized.
     */
    static final int BINARIZE_THRESHOLD = 130;

    /**
     * Text orientation of the bitmap as a Leptonica L_TEXT_ORIENT_* code: 0 unknown, 1 up, 2 left
     * (the text is turned 90 degrees counter-clockwise), 3 down, 4 right (turned clockwise). The
     * page is binarized, Leptonica counts ascenders and descenders in each direction
     * (pixOrientDetect) and decides with its default confidence limits (makeOrientDecision).
     */
    public static int detectOrientation(Bitmap bitmap) {
        Leptonica lept = Leptonica.INSTANCE;
        Pix pix = toPix(bitmap);
        Pix pixBinary = lept.pixConvertTo1(pix, BINARIZE_THRESHOLD);

        FloatBuffer upConf = FloatBuffer.allocate(1);
        FloatBuffer leftConf = FloatBuffer.allocate(1);
        IntBuffer orient = IntBuffer.allocate(1);
        lept.pixOrientDetect(pixBinary, upConf, leftConf, 0, 0);
        lept.makeOrientDecision(upConf.get(0), leftConf.get(0), 0, 0, orient, 0);

        lept.pixDestroy(new PointerByReference(pixBinary.getPointer()));
        lept.pixDestroy(new PointerByReference(pix.getPointer()));
        return orient.get(0);
    }

    /**
     * A new 32 bpp Pix of the bitmap. Leptonica keeps a pixel as the word 0xRRGGBBAA, the bitmap
     * as 0xAARRGGBB.
     */
    static Pix toPix(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Leptonica lept = Leptonica.INSTANCE;
        Pix pix = lept.pixCreate(w, h, 32);
        Pointer data = lept.pixGetData(pix).getPointer();
        int wpl = lept.pixGetWpl(pix);

        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int c = row[x];
                row[x] = (c << 8) | (c >>> 24);
            }
            data.write((long) y * wpl * 4, row, 0, w);
        }
        return pix;
    }
}
