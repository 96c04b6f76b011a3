package com.miriria.m.rs;

import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

/**
 * RsBW class to handle Black and White image processing using RenderScript in a Java environment.
 * <p>
 * This class uses ScriptC_bw to process images and convert them to black and white.
 * </p>
 */
public class RsBW extends RsBase {
    private int w, h, wh;  // Width, Height, Width*Height
    /**
     * This field hides RsBase.outBmp, so base-class code sees a different bitmap.
     */
    private Bitmap outBmp;
    private ScriptC_bw mScript = new ScriptC_bw(mRs);
    byte[] buf;

    /**
     * Constructs a new RsBW object with the specified RenderScript context.
     *
     * @param mRs RenderScript context
     */
    public RsBW(RenderScript mRs) {
        super(mRs);
    }

    /**
     * Only the size is recorded here. The allocations are built on each call to process.
     */
    @Override
    public void reset(int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
    }

    /**
     * Processes the given bitmap and converts it to black and white.
     *
     * @param bitmap Input bitmap
     * @return Black and white bitmap
     */
    public Bitmap process(Bitmap bitmap) {
        // Allocate memory for Renderscript to work with
        Type.Builder rgbaType = new Type.Builder(mRs, Element.RGBA_8888(mRs)).setX(width).setY(height);
        // New allocations and a new output bitmap are made on every call. width and height must
        // match the input bitmap, or copyFrom fails.
        final Allocation input = Allocation.createTyped(mRs, rgbaType.create(), Allocation.USAGE_SCRIPT);
        final Allocation output = Allocation.createTyped(mRs, rgbaType.create(), Allocation.USAGE_SCRIPT);

        Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Load data into allocation
        input.copyFrom(bitmap);

        // Prepare the filter parameters in the script
        mScript.invoke_prepareBwFilter(50,50,50);

        // Run processing pass
        mScript.forEach_bwFilterKernel(input, output);

        // Pull data out of allocation
        output.copyTo(outBitmap);
        input.destroy();
        output.destroy();

        return outBitmap;
    }

}
