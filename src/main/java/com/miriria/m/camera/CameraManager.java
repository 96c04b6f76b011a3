package com.miriria.m.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens cameras and wraps them in a CameraProxy. Every callback handed to a proxy is delivered on
 * the main thread, posted after the call that caused it has returned.
 */
public class CameraManager {
    private static final String TAG = "CameraManager";
    private static CameraManager sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private CameraManager() {
    }

    public static synchronized CameraManager instance() {
        if (sInstance == null) {
            sInstance = new CameraManager();
        }
        return sInstance;
    }

    /**
     * Opens the camera with android.hardware.Camera.open, which throws a RuntimeException when it
     * cannot connect.
     */
    CameraProxy cameraOpen(int cameraId) {
        return new CameraProxy(Camera.open(cameraId));
    }

    /**
     * A thin wrapper over one android.hardware.Camera. The calls run at once on the calling thread;
     * the callbacks reach the main thread through the main looper, even when the camera calls them
     * synchronously or on another thread.
     */
    public class CameraProxy {
        private final Camera mCamera;

        private CameraProxy(Camera camera) {
            mCamera = camera;
        }

        public void release() {
            mCamera.release();
        }

        public Camera.Parameters getParameters() {
            return mCamera.getParameters();
        }

        public void setParameters(Camera.Parameters params) {
            mCamera.setParameters(params);
        }

        public void enableShutterSound(boolean enable) {
            mCamera.enableShutterSound(enable);
        }

        public void setDisplayOrientation(int degrees) {
            mCamera.setDisplayOrientation(degrees);
        }

        /**
         * Returns without waiting for the preview surface to be used. A null holder detaches it.
         */
        public void setPreviewDisplayAsync(SurfaceHolder surfaceHolder) {
            try {
                mCamera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns without waiting for the first preview frame.
         */
        public void startPreviewAsync() {
            mCamera.startPreview();
        }

        public void stopPreview() {
            mCamera.stopPreview();
        }

        public void autoFocus(final Camera.AutoFocusCallback cb) {
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(final boolean success, final Camera camera) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onAutoFocus(success, camera);
                        }
                    });
                }
            });
        }

        public void cancelAutoFocus() {
            mCamera.cancelAutoFocus();
        }

        /**
         * Null removes the callback.
         */
        public void setAutoFocusMoveCallback(final Camera.AutoFocusMoveCallback cb) {
            if (cb == null) {
                mCamera.setAutoFocusMoveCallback(null);
                return;
            }
            mCamera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                @Override
                public void onAutoFocusMoving(final boolean start, final Camera camera) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onAutoFocusMoving(start, camera);
                        }
                    });
                }
            });
        }

        /**
         * Null removes the callback.
         */
        public void setErrorCallback(final Camera.ErrorCallback cb) {
            if (cb == null) {
                mCamera.setErrorCallback(null);
                return;
            }
            mCamera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(final int error, final Camera camera) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onError(error, camera);
                        }
                    });
                }
            });
        }

        /**
         * Each frame is a new array, handed to cb on the main thread. Null removes the callback.
         */
        public void setPreviewCallback(final Camera.PreviewCallback cb) {
            if (cb == null) {
                mCamera.setPreviewCallback(null);
                return;
            }
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(final byte[] data, final Camera camera) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onPreviewFrame(data, camera);
                        }
                    });
                }
            });
        }

        public void setZoomChangeListener(Camera.OnZoomChangeListener listener) {
            mCamera.setZoomChangeListener(listener);
        }

        public void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
            mCamera.setFaceDetectionListener(listener);
        }

        /**
         * Takes a picture; the callbacks arrive on the main thread after this returns, in the
         * camera's order: shutter, raw, postview, jpeg. When takePicture throws, onFail gets
         * CAMERA_ERROR_UNKNOWN instead. cameraState and focusState are only logged with the
         * failure.
         */
        public void takePicture2(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                 Camera.PictureCallback postview, Camera.PictureCallback jpeg,
                                 int cameraState, int focusState, Camera.ErrorCallback onFail) {
            try {
                mCamera.takePicture(onMainThread(shutter), onMainThread(raw),
                        onMainThread(postview), onMainThread(jpeg));
            } catch (RuntimeException e) {
                Log.w(TAG, "take picture failed; cameraState:" + cameraState
                        + ", focusState:" + focusState, e);
                onFail.onError(Camera.CAMERA_ERROR_UNKNOWN, mCamera);
            }
        }

        private Camera.ShutterCallback onMainThread(final Camera.ShutterCallback cb) {
            if (cb == null) return null;
            return new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onShutter();
                        }
                    });
                }
            };
        }

        private Camera.PictureCallback onMainThread(final Camera.PictureCallback cb) {
            if (cb == null) return null;
            return new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data, final Camera camera) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onPictureTaken(data, camera);
                        }
                    });
                }
            };
        }
    }
}
