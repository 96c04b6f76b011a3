package com.miriria.m.rs;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

/**
 * RsYuv_Old class to convert YUV image data to RGB using RenderScript.
 * <p>
 * This class uses ScriptC_yuv to convert YUV image data to an RGB bitmap.
 * </p>
 */
public class RsYuv_Old extends RsBase {
    /**
     * This field hides RsBase.outBmp.
     */
    Bitmap outBmp;
    protected ScriptC_yuv mScript;

    /**
     * Constructs a new RsYuv_Old object with the specified RenderScript context.
     *
     * @param rs RenderScript context
     */
    public RsYuv_Old(RenderScript rs) {
        super(rs);
        mScript = new ScriptC_yuv(rs);
    }

    @Override
    public void reset(int newWidth, int newHeight) {
        // The element is marked as NV21 YUV pixels.
        Type.Builder inType = new Type.Builder(mRs, Element.createPixel(mRs, Element.DataType.UNSIGNED_8, Element.DataKind.PIXEL_YUV));
        // Width by height like the output; the NV21 format adds the V/U plane to the allocation.
        inType.setX(newWidth);
        inType.setY(newHeight);
        inType.setYuvFormat(ImageFormat.NV21);
        inType.setMipmaps(false);
        inType.setFaces(false);
        Type.Builder outType = new Type.Builder(mRs, Element.RGBA_8888(mRs));
        outType.setX(newWidth);
        outType.setY(newHeight);
        inType.setMipmaps(false);
        inType.setFaces(false);
        inData = Allocation.createTyped(mRs, inType.create(), Allocation.MipmapControl.MIPMAP_NONE, 0);
        outData = Allocation.createTyped(mRs, outType.create(), Allocation.MipmapControl.MIPMAP_NONE, 0);
        outBmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        // Each reset replaces the script made in the constructor. The settings below then bind the
        // new script to the current inData and size.
        mScript = new ScriptC_yuv(mRs);
        mScript.set_gIn(inData);
        mScript.set_width(newWidth);
        mScript.set_height(newHeight);
        // frameSize is width*height, for example 307200 for 640×480.
        mScript.set_frameSize(newWidth * newHeight);
    }

    /**
     * Processes the given YUV byte data and converts it to an RGB bitmap.
     *
     * @param data YUV byte data
     * @return RGB bitmap
     */
    public Bitmap process(byte[] data) {
        // data must match the size of the allocation built in reset.
        inData.copyFrom(data);
        mScript.forEach_yuvToRgb(inData, outData);
        outData.copyTo(outBmp);

        return outBmp;
    }

}
