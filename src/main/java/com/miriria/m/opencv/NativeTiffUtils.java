/*
 * Writes a Bitmap to a TIFF file through a native routine. The static block loads that routine's
 * library, and this must succeed before either writer can run. One overload estimates a single DPI
 * from the bitmap size with BitmapUtils.guessDpi and uses it for both axes; the other takes
 * horizontal and vertical DPI directly. The long returned by the native call is discarded.
 */
package com.miriria.m.opencv;

import android.graphics.Bitmap;

import com.miriria.m.util.BitmapUtils;

import java.io.File;

public class NativeTiffUtils {

    static float DEF_DPI = 200.0f;

    static {
        System.loadLibrary("itmc");
    }

    private static native long nativeWriteBinaryTiff(Bitmap input, String fileName,
                        boolean forceBinary, float dpiHor, float dpiVer);

    public static void writeBinaryTiff(Bitmap input, File file, boolean forceBinary) {
        float guessDpi = BitmapUtils.guessDpi(input.getWidth(), input.getHeight());
        nativeWriteBinaryTiff(input, file.getAbsolutePath(), forceBinary, guessDpi, guessDpi);
    }

    public static void writeBinaryTiff(Bitmap input, File file, boolean forceBinary, float dpiHor, float dpiVer) {
        nativeWriteBinaryTiff(input, file.getAbsolutePath(), forceBinary, dpiHor, dpiVer);
    }

}
