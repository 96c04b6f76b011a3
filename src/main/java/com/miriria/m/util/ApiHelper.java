package com.miriria.m.util;

import android.os.Build;

/**
 * Platform features the camera code depends on, decided once from the running SDK level.
 */
public class ApiHelper {

    /**
     * Camera.AutoFocusMoveCallback exists from API 16.
     */
    public static final boolean HAS_AUTO_FOCUS_MOVE_CALLBACK =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    /**
     * Camera.FaceDetectionListener exists from API 14.
     */
    public static final boolean HAS_FACE_DETECTION =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    /**
     * From API 14 the preview may be restarted directly from the JPEG callback.
     */
    public static final boolean CAN_START_PREVIEW_IN_JPEG_CALLBACK =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    /**
     * SurfaceTexture exists from API 11.
     */
    public static final boolean HAS_SURFACE_TEXTURE =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
}
