package com.miriria.m.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions of the camera screen: CAMERA for the preview and capture, fine location for
 * the GPS tag of the pictures. checkPermissions finds the missing ones, askForPermissionsIfNeeded
 * requests them, and the activity hands the answer back through onRequestPermissionsResult.
 */
public class PermissionHelper {

    private static final int REQUEST_CODE_PERMISSIONS = 100;

    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    public interface OnPermissionResponseListener {
        void onPermissionsDenied(List<String> mPermissionsDenied);
        void onPermissionsGranted();
    }

    private final Activity mActivity;
    /**
     * Filled by checkPermissions; empty until then.
     */
    private final List<String> mMissingPermissions = new ArrayList<>();

    public PermissionHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Records which required permissions are not granted yet.
     */
    public void checkPermissions() {
        mMissingPermissions.clear();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                mMissingPermissions.add(permission);
            }
        }
    }

    /**
     * Requests the permissions found missing by the last checkPermissions; does nothing when
     * none are.
     */
    public void askForPermissionsIfNeeded() {
        if (!mMissingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(mActivity,
                    mMissingPermissions.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
        }
    }

    public boolean hasAllPermissions() {
        return mMissingPermissions.isEmpty();
    }

    /**
     * Answers only this helper's request: any denied permission gives onPermissionsDenied with the
     * denied ones, otherwise onPermissionsGranted. The missing list is updated to the answer.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                           OnPermissionResponseListener listener) {
        if (requestCode != REQUEST_CODE_PERMISSIONS) return;

        List<String> denied = new ArrayList<>();
        if (permissions.length == 0) {
            // An interrupted request comes back empty: everything asked for is still missing.
            denied.addAll(mMissingPermissions);
        }
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        mMissingPermissions.clear();
        mMissingPermissions.addAll(denied);

        if (denied.isEmpty()) {
            listener.onPermissionsGranted();
        } else {
            listener.onPermissionsDenied(denied);
        }
    }
}
