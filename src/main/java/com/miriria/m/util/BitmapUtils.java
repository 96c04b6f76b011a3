package com.miriria.m.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.v8.renderscript.RenderScript;

import com.miriria.m.ImageColorMode;
import com.miriria.m.model.Page;
import com.miriria.m.opencv.OpenCVUtil;
import com.miriria.m.rs.RsGray;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap decoding, scaling, rotation, colour mode and JPEG helpers.
 */
public class BitmapUtils {

    /**
     * The long side of an A4 page in inches; guessDpi takes the image to be such a page.
     */
    static final float PAGE_LONG_SIDE_INCHES = 11.69f;

    static final int DEFAULT_JPEG_QUALITY = 90;

    /**
     * Created on the first toGrayRS call and kept, as the filtering screen keeps its own.
     */
    private static RenderScript sRs;
    private static RsGray sGray;

    /**
     * How closely getPageThumb meets the requested width.
     */
    public enum ThumbSizeApprox {
        /** Scaled to exactly the requested width, the height keeping the aspect ratio. */
        TS_EXACTLY
    }

    /**
     * Resolution of a page scan of w x h pixels, taking the long side to be that of an A4 page.
     * Example: 2480x3508 gives 300.
     */
    public static float guessDpi(int w, int h) {
        return Math.round(Math.max(w, h) / PAGE_LONG_SIDE_INCHES);
    }

    /**
     * guessDpi of the image file's pixel size, read without decoding the pixels.
     */
    public static float guessDpi(File file) {
        Point size = getImageSize(file);
        return guessDpi(size.x, size.y);
    }

    /**
     * Size in pixels as stored in the file, before any EXIF rotation; (-1,-1) when the file
     * cannot be decoded.
     */
    public static Point getImageSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Size in pixels of the encoded image, before any EXIF rotation; (-1,-1) when it cannot be
     * decoded.
     */
    public static Point getImageSize(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Full-size decode; null when the file cannot be decoded.
     */
    public static Bitmap decodeFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * True when a turn by degrees swaps width and height: 90, 270, -90 and so on.
     */
    public static boolean widthBecomesHeightForRotation(int degrees) {
        return Math.abs(degrees) % 180 == 90;
    }

    /**
     * The smallest sample size whose result is at most scale times the original: 1, 2, 4, 8, then
     * multiples of 8. Example: 0.3 gives 4, 0.05 gives 24.
     */
    public static int computeSampleSize(float scale) {
        int initialSize = Math.max(1, (int) Math.ceil(1 / scale));
        if (initialSize <= 8) {
            int size = 1;
            while (size < initialSize) {
                size <<= 1;
            }
            return size;
        }
        return (initialSize + 7) / 8 * 8;
    }

    /**
     * The largest sample size whose result is still at least scale times the original: 1, 2, 4,
     * 8, then multiples of 8. Example: 0.3 gives 2, 0.05 gives 16.
     */
    public static int computeSampleSizeLarger(float scale) {
        int initialSize = (int) Math.floor(1d / scale);
        if (initialSize <= 1) {
            return 1;
        }
        if (initialSize <= 8) {
            return Integer.highestOneBit(initialSize);
        }
        return initialSize / 8 * 8;
    }

    /**
     * The bitmap scaled by scale, or the same bitmap when the size does not change. With recycle
     * the source is recycled once a new bitmap was made.
     */
    public static Bitmap resizeBitmapByScale(Bitmap bitmap, float scale, boolean recycle) {
        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        Bitmap target = Bitmap.createBitmap(width, height, getConfig(bitmap));
        Canvas canvas = new Canvas(target);
        canvas.scale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        if (recycle) {
            bitmap.recycle();
        }
        return target;
    }

    /**
     * A new w x h copy of the bitmap; the source is kept.
     */
    public static Bitmap resizeBitmapByMatrix(Bitmap bitmap, int w, int h) {
        Matrix matrix = new Matrix();
        matrix.setScale((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The bitmap turned clockwise by degrees (negative turns counter-clockwise). A multiple of 360
     * returns the same bitmap. With recycle the source is recycled once a new bitmap was made.
     */
    public static Bitmap rotateBitmap(Bitmap source, int degrees, boolean recycle) {
        if (degrees % 360 == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (recycle && rotated != source) {
            source.recycle();
        }
        return rotated;
    }

    /**
     * A new gray ARGB copy through the RenderScript greyscale colour matrix.
     */
    public static synchronized Bitmap toGrayRS(Context context, Bitmap bitmap) {
        if (sRs == null) {
            sRs = RenderScript.create(context);
        }
        if (sGray == null) {
            sGray = new RsGray(sRs);
        }
        sGray.reset(bitmap.getWidth(), bitmap.getHeight());
        return sGray.process(bitmap);
    }

    /**
     * COLOR returns the same bitmap; GRAY a gray copy; BW a binarized copy. With recycle the
     * source is recycled once a new bitmap was made.
     */
    public static Bitmap applyImageColorMode(Context context, Bitmap bitmap, ImageColorMode colorMode, boolean recycle) {
        Bitmap res;
        switch (colorMode) {
            case GRAY:
                res = toGrayRS(context, bitmap);
                break;
            case BW:
                res = OpenCVUtil.binarize(bitmap, false);
                break;
            default:
                res = bitmap;
                break;
        }
        if (recycle && res != bitmap) {
            bitmap.recycle();
        }
        return res;
    }

    /**
     * Writes the bitmap as a JPEG of the given quality (0-100), replacing the file.
     */
    public static void saveToFileAsJpeg(Bitmap bitmap, int quality, File file) throws IOException {
        OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        } finally {
            os.close();
        }
    }

    /**
     * The bitmap as JPEG bytes at quality 90.
     */
    public static byte[] compressToBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(65536);
        bitmap.compress(Bitmap.CompressFormat.JPEG, DEFAULT_JPEG_QUALITY, baos);
        return baos.toByteArray();
    }

    /**
     * A thumbnail of the page's image file, width pixels wide. The file is decoded at the largest
     * sample size that keeps it at least that wide, then scaled.
     */
    public static Bitmap getPageThumb(Page page, float width, ThumbSizeApprox approx) {
        File file = page.getImageFile();
        Point size = getImageSize(file);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = computeSampleSizeLarger(width / size.x);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        // TS_EXACTLY: scale the decoded bitmap to exactly the requested width.
        return resizeBitmapByScale(bitmap, width / bitmap.getWidth(), true);
    }

    private static Bitmap.Config getConfig(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        return config != null ? config : Bitmap.Config.ARGB_8888;
    }
}
