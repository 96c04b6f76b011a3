package com.miriria.m.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.Surface;

import com.miriria.m.FetchAddressIntentService;
import com.miriria.m.camera.CameraDisabledException;
import com.miriria.m.camera.CameraHardwareException;
import com.miriria.m.camera.CameraHolder;
import com.miriria.m.camera.CameraManager;
import com.miriria.m.model.Page;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers of the camera screen: capability checks on camera parameters, picture and preview
 * size selection, "WxH" size strings, GPS tagging, display orientation, and opening the camera.
 */
public class CameraUtil {

    /**
     * Two aspect ratios closer than this count as equal, e.g. 1920x1080 and 1280x720.
     */
    private static final double ASPECT_TOLERANCE = 0.01;

    public static boolean isSupported(String value, List<String> supported) {
        return supported != null && supported.indexOf(value) >= 0;
    }

    /**
     * Focus areas are only usable with at least one area and the "auto" focus mode.
     */
    public static boolean isFocusAreaSupported(Camera.Parameters params) {
        return params.getMaxNumFocusAreas() > 0
                && isSupported(Camera.Parameters.FOCUS_MODE_AUTO, params.getSupportedFocusModes());
    }

    public static boolean isMeteringAreaSupported(Camera.Parameters params) {
        return params.getMaxNumMeteringAreas() > 0;
    }

    public static boolean isAutoExposureLockSupported(Camera.Parameters params) {
        return params.isAutoExposureLockSupported();
    }

    public static boolean isAutoWhiteBalanceLockSupported(Camera.Parameters params) {
        return params.isAutoWhiteBalanceLockSupported();
    }

    /**
     * The largest picture size (by area) whose width/height ratio is at least minAspectRatio, so
     * that the picture is as wide as the screen it is shown on. When no size is that wide, the
     * largest of the widest sizes. For example, with 4000x3000 and 4000x2250 and a minimum of
     * 1.778, 4000x2250 is chosen; with a minimum of 2.0, 4000x2250 as well.
     */
    public static Camera.Size getOptimapPictureSize(List<Camera.Size> sizes, double minAspectRatio) {
        List<Camera.Size> candidates = new ArrayList<>();
        for (Camera.Size size : sizes) {
            if (ratio(size) >= minAspectRatio - ASPECT_TOLERANCE) {
                candidates.add(size);
            }
        }
        if (candidates.isEmpty()) {
            double widest = 0;
            for (Camera.Size size : sizes) {
                widest = Math.max(widest, ratio(size));
            }
            for (Camera.Size size : sizes) {
                if (ratio(size) >= widest - ASPECT_TOLERANCE) {
                    candidates.add(size);
                }
            }
        }

        Camera.Size best = null;
        for (Camera.Size size : candidates) {
            if (best == null || size.width * size.height > best.width * best.height) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Among the sizes whose aspect ratio is closest to ratio, the widest one not wider than
     * maxWidth; when all of them are wider, the narrowest. For example, with 640x480, 1280x960
     * and 1920x1080, ratio 1.333 and maxWidth 1000 give 640x480, and maxWidth 0 gives 640x480.
     */
    public static Camera.Size getOptimalPreviewSize2(List<Camera.Size> sizes, int maxWidth, double ratio) {
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            minDiff = Math.min(minDiff, Math.abs(ratio(size) - ratio));
        }

        Camera.Size best = null;
        Camera.Size narrowest = null;
        for (Camera.Size size : sizes) {
            if (Math.abs(ratio(size) - ratio) > minDiff + ASPECT_TOLERANCE) continue;
            if (size.width <= maxWidth && (best == null || size.width > best.width)) {
                best = size;
            }
            if (narrowest == null || size.width < narrowest.width) {
                narrowest = size;
            }
        }
        return best != null ? best : narrowest;
    }

    /**
     * The size whose height is closest to h among those within 0.1 of the w/h aspect ratio; when
     * none is, the closest height of all. Null for a null list.
     */
    public static Camera.Size getOptimalPreviewSize(int w, int h, List<Camera.Size> sizes) {
        if (sizes == null) return null;

        double targetRatio = (double) w / h;
        Camera.Size optimalSize = null;
        for (Camera.Size size : sizes) {
            if (Math.abs(ratio(size) - targetRatio) > 0.1) continue;
            if (optimalSize == null || Math.abs(size.height - h) < Math.abs(optimalSize.height - h)) {
                optimalSize = size;
            }
        }
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                if (optimalSize == null || Math.abs(size.height - h) < Math.abs(optimalSize.height - h)) {
                    optimalSize = size;
                }
            }
        }
        return optimalSize;
    }

    /**
     * "WxH", e.g. "1280x960". cameraSizeStringToPoint reads it back.
     */
    public static String cameraSizeToString(Camera.Size size) {
        return size.width + "x" + size.height;
    }

    /**
     * Parses a "WxH" string into Point(W, H).
     */
    public static Point cameraSizeStringToPoint(String size) {
        int x = size.indexOf('x');
        return new Point(Integer.parseInt(size.substring(0, x).trim()),
                Integer.parseInt(size.substring(x + 1).trim()));
    }

    /**
     * Replaces the GPS data of the camera parameters with loc, so the driver writes it into the
     * JPEG's EXIF. The timestamp (UTC seconds) is always set: the fix time, or now without a fix.
     * A location at exactly 0,0 is treated as no fix.
     */
    public static void setGpsParameters(Camera.Parameters parameters, Location loc) {
        parameters.removeGpsData();
        parameters.setGpsTimestamp(System.currentTimeMillis() / 1000);

        if (loc != null) {
            double lat = loc.getLatitude();
            double lon = loc.getLongitude();
            if (lat != 0.0d || lon != 0.0d) {
                parameters.setGpsLatitude(lat);
                parameters.setGpsLongitude(lon);
                parameters.setGpsProcessingMethod(loc.getProvider().toUpperCase(Locale.US));
                parameters.setGpsAltitude(loc.hasAltitude() ? loc.getAltitude() : 0);
                if (loc.getTime() != 0) {
                    parameters.setGpsTimestamp(loc.getTime() / 1000);
                }
            }
        }
    }

    /**
     * Puts the same GPS data as the camera parameters into a page's properties under the
     * Page.PROP_GPS_* keys. Nothing is added without a fix (null, or exactly 0,0).
     */
    public static void setGpsParameters(Map<String, String> properties, Location loc) {
        if (loc == null) return;
        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        if (lat == 0.0d && lon == 0.0d) return;

        properties.put(Page.PROP_GPS_LATITUDE, String.valueOf(lat));
        properties.put(Page.PROP_GPS_LONGITUDE, String.valueOf(lon));
        properties.put(Page.PROP_GPS_ALTITUDE, String.valueOf(loc.hasAltitude() ? loc.getAltitude() : 0d));
        properties.put(Page.PROP_GPS_PROCESSING_METHOD, loc.getProvider().toUpperCase(Locale.US));
        long time = loc.getTime() != 0 ? loc.getTime() : System.currentTimeMillis();
        properties.put(Page.PROP_GPS_TIMESTAMP, String.valueOf(time / 1000));
    }

    /**
     * Looks the address of loc up in the background with FetchAddressIntentService. When an
     * address is found it is put into properties under Page.PROP_GPS_ADDRESS on the main thread;
     * on failure nothing changes. Returns at once, and does nothing for a null location.
     */
    public static void resolveLocationWithGeocoder(Context context, Location loc, final Map<String, String> properties) {
        if (loc == null) return;

        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == FetchAddressIntentService.SUCCESS_RESULT) {
                    properties.put(Page.PROP_GPS_ADDRESS,
                            resultData.getString(FetchAddressIntentService.RESULT_DATA_KEY));
                }
            }
        };
        Intent intent = new Intent(context, FetchAddressIntentService.class);
        intent.putExtra(FetchAddressIntentService.RECEIVER, receiver);
        intent.putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, loc);
        context.startService(intent);
    }

    /**
     * The display rotation in degrees: 0, 90, 180 or 270.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The value for Camera.setDisplayOrientation at the given display rotation. For the back
     * camera (sensor orientation - rotation + 360) % 360, e.g. sensor 90 at rotation 0 gives 90.
     * A front camera is mirrored, so its result is (360 - (sensor + rotation) % 360) % 360.
     */
    public static int getDisplayOrientation(int degrees, int cameraId) {
        Camera.CameraInfo info = CameraHolder.instance().getCameraInfo()[cameraId];
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Shows msgRes in a dialog that cannot be cancelled; its button finishes the activity.
     */
    public static void showErrorAndFinish(final Activity activity, int msgRes) {
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(msgRes)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    /**
     * Opens the camera through CameraHolder, so a camera kept open by the last release is reused.
     *
     * @throws CameraDisabledException when a device policy disables the camera
     * @throws CameraHardwareException when the camera cannot be opened
     */
    public static CameraManager.CameraProxy openCamera(Activity activity, int cameraId)
            throws CameraHardwareException, CameraDisabledException {
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm.getCameraDisabled(null)) {
            throw new CameraDisabledException();
        }
        return CameraHolder.instance().open(cameraId);
    }

    private static double ratio(Camera.Size size) {
        return (double) size.width / size.height;
    }
}
