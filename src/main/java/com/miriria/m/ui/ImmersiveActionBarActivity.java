/*
 * Base activity that forwards system UI visibility, key, window-focus, view-focus and resume
 * events to an ImmersiveModeManager, but only after a subclass has called enableImmersiveMode.
 */
package com.miriria.m.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.miriria.m.util.ImmersiveModeManager;

public class ImmersiveActionBarActivity extends BaseActionBarActivity implements View.OnSystemUiVisibilityChangeListener, View.OnFocusChangeListener {

    private static String TAG = "ImmersiveActionBarActivity";

    private ImmersiveModeManager mImmersiveModeManager = new ImmersiveModeManager(this);
    /**
     * False until enableImmersiveMode runs; this class never sets it back to false.
     */
    private boolean mImmersiveMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void enableImmersiveMode() {
        Log.e(TAG, "Immersive mode available: " + mImmersiveModeManager.areTranslucentBarsAvailable());
        mImmersiveMode = true;
        mImmersiveModeManager.enableImmersiveMode();
    }

    @Override
    public void onSystemUiVisibilityChange(int i) {
        if (mImmersiveMode) {
            mImmersiveModeManager.restoreTransparentBars();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mImmersiveMode) {
            mImmersiveModeManager.onKeyDown(keyCode, event);
        }
        // The manager only observes the key; super.onKeyDown still handles every key and decides
        // the return value.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (mImmersiveMode) {
            mImmersiveModeManager.onWindowFocusChanged(this, hasFocus);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mImmersiveMode) {
            // Runs after super.onResume, so the bars are restored on each resume once immersive
            // mode is on.
            mImmersiveModeManager.restoreTranslucentBarsDelayed();
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (mImmersiveMode) {
            // View focus changes go to the same manager call as window focus changes.
            mImmersiveModeManager.onWindowFocusChanged(this, b);
        }
    }
}
