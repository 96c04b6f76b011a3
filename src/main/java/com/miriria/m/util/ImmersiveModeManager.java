package com.miriria.m.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Keeps an activity full screen: on API 19+ the status and navigation bars are translucent and
 * hidden (sticky immersive), and hidden again after the user or a key brought them back. It is
 * built with the activity, before onCreate, so it only keeps the activity until
 * enableImmersiveMode() touches the window.
 */
public class ImmersiveModeManager {

    /** Delay before bars revealed by a key or a focus change are hidden again. */
    private static final long RESTORE_DELAY = 500;

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mEnabled = false;

    private final Runnable mRestoreRunnable = new Runnable() {
        @Override
        public void run() {
            restoreTransparentBars();
        }
    };

    public ImmersiveModeManager(Activity activity) {
        mActivity = activity;
    }

    public boolean areTranslucentBarsAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Makes the bars translucent and hides them. An activity that listens for system UI
     * visibility changes is registered, so it can call restoreTransparentBars() when they show.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void enableImmersiveMode() {
        if (!areTranslucentBarsAvailable()) {
            return;
        }
        mEnabled = true;
        Window window = mActivity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        View decorView = window.getDecorView();
        if (mActivity instanceof View.OnSystemUiVisibilityChangeListener) {
            decorView.setOnSystemUiVisibilityChangeListener((View.OnSystemUiVisibilityChangeListener) mActivity);
        }
        restoreTransparentBars();
    }

    /**
     * Hides the bars again at once. Nothing is set when they are already hidden, so calling this
     * from a visibility listener does not loop.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void restoreTransparentBars() {
        if (!mEnabled) {
            return;
        }
        View decorView = mActivity.getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (decorView.getSystemUiVisibility() != flags) {
            decorView.setSystemUiVisibility(flags);
        }
    }

    /**
     * Hides the bars again a moment later; a call before that moment starts the wait over.
     */
    public void restoreTranslucentBarsDelayed() {
        mHandler.removeCallbacks(mRestoreRunnable);
        mHandler.postDelayed(mRestoreRunnable, RESTORE_DELAY);
    }

    /**
     * Keys such as volume or menu can bring the bars back; they are hidden again shortly.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        restoreTranslucentBarsDelayed();
    }

    /**
     * Regaining focus (e.g. after a dialog) hides the bars again shortly; while the focus is
     * away nothing is restored.
     */
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        if (hasFocus) {
            restoreTranslucentBarsDelayed();
        } else {
            mHandler.removeCallbacks(mRestoreRunnable);
        }
    }
}
