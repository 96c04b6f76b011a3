package com.diegocarloslima.byakugallery.lib;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * STAND-IN: replaces ByakuGallery's TileBitmapDrawable (a drawable that decodes a large image in
 * tiles into a cache shared by all instances; not served). Only the members the deskew screen
 * calls when it lets go of one are here. Nothing in the app creates one, so this drawable has no
 * image, no tiles and nothing to draw.
 */
public class TileBitmapDrawable extends Drawable {

    /**
     * Lets go of the view and the tile decoding; this stand-in holds neither.
     */
    public void detach() {
    }

    /**
     * Drops the tiles shared by all instances; this stand-in decodes none.
     */
    public static void clearCache() {
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
