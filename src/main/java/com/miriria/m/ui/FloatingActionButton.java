package com.miriria.m.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Round button floating over an activity's content, with a centred icon and a shadow. Built and
 * added to the activity with FloatingActionButton.Builder.
 */
public class FloatingActionButton extends View {

    private static final float SIZE_DP = 56;
    private static final float SHADOW_RADIUS_DP = 3;
    private static final float SHADOW_DY_DP = 2;

    private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDrawablePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor = Color.WHITE;
    private Drawable mDrawable;

    public FloatingActionButton(Context context) {
        super(context);
        // The shadow layer of the paint is drawn only in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setClickable(true);
        setFocusable(true);
    }

    public void setFloatingActionButtonColor(int color) {
        mColor = color;
        invalidate();
    }

    public void setFloatingActionButtonDrawable(Drawable drawable) {
        mDrawable = drawable;
        invalidate();
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float shadowRadius = dpToPx(SHADOW_RADIUS_DP);
        float shadowDy = dpToPx(SHADOW_DY_DP);
        // A pressed button is drawn a little darker.
        mButtonPaint.setColor(isPressed() ? darken(mColor) : mColor);
        mButtonPaint.setShadowLayer(shadowRadius, 0, shadowDy, Color.argb(100, 0, 0, 0));
        float radius = Math.min(getWidth(), getHeight()) / 2f - shadowRadius - shadowDy;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mButtonPaint);
        if (mDrawable != null) {
            int w = mDrawable.getIntrinsicWidth() > 0 ? mDrawable.getIntrinsicWidth() : (int) radius;
            int h = mDrawable.getIntrinsicHeight() > 0 ? mDrawable.getIntrinsicHeight() : (int) radius;
            int left = (getWidth() - w) / 2;
            int top = (getHeight() - h) / 2;
            mDrawable.setBounds(left, top, left + w, top + h);
            mDrawable.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    private static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.85f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Collects the button's look and place; create() adds it to the activity's content.
     */
    public static class Builder {
        private final Activity activity;
        private Drawable drawable;
        private int color = Color.WHITE;
        private int gravity = Gravity.BOTTOM | Gravity.END;
        private int marginLeft, marginTop, marginRight, marginBottom;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        private int dpToPx(float dp) {
            return (int) (dp * activity.getResources().getDisplayMetrics().density);
        }

        public Builder withDrawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color) {
            this.color = color;
            return this;
        }

        /**
         * Gravity inside the activity's content frame, e.g. Gravity.BOTTOM | Gravity.END.
         */
        public Builder withGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * Margins in dp.
         */
        public Builder withMargins(int left, int top, int right, int bottom) {
            marginLeft = dpToPx(left);
            marginTop = dpToPx(top);
            marginRight = dpToPx(right);
            marginBottom = dpToPx(bottom);
            return this;
        }

        /**
         * Builds the button and adds it on top of the activity's android.R.id.content frame.
         */
        public FloatingActionButton create() {
            FloatingActionButton button = new FloatingActionButton(activity);
            button.setFloatingActionButtonColor(color);
            button.setFloatingActionButtonDrawable(drawable);
            // The view is a little larger than the button so the shadow fits around it.
            int viewSize = dpToPx(SIZE_DP + 2 * (SHADOW_RADIUS_DP + SHADOW_DY_DP));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewSize, viewSize, gravity);
            params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
            root.addView(button, params);
            return button;
        }
    }
}
