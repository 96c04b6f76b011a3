/*
 * Subclass of RsBase whose three-argument reset does nothing and whose process ignores its
 * argument and returns the inherited outBmp field as it stands.
 */
package com.miriria.m.rs;

import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

public class Resize_OLD extends RsBase {
    private Allocation mScratchAllocation;

    public Resize_OLD(RenderScript mRs) {
        super(mRs);
    }

    public void reset(int newWidth, int newHeight, float scale) {
    }
    public Bitmap process(Bitmap bitmap) {
        return outBmp;
    }

}
