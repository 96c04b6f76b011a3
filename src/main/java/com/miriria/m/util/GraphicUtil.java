/*
 * Reads display density and pixel size from a Context into static fields in init, which
 * getScreenSize, getDpi and the dp/pixel conversions then return. Before init, screenSize is null
 * and logicalDensity holds DENSITY_DEFAULT.
 */
package com.miriria.m.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;

public class GraphicUtil {
	
	static Point screenSize;
	static float logicalDensity = DisplayMetrics.DENSITY_DEFAULT;
	
	public static void init(Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		logicalDensity = metrics.density;
		screenSize = new Point(metrics.widthPixels, metrics.heightPixels);
	}
	
	public static void setLayerType(View view, Bitmap bmp) {
		if (bmp == null) {
			return;
		}
		// Bitmaps over 2048 pixels on either side get a software layer; all others get a hardware
		// layer.
		final int type = bmp.getWidth() > 2048 || bmp.getHeight() > 2048 ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE;
		view.setLayerType(type, null);
	}
	
	public static Point getScreenSize() {
		return screenSize;
	}
	
	public static float getDpi() {
		return logicalDensity;
	}
	
	public static float pxToDp(float px) {
		return px / logicalDensity;
	}
	
	public static float dpToPx(float dp) {
		return dp * logicalDensity;
	}
	
	public static boolean isWidthForHeight(int rotation) {
		// For example, 90 and 270 give true. Java's remainder keeps the sign, so -90 gives false.
		return rotation % 180 == 90;
	}
	
	public static void setWidthForHeightIfNeeded(Point size, int rotation) {
		// Swaps the caller's Point in place.
		if (isWidthForHeight(rotation)) {
			int w = size.x;
			size.x = size.y;
			size.y = w;
		}
	}
	
	public static int mixTwoColors(int firstColor, 
			int secondColor, float ratio) {
	    // Blends each channel with ratio weighting firstColor. For example, ratio 0.25 with
	    // channels 200 and 40 gives 50 + 30 = 80, truncated to an int.
	    final float inverseRatio = 1.0f - ratio;
	    final float b = (firstColor & 0xff) * ratio + (secondColor & 0xff) * inverseRatio;
	    final int bInt = (int)b & 0xff;
	    
	    final float g = (firstColor >> 8 & 0xff) * ratio + (secondColor >> 8 & 0xff) * inverseRatio;
	    final int gInt = (int)g & 0xff;
	    
	    final float r = (firstColor >> 16 & 0xff) * ratio + (secondColor >> 16 & 0xff) * inverseRatio;
	    final int rInt = (int)r & 0xff;
	    
	    // The & 0xff after >> 24 drops the sign extension from a set alpha bit.
	    final float a = (firstColor >> 24 & 0xff) * ratio + (secondColor >> 24 & 0xff) * inverseRatio;
	    final int aInt = (int)a & 0xff;
	    
	    return bInt << 0 | gInt << 8 | rInt << 16 | aInt << 24;
	}	
}
