package com.miriria.m.camera;

import android.hardware.Camera;
import android.util.Log;

/**
 * Logs camera errors. A dead media server leaves the camera unusable in an unknown state, so that
 * error ends the app instead.
 */
public class CameraErrorCallback implements Camera.ErrorCallback {
    private static final String TAG = "CameraErrorCallback";

    @Override
    public void onError(int error, Camera camera) {
        Log.e(TAG, "Got camera error callback. error=" + error);
        if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
            throw new RuntimeException("Media server died.");
        }
    }
}
