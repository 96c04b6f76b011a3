/*
 * Converts a bitmap to greyscale with the RenderScript colour-matrix intrinsic. The constructor
 * sets the greyscale matrix once. Each process call wraps the input and a new bitmap of the same
 * size in allocations, runs the intrinsic, copies the result back and destroys both allocations.
 */
package com.miriria.m.rs;

import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicColorMatrix;

public class RsGray extends RsBase {
    /**
     * Field initializers run after super(), so mRs is already set here.
     */
    ScriptIntrinsicColorMatrix mScript = ScriptIntrinsicColorMatrix.create(mRs, Element.U8_4(mRs));

    public RsGray(RenderScript mRs) {
        super(mRs);
        mScript.setGreyscale();
    }

    /**
     * Only stores width and height; process takes its size from the bitmap instead.
     */
    @Override
    public void reset(int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
    }

    public Bitmap process(Bitmap bitmap) {
        // Convert from bitmap to target format:
        Allocation input = Allocation.createFromBitmap(mRs, bitmap);
        Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Allocation output = Allocation.createFromBitmap(mRs, outBitmap);
        mScript.forEach(input, output);
        output.copyTo(outBitmap);
        input.destroy();
        output.destroy();

        return outBitmap;
    }

}
