package com.miriria.m;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose image is tinted from a ColorStateList, following the view's state (enabled,
 * pressed, ...), and that can draw a thin border around the image.
 */
public class TintableImageView extends ImageView {

    private ColorStateList tint;
    private boolean drawImageBorder = false;
    private Paint mBorderPaint = null;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Tints the image with the list's colour for the current state, and again whenever the state
     * changes.
     */
    public void setColorFilter(ColorStateList tint) {
        this.tint = tint;
        updateTintColor();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tint != null) {
            updateTintColor();
        }
    }

    private void updateTintColor() {
        int color = tint.getColorForState(getDrawableState(), tint.getDefaultColor());
        setColorFilter(color);
    }

    public void setDrawImageBorder(boolean drawImageBorder) {
        this.drawImageBorder = drawImageBorder;
        invalidate();
    }

    /**
     * Creates the paint once on first draw and reuses it afterwards.
     */
    void initPaint() {
        if (mBorderPaint == null) {
            mBorderPaint = new Paint();
            mBorderPaint.setColor(Color.BLACK);
            mBorderPaint.setAlpha(200);
            mBorderPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
            mBorderPaint.setStrokeJoin(Paint.Join.ROUND);
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setStyle(Paint.Style.STROKE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!drawImageBorder || getDrawable() == null) {
            return;
        }
        // Maps the drawable bounds to view coordinates so the border follows the image scaling.
        RectF bounds = new RectF(getDrawable().getBounds());
        getImageMatrix().mapRect(bounds);
        bounds.offset(getPaddingLeft(), getPaddingTop());
        initPaint();
        canvas.drawRect(bounds, mBorderPaint);
    }
}
