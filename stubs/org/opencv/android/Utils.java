package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * STAND-IN: replaces OpenCV's Android-only org.opencv.android.Utils (not in the org.openpnp:opencv
 * jar). Copies pixels between a Bitmap and a Mat through Bitmap.getPixels/setPixels, row by row.
 */
public class Utils {

    /**
     * Fills mat (re)created as CV_8UC4, RGBA, with the bitmap's size.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        mat.create(h, w, CvType.CV_8UC4);

        int[] pixels = new int[w];
        byte[] row = new byte[w * 4];
        for (int y = 0; y < h; y++) {
            bmp.getPixels(pixels, 0, w, 0, y, w, 1);
            for (int x = 0, i = 0; x < w; x++) {
                int c = pixels[x];
                row[i++] = (byte) (c >> 16);
                row[i++] = (byte) (c >> 8);
                row[i++] = (byte) c;
                row[i++] = (byte) (c >>> 24);
            }
            mat.put(y, 0, row);
        }
    }

    /**
     * Writes mat into the bitmap, which must have the mat's size. CV_8UC1 is gray, CV_8UC3 RGB
     * and CV_8UC4 RGBA; the first two come out opaque.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = mat.cols();
        int h = mat.rows();
        if (w != bmp.getWidth() || h != bmp.getHeight()) {
            throw new CvException("matToBitmap: the Mat is " + w + "x" + h
                    + " but the Bitmap is " + bmp.getWidth() + "x" + bmp.getHeight());
        }
        int type = mat.type();
        int channels = CvType.channels(type);
        if (CvType.depth(type) != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4)) {
            throw new CvException("matToBitmap: unsupported Mat type " + CvType.typeToString(type));
        }

        int[] pixels = new int[w];
        byte[] row = new byte[w * channels];
        for (int y = 0; y < h; y++) {
            mat.get(y, 0, row);
            for (int x = 0, i = 0; x < w; x++) {
                int r, g, b, a;
                if (channels == 1) {
                    r = g = b = row[i++] & 0xff;
                    a = 0xff;
                } else {
                    r = row[i++] & 0xff;
                    g = row[i++] & 0xff;
                    b = row[i++] & 0xff;
                    a = channels == 4 ? row[i++] & 0xff : 0xff;
                }
                pixels[x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
            bmp.setPixels(pixels, 0, w, 0, y, w, 1);
        }
    }
}
