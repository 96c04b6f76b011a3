/*
 * Converts YUV 4:2:0 frames to RGBA with the RenderScript YUV-to-RGB intrinsic. reset builds a
 * flat byte input of 1.5 bytes per pixel, a width-by-height RGBA output and a reused bitmap.
 * process checks the frame length, copies the frame in, runs the intrinsic and returns that
 * bitmap.
 */
package com.miriria.m.rs;

import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicYuvToRGB;
import android.support.v8.renderscript.Type;
import android.util.Log;

public class RsYuv extends RsBase {
    static final String TAG = "RsYuv";

    ScriptIntrinsicYuvToRGB mScript = ScriptIntrinsicYuvToRGB.create(mRs, Element.U8_4(mRs));
    int byteArrayLen;

    public RsYuv(RenderScript mRs) {
        super(mRs);
    }

    @Override
    public void reset(int newWidth, int newHeight) {
        // Stores width and height, which process uses for its length check.
        super.reset(newWidth, newHeight);

        // 12 bits per pixel, so 640x480 gives 460,800 bytes.
        byteArrayLen = newWidth * newHeight * 12 / 8;

        Type.Builder inBuilder = new Type.Builder(mRs, Element.U8(mRs)).setX(byteArrayLen);
        inData = Allocation.createTyped(mRs, inBuilder.create(), Allocation.USAGE_SCRIPT);

        Type.Builder outBuilder= new Type.Builder(mRs, Element.RGBA_8888(mRs)).setX(newWidth).setY(newHeight);
        outData = Allocation.createTyped(mRs, outBuilder.create(), Allocation.USAGE_SCRIPT);

        outBmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
    }

    public Bitmap process(byte[] data) {
        // A frame of the wrong length is logged and null is returned, so callers must handle null.
        if (data.length != width * height * 12/8) {
            Log.d(TAG, String.format("Invalid data length: %d (width=%d, height=%d, expected=%d)",
                    data.length, width, height, width*height*12/8));
            return null;
        }

        inData.copyFrom(data);

        mScript.setInput(inData);
        mScript.forEach(outData);

        outData.copyTo(outBmp);

        return outBmp;
    }

}
