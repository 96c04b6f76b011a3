package com.miriria.m.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import shadows.ShadowDeviceCamera;

/**
 * Test helper: a light page lying on a dark desk, as the camera's sensor sees it: JPEG pictures
 * and NV21 preview frames at the sizes the camera asks for.
 */
class PageScene implements ShadowDeviceCamera.Scene {

    static final int DESK = Color.rgb(40, 45, 50);
    static final int PAPER = Color.rgb(235, 235, 225);

    private final boolean withPage;
    private final Map<String, byte[]> frames = new HashMap<>();

    /** @param withPage false: the desk alone */
    PageScene(boolean withPage) {
        this.withPage = withPage;
    }

    /** The page: a slightly turned quad filling about half of the view. */
    Bitmap draw(int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(DESK);
        if (!withPage) return bmp;
        Path page = new Path();
        page.moveTo(w * .22f, h * .18f);
        page.lineTo(w * .80f, h * .14f);
        page.lineTo(w * .84f, h * .84f);
        page.lineTo(w * .18f, h * .86f);
        page.close();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(PAPER);
        c.drawPath(page, p);
        return bmp;
    }

    @Override
    public byte[] jpeg(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        draw(w, h).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** NV21: the Y plane, then V and U interleaved for each 2x2 block (BT.601). */
    @Override
    public synchronized byte[] nv21(int w, int h) {
        byte[] cached = frames.get(w + "x" + h);
        if (cached != null) return cached.clone();
        int[] px = new int[w * h];
        draw(w, h).getPixels(px, 0, w, 0, 0, w, h);
        byte[] yuv = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                yuv[y * w + x] = (byte) clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int i = w * h + (y / 2) * w + x;
                    yuv[i] = (byte) clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    yuv[i + 1] = (byte) clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
        frames.put(w + "x" + h, yuv);
        return yuv.clone();
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

}
