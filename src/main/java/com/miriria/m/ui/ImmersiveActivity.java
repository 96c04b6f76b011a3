/*
 * Gives subclasses an opt-in immersive mode: nothing is forwarded until a subclass calls
 * enableImmersiveMode. After that call, system UI visibility changes, key presses, window and view
 * focus changes and resume all go to the ImmersiveModeManager, which owns the bar handling. The
 * manager is built in the constructor with this activity, before onCreate has run.
 */
package com.miriria.m.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.miriria.m.util.ImmersiveModeManager;

public class ImmersiveActivity extends BaseActivity implements View.OnSystemUiVisibilityChangeListener, View.OnFocusChangeListener {
    
    private ImmersiveModeManager mImmersiveModeManager;
    private static String TAG = "ImmersiveActivity";
    private boolean mImmersiveMode;

    public ImmersiveActivity() {
        mImmersiveMode = false;
        mImmersiveModeManager = new ImmersiveModeManager(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void enableImmersiveMode() {
        // Logs whether translucent bars are available before the flag is switched on; the flag is
        // set even when they are not.
        Log.e(TAG, "Immersive mode available: " + mImmersiveModeManager.areTranslucentBarsAvailable() );
        mImmersiveMode = true;
        mImmersiveModeManager.enableImmersiveMode();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if (mImmersiveMode) {
            mImmersiveModeManager.restoreTransparentBars();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mImmersiveMode) {
            mImmersiveModeManager.onKeyDown(keyCode, event);
        }
        // The manager only observes the key; the return value still comes from the base class.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        if (mImmersiveMode) {
            mImmersiveModeManager.onWindowFocusChanged(this, hasFocus);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mImmersiveMode) {
            mImmersiveModeManager.restoreTranslucentBarsDelayed();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (mImmersiveMode) {
            mImmersiveModeManager.onWindowFocusChanged(this, hasFocus);
        }
    }
}
