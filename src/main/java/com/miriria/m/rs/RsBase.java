package com.miriria.m.rs;

import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

/**
 * Base class for RenderScript-based image processing.
 * <p>
 * This class provides the basic structure and methods shared by various RenderScript image processing classes.
 * </p>
 */
public class RsBase {
    /**
     * These stay 0 until reset runs. Subclasses size their allocations and output bitmaps from
     * them.
     */
    protected int width = 0, height = 0;
    protected RenderScript mRs;
    /**
     * Subclasses create these in reset, so process must not be called before reset.
     */
    protected Allocation inData, outData, tmpData;
    protected Bitmap outBmp;

    /**
     * Constructs a new RsBase object with the specified RenderScript context.
     *
     * @param renderScript RenderScript context
     */
    public RsBase(RenderScript renderScript) {
        mRs = renderScript;
    }

    /**
     * Resets the image dimensions for the processing.
     *
     * @param newWidth  New width of the image
     * @param newHeight New height of the image
     */
    protected void reset(int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
    }

}
