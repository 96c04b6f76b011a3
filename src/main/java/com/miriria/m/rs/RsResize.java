/*
 * Scales RGBA bitmaps by a fixed factor with the script's nearest kernel. reset must run before
 * process, because it builds the input allocation, the scaled output allocation and the output
 * bitmap. process then copies each bitmap in and fills that same outBmp.
 */
package com.miriria.m.rs;

import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

public class RsResize extends RsBase {
    private Allocation mScratchAllocation;
    private ScriptC_resize mScript = new ScriptC_resize(mRs);

    public RsResize(RenderScript mRs) {
        super(mRs);
    }

    public void reset(int newWidth, int newHeight, float scale) {
        Type.Builder inBuilder = new Type.Builder(mRs, Element.RGBA_8888(mRs));
        inBuilder.setX(newWidth);
        inBuilder.setY(newHeight);
        inBuilder.setMipmaps(false);
        inBuilder.setFaces(false);
        inData = Allocation.createTyped(mRs, inBuilder.create(), Allocation.MipmapControl.MIPMAP_NONE, 0);

        Type.Builder outBuilder = new Type.Builder(mRs, Element.RGBA_8888(mRs));
        // The scaled size is truncated, so width 1000 at scale 0.33 gives 330.
        outBuilder.setX((int) (newWidth * scale));
        outBuilder.setY((int) (newHeight * scale));
        outBuilder.setMipmaps(false);
        outBuilder.setFaces(false);
        outData = Allocation.createTyped(mRs, outBuilder.create());

        outBmp = Bitmap.createBitmap((int) (newWidth * scale), (int) (newHeight * scale), Bitmap.Config.ARGB_8888);
        // The kernel receives the reciprocal of the scale, so scale 0.5 sets 2.0.
        mScript.set_scale(1.f / scale);
    }

    public Bitmap process(Bitmap bitmap) {
        // The bitmap must match the size passed to reset, because inData was built from it.
        inData.copyFrom(bitmap);
        mScript.set_gIn(inData);
        mScript.set_gWidthIn(bitmap.getWidth());
        mScript.set_gHeightIn(bitmap.getHeight());
        mScript.forEach_nearest(outData);
        outData.copyTo(outBmp);

        // The same bitmap is returned every time and is overwritten by the next call.
        return outBmp;
    }

}
