package com.miriria.m.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.miriria.m.ui.PieRenderer;
import com.miriria.m.util.CameraUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides when to focus and when to take the picture, and shows the focus ring.
 * <p>
 * States: IDLE (no focus running), FOCUSING, FOCUSING_SNAP_ON_FINISH (focusing, and the picture
 * is taken as soon as focus finishes), SUCCESS and FAIL (focus finished).
 * <ul>
 * <li>Shutter pressed: starts autofocus, unless the focus mode does not need it or a tap focus
 * has already finished.</li>
 * <li>Shutter released: cancels a focus that has finished; a running one carries on.</li>
 * <li>Shutter clicked (doSnap): every picture is taken through here. It is taken at once when no
 * focus is needed, none is running or it has finished; while focusing it waits for the focus
 * result.</li>
 * <li>Tap on the preview: sets focus and metering areas around the tap and focuses there (or only
 * meters when focus areas are not supported). The tap focus is reset after 3 seconds.</li>
 * </ul>
 * The camera calls are made through the Listener, the activity.
 * </p>
 */
public class FocusOverlayManager {
    private static final String TAG = "FocusOverlayManager";

    /**
     * Preference with the user's focus mode. When unset, the first supported default mode is used.
     */
    private static final String KEY_FOCUS_MODE = "pref_camera_focusmode_key";

    private static final int RESET_TOUCH_FOCUS = 0;
    private static final int RESET_TOUCH_FOCUS_DELAY = 3000;

    public static final int STATE_IDLE = 0;
    public static final int STATE_FOCUSING = 1;
    public static final int STATE_FOCUSING_SNAP_ON_FINISH = 2;
    public static final int STATE_SUCCESS = 3;
    public static final int STATE_FAIL = 4;

    public interface Listener {
        void autoFocus();
        void cancelAutoFocus();
        boolean capture();
        void startFaceDetection();
        void stopFaceDetection();
        void setFocusParameters();
    }

    private volatile int mState = STATE_IDLE;
    /**
     * True once the focus ring is set and the preview size is known; until then shutter and tap
     * events are ignored.
     */
    private boolean mInitialized;
    private final boolean mFocusAreaSupported;
    private final boolean mMeteringAreaSupported;
    private final boolean mLockAeAwbNeeded;
    private boolean mAeAwbLock;
    /**
     * Maps preview view coordinates to camera driver coordinates (-1000..1000).
     */
    private Matrix mMatrix;
    private final boolean mMirror;
    private int mDisplayOrientation;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private List<Camera.Area> mFocusArea;
    private List<Camera.Area> mMeteringArea;
    private String mFocusMode;
    private final String[] mDefaultFocusModes;
    private final SharedPreferences mPreferences;
    private final Camera.Parameters mParameters;
    private final Listener mListener;
    private final Handler mHandler;
    private PieRenderer mPieRenderer;

    private class MainHandler extends Handler {
        MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RESET_TOUCH_FOCUS) {
                cancelAutoFocus();
                mListener.startFaceDetection();
            }
        }
    }

    /**
     * @param context            the application context
     * @param preferences        holds the user's focus mode, if any
     * @param defaultFocusModes  focus modes to use in order of preference when none is set
     * @param parameters         the camera's initial parameters, for the supported features
     * @param listener           makes the camera calls
     * @param mirror             whether the preview is mirrored (front camera)
     * @param looper             runs the delayed reset of a tap focus
     */
    public FocusOverlayManager(Context context, SharedPreferences preferences, String[] defaultFocusModes,
                               Camera.Parameters parameters, Listener listener, boolean mirror, Looper looper) {
        mPreferences = preferences;
        mDefaultFocusModes = defaultFocusModes;
        mParameters = parameters;
        mFocusAreaSupported = CameraUtil.isFocusAreaSupported(parameters);
        mMeteringAreaSupported = CameraUtil.isMeteringAreaSupported(parameters);
        mLockAeAwbNeeded = CameraUtil.isAutoExposureLockSupported(parameters)
                || CameraUtil.isAutoWhiteBalanceLockSupported(parameters);
        mListener = listener;
        mMirror = mirror;
        mHandler = new MainHandler(looper);
    }

    public void setFocusRenderer(PieRenderer renderer) {
        mPieRenderer = renderer;
        mInitialized = (mMatrix != null);
    }

    public void setPreviewSize(int previewWidth, int previewHeight) {
        if (mPreviewWidth != previewWidth || mPreviewHeight != previewHeight) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            setMatrix();
        }
    }

    /**
     * @param displayOrientation the value given to Camera.setDisplayOrientation
     */
    public void setDisplayOrientation(int displayOrientation) {
        mDisplayOrientation = displayOrientation;
        setMatrix();
    }

    private void setMatrix() {
        if (mPreviewWidth != 0 && mPreviewHeight != 0) {
            // Driver coordinates (-1000..1000) to the view: mirror, rotate as the display, then
            // scale and move to the view's size. Taps need the inverse.
            Matrix matrix = new Matrix();
            matrix.setScale(mMirror ? -1 : 1, 1);
            matrix.postRotate(mDisplayOrientation);
            matrix.postScale(mPreviewWidth / 2000f, mPreviewHeight / 2000f);
            matrix.postTranslate(mPreviewWidth / 2f, mPreviewHeight / 2f);
            Matrix inverse = new Matrix();
            matrix.invert(inverse);
            mMatrix = inverse;
            mInitialized = (mPieRenderer != null);
        }
    }

    public void onShutterDown() {
        if (!mInitialized) return;

        boolean autoFocusCalled = false;
        if (needAutoFocusCall()) {
            // A finished tap focus is kept.
            if (mState != STATE_SUCCESS && mState != STATE_FAIL) {
                autoFocus();
                autoFocusCalled = true;
            }
        }
        if (!autoFocusCalled) lockAeAwbIfNeeded();
    }

    /**
     * A running focus is not cancelled, so that a click arriving after the release still waits
     * for it.
     */
    public void onShutterUp() {
        if (!mInitialized) return;

        if (needAutoFocusCall() && (mState == STATE_SUCCESS || mState == STATE_FAIL)) {
            cancelAutoFocus();
        }
    }

    public void doSnap() {
        if (!mInitialized) return;

        if (!needAutoFocusCall() || mState == STATE_SUCCESS || mState == STATE_FAIL) {
            capture();
        } else if (mState == STATE_FOCUSING) {
            // Take the picture when the focus result arrives.
            mState = STATE_FOCUSING_SNAP_ON_FINISH;
        } else if (mState == STATE_IDLE) {
            // No focus was started (the press came while the camera was busy); shoot without it.
            capture();
        }
    }

    public void onAutoFocus(boolean focused, boolean shutterButtonPressed) {
        if (mState == STATE_FOCUSING_SNAP_ON_FINISH) {
            // The picture is taken whether focus succeeded or not.
            mState = focused ? STATE_SUCCESS : STATE_FAIL;
            updateFocusUI();
            capture();
        } else if (mState == STATE_FOCUSING) {
            // A half-pressed shutter or a tap focus: only show the result.
            mState = focused ? STATE_SUCCESS : STATE_FAIL;
            updateFocusUI();
            if (mFocusArea != null) {
                mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, RESET_TOUCH_FOCUS_DELAY);
            }
            if (shutterButtonPressed) {
                // Lock AE and AWB so the user can recompose while holding the shutter.
                lockAeAwbIfNeeded();
            }
        }
        // In IDLE the focus was cancelled before it finished; nothing to do.
    }

    /**
     * Continuous focus moving on its own is shown only while no focus was asked for.
     */
    public void onAutoFocusMoving(boolean moving) {
        if (!mInitialized) return;
        if (mState != STATE_IDLE) return;

        if (moving) {
            mPieRenderer.showStart();
        } else {
            mPieRenderer.showSuccess(true);
        }
    }

    /**
     * x and y are preview view coordinates.
     */
    public void onSingleTapUp(int x, int y) {
        if (!mInitialized || mState == STATE_FOCUSING_SNAP_ON_FINISH) return;

        // A new tap replaces an earlier tap focus.
        if (mFocusArea != null && (mState == STATE_FOCUSING || mState == STATE_SUCCESS || mState == STATE_FAIL)) {
            cancelAutoFocus();
        }

        int size = mPieRenderer.getSize();
        if (mFocusAreaSupported) {
            mFocusArea = calculateTapArea(size, 1f, x, y);
        }
        if (mMeteringAreaSupported) {
            mMeteringArea = calculateTapArea(size, 1.5f, x, y);
        }

        mPieRenderer.setFocus(x, y);

        // The areas replace face detection, and reach the driver with the focus parameters.
        mListener.stopFaceDetection();
        mListener.setFocusParameters();
        if (mFocusAreaSupported) {
            autoFocus();
        } else {
            // Metering only: show the ring and reset the area later.
            updateFocusUI();
            mHandler.removeMessages(RESET_TOUCH_FOCUS);
            mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, RESET_TOUCH_FOCUS_DELAY);
        }
    }

    /**
     * A square of size*areaMultiple pixels around x, y, kept inside the preview, in driver
     * coordinates with weight 1.
     */
    private List<Camera.Area> calculateTapArea(int size, float areaMultiple, int x, int y) {
        int areaSize = (int) (size * areaMultiple);
        int left = clamp(x - areaSize / 2, 0, mPreviewWidth - areaSize);
        int top = clamp(y - areaSize / 2, 0, mPreviewHeight - areaSize);

        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
        mMatrix.mapRect(rectF);
        Rect rect = new Rect(Math.round(rectF.left), Math.round(rectF.top),
                Math.round(rectF.right), Math.round(rectF.bottom));

        List<Camera.Area> areas = new ArrayList<>();
        areas.add(new Camera.Area(rect, 1));
        return areas;
    }

    private static int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    public void onPreviewStarted() {
        mState = STATE_IDLE;
    }

    public void onPreviewStopped() {
        mState = STATE_IDLE;
        resetTouchFocus();
        updateFocusUI();
    }

    public void onCameraReleased() {
        onPreviewStopped();
    }

    private void autoFocus() {
        Log.v(TAG, "Start autofocus.");
        mListener.autoFocus();
        mState = STATE_FOCUSING;
        updateFocusUI();
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
    }

    private void cancelAutoFocus() {
        Log.v(TAG, "Cancel autofocus.");
        // The tap areas are dropped first, so the parameters the listener sets are the defaults
        // again.
        resetTouchFocus();
        mListener.cancelAutoFocus();
        mState = STATE_IDLE;
        updateFocusUI();
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
    }

    private void capture() {
        if (mListener.capture()) {
            mState = STATE_IDLE;
            mHandler.removeMessages(RESET_TOUCH_FOCUS);
        }
    }

    /**
     * The mode to set on the camera: "auto" while a tap focus area is set; otherwise the user's
     * preference, or the first supported of the default modes. A mode the camera does not support
     * falls back to "auto", or to the camera's current mode.
     */
    public String getFocusMode() {
        List<String> supportedFocusModes = mParameters.getSupportedFocusModes();

        if (mFocusAreaSupported && mFocusArea != null) {
            mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        } else {
            mFocusMode = mPreferences.getString(KEY_FOCUS_MODE, null);

            if (mFocusMode == null) {
                for (String mode : mDefaultFocusModes) {
                    if (CameraUtil.isSupported(mode, supportedFocusModes)) {
                        mFocusMode = mode;
                        break;
                    }
                }
            }
        }
        if (!CameraUtil.isSupported(mFocusMode, supportedFocusModes)) {
            if (CameraUtil.isSupported(Camera.Parameters.FOCUS_MODE_AUTO, supportedFocusModes)) {
                mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
            } else {
                mFocusMode = mParameters.getFocusMode();
            }
        }
        return mFocusMode;
    }

    /**
     * The tap focus area, or null when none is set.
     */
    public List<Camera.Area> getFocusAreas() {
        return mFocusArea;
    }

    /**
     * The tap metering area, or null when none is set.
     */
    public List<Camera.Area> getMeteringAreas() {
        return mMeteringArea;
    }

    public void setAeAwbLock(boolean lock) {
        mAeAwbLock = lock;
    }

    public boolean getAeAwbLock() {
        return mAeAwbLock;
    }

    private void lockAeAwbIfNeeded() {
        if (mLockAeAwbNeeded && !mAeAwbLock) {
            mAeAwbLock = true;
            mListener.setFocusParameters();
        }
    }

    /**
     * Shows the current state on the focus ring.
     */
    public void updateFocusUI() {
        if (!mInitialized) return;

        if (mState == STATE_IDLE) {
            // A metering-only tap keeps its ring; otherwise nothing is focusing.
            if (mFocusArea == null && mMeteringArea != null) {
                mPieRenderer.showStart();
            } else {
                mPieRenderer.clear();
            }
        } else if (mState == STATE_FOCUSING || mState == STATE_FOCUSING_SNAP_ON_FINISH) {
            mPieRenderer.showStart();
        } else if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(mFocusMode)
                || mState == STATE_SUCCESS) {
            // Continuous focus reports no reliable failure.
            mPieRenderer.showSuccess(false);
        } else {
            mPieRenderer.showFail(false);
        }
    }

    /**
     * Drops the tap areas and hides the ring.
     */
    public void resetTouchFocus() {
        if (!mInitialized) return;

        mPieRenderer.clear();
        mFocusArea = null;
        mMeteringArea = null;
    }

    public boolean isFocusCompleted() {
        return mState == STATE_SUCCESS || mState == STATE_FAIL;
    }

    public int getFocusState() {
        return mState;
    }

    public void removeMessages() {
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
    }

    private boolean needAutoFocusCall() {
        String focusMode = getFocusMode();
        return !(focusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY)
                || focusMode.equals(Camera.Parameters.FOCUS_MODE_FIXED)
                || focusMode.equals(Camera.Parameters.FOCUS_MODE_EDOF));
    }
}
