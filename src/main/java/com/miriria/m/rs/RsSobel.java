/*
 * Runs the SimpleBlur RenderScript kernel over frames with one byte per pixel. It returns the RGBA
 * result either as a reused bitmap or as a new four-channel OpenCV Mat. reset must come first: it
 * allocates an 8-bit input, a float scratch allocation and an RGBA output of the given size. It
 * then binds them, the size and the script itself to script globals.
 */
package com.miriria.m.rs;

import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class RsSobel extends RsBase {
    private int w, h, wh;  // Width, Height, Width*Height
    /**
     * Hides RsBase.outBmp, so reset and process use this private field.
     */
    private Bitmap outBmp;
    private ScriptC_sobel mScript = new ScriptC_sobel(mRs);
    byte[] buf;

    public RsSobel(RenderScript mRs) {
        super(mRs);
    }

    @Override
    public void reset(int newWidth, int newHeight) {
        w = newWidth;
        h = newHeight;
        wh = w * h;
        // Four bytes per pixel to hold the RGBA output, so 640x480 gives 1,228,800 bytes.
        buf = new byte[wh * 4];

        Type.Builder u8Builder = new Type.Builder(mRs, Element.U8(mRs));
        u8Builder.setX(newWidth);
        u8Builder.setY(newHeight);
        u8Builder.setMipmaps(false);
        u8Builder.setFaces(false);
        Type.Builder f32Builder = new Type.Builder(mRs, Element.F32(mRs));
        f32Builder.setX(newWidth);
        f32Builder.setY(newHeight);
        f32Builder.setMipmaps(false);
        f32Builder.setFaces(false);
        Type.Builder rgbaBuilder = new Type.Builder(mRs, Element.RGBA_8888(mRs));
        rgbaBuilder.setX(newWidth);
        rgbaBuilder.setY(newHeight);
        rgbaBuilder.setMipmaps(false);
        rgbaBuilder.setFaces(false);

        inData  = Allocation.createTyped(mRs, u8Builder.create(), Allocation.MipmapControl.MIPMAP_NONE, 0);
        tmpData = Allocation.createTyped(mRs, f32Builder.create(), Allocation.MipmapControl.MIPMAP_NONE, 0);
        outData = Allocation.createTyped(mRs, rgbaBuilder.create(), Allocation.MipmapControl.MIPMAP_NONE, 0);
        outBmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        mScript.set_gScript(mScript);
        mScript.set_gIn(inData);
        mScript.set_gTmp(tmpData);
        mScript.set_gOut(outData);
        mScript.set_width(w);
        mScript.set_height(h);
    }
    public Bitmap process(byte[] data) {
        // Copies only the first wh bytes of data, so data must hold at least that many.
        inData.copy1DRangeFrom(0, wh, data);

        mScript.forEach_SimpleBlur(inData, outData);
        outData.copyTo(outBmp);

        return outBmp;
    }
    public Mat processMat(byte[] data) {
        inData.copy1DRangeFrom(0, wh, data);

        mScript.forEach_SimpleBlur(inData, outData);
        outData.copyTo(buf);

        Mat resultMat = new Mat(h, w, CvType.CV_8UC4);
        // put fills the Mat row by row from (0,0), and wh*4 bytes fill the h-by-w CV_8UC4 Mat
        // exactly.
        resultMat.put(0, 0, buf);
        return resultMat;
    }

}
