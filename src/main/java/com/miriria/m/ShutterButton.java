package com.miriria.m;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * The camera's shutter button. Pressing and releasing it reports onShutterButtonFocus(true/false)
 * (half press, which focuses), and a click reports onShutterButtonClick (full press, which takes
 * the picture).
 */
public class ShutterButton extends ImageView {

    private static final int ANIMATION_DURATION = 300;

    public interface OnShutterButtonListener {
        /**
         * Called when the pressed state changes.
         */
        void onShutterButtonFocus(boolean pressed);

        void onShutterButtonClick();
    }

    private OnShutterButtonListener mListener;
    private boolean mOldPressed;

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An ImageView takes no touches unless clickable.
        setClickable(true);
    }

    public void setOnShutterButtonListener(OnShutterButtonListener listener) {
        mListener = listener;
    }

    /**
     * The pressed state is part of the drawable state, so every change of it passes here.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        final boolean pressed = isPressed();
        if (pressed != mOldPressed) {
            mOldPressed = pressed;
            if (mListener != null) {
                mListener.onShutterButtonFocus(pressed);
            }
        }
    }

    @Override
    public boolean performClick() {
        boolean result = super.performClick();
        if (mListener != null) {
            mListener.onShutterButtonClick();
        }
        return result;
    }

    /**
     * Fades the button out and leaves it GONE.
     */
    public void hideWithAnimation() {
        if (getVisibility() != View.VISIBLE) return;
        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(ANIMATION_DURATION);
        startAnimation(fadeOut);
        setVisibility(View.GONE);
    }

    /**
     * Makes the button VISIBLE with a fade in.
     */
    public void showWithAnimation() {
        if (getVisibility() == View.VISIBLE) return;
        setVisibility(View.VISIBLE);
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(ANIMATION_DURATION);
        startAnimation(fadeIn);
    }
}
