package com.miriria.m.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

/**
 * Holds the one open camera of the app. The cameras are enumerated once, when the holder is
 * created. keep(ms) makes the next release() leave the camera open for that long, so that a
 * quick reopen of the same camera (pause and resume) reuses it instead of reconnecting.
 */
public class CameraHolder {
    private static final String TAG = "CameraHolder";
    private static final int RELEASE_CAMERA = 1;

    private static CameraHolder sHolder;

    private final int mNumberOfCameras;
    private final Camera.CameraInfo[] mInfo;
    private int mBackCameraId = -1;

    private CameraManager.CameraProxy mCameraDevice;
    private int mCameraId = -1;
    /**
     * True between open and release; a kept camera is still held but not opened.
     */
    private boolean mCameraOpened;
    /**
     * Until this time (SystemClock.uptimeMillis, the clock of the delayed release) release only
     * stops the preview.
     */
    private long mKeepBeforeTime;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RELEASE_CAMERA) {
                synchronized (CameraHolder.this) {
                    // The camera may have been reopened after this message was sent.
                    if (!mCameraOpened) release();
                }
            }
        }
    };

    public static synchronized CameraHolder instance() {
        if (sHolder == null) {
            sHolder = new CameraHolder();
        }
        return sHolder;
    }

    private CameraHolder() {
        mNumberOfCameras = Camera.getNumberOfCameras();
        mInfo = new Camera.CameraInfo[mNumberOfCameras];
        for (int i = 0; i < mNumberOfCameras; i++) {
            mInfo[i] = new Camera.CameraInfo();
            Camera.getCameraInfo(i, mInfo[i]);
            if (mBackCameraId == -1 && mInfo[i].facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mBackCameraId = i;
            }
        }
    }

    /**
     * Indexed by camera id.
     */
    public Camera.CameraInfo[] getCameraInfo() {
        return mInfo;
    }

    /**
     * The first back-facing camera, or -1 when there is none.
     */
    public int getBackCameraId() {
        return mBackCameraId;
    }

    /**
     * Returns the kept camera when it is the one asked for; otherwise releases it and opens
     * cameraId.
     *
     * @throws CameraHardwareException when the camera cannot be opened
     */
    public synchronized CameraManager.CameraProxy open(int cameraId) throws CameraHardwareException {
        if (mCameraDevice != null && mCameraId != cameraId) {
            mCameraDevice.release();
            mCameraDevice = null;
            mCameraId = -1;
        }
        if (mCameraDevice == null) {
            try {
                Log.v(TAG, "open camera " + cameraId);
                mCameraDevice = CameraManager.instance().cameraOpen(cameraId);
                mCameraId = cameraId;
            } catch (RuntimeException e) {
                Log.e(TAG, "fail to connect Camera", e);
                throw new CameraHardwareException(e);
            }
        }
        mCameraOpened = true;
        mHandler.removeMessages(RELEASE_CAMERA);
        mKeepBeforeTime = 0;
        return mCameraDevice;
    }

    /**
     * Releases the camera, unless keep was called less than its time ago: then the preview is
     * stopped and the release is delayed until that time.
     */
    public synchronized void release() {
        if (mCameraDevice == null) return;

        long now = SystemClock.uptimeMillis();
        if (now < mKeepBeforeTime) {
            if (mCameraOpened) {
                mCameraOpened = false;
                mCameraDevice.stopPreview();
            }
            mHandler.sendEmptyMessageDelayed(RELEASE_CAMERA, mKeepBeforeTime - now);
            return;
        }
        mCameraOpened = false;
        mCameraDevice.release();
        mCameraDevice = null;
        mCameraId = -1;
    }

    /**
     * The next release within ms milliseconds keeps the camera open until then.
     */
    public synchronized void keep(int ms) {
        mKeepBeforeTime = SystemClock.uptimeMillis() + ms;
    }
}
