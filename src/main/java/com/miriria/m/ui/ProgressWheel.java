package com.miriria.m.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A round progress indicator: a faint rim with a coloured arc on it and text in the centre.
 * spin() turns a short arc round the rim until stopSpinning(). doFullCircle() instead grows the
 * arc once from the top round the whole rim and then tells the FullCircleListener.
 */
public class ProgressWheel extends View {

    /**
     * Told when a full circle started with doFullCircle() has been drawn to its end.
     */
    public interface FullCircleListener {
        void complete();
    }

    /** Duration of one doFullCircle() sweep. */
    private static final long FULL_CIRCLE_DURATION = 1500;
    /** Degrees the spinning arc turns per second. */
    private static final float SPIN_SPEED = 270;
    /** Length of the spinning arc in degrees. */
    private static final float BAR_LENGTH = 60;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBounds = new RectF();
    private float mBarWidth;
    private float mTextSize;

    private String[] mLines = new String[0];
    private boolean mSpinning = false;
    private float mSpinAngle = 0;
    private long mLastSpinTime;

    private FullCircleListener mFullCircleListener;
    private ValueAnimator mFullCircleAnimator;
    private float mFullCircleSweep = 0;

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        mBarWidth = 4 * density;
        mTextSize = 14 * getResources().getDisplayMetrics().scaledDensity;

        mBarPaint.setColor(Color.WHITE);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(mBarWidth);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);

        mRimPaint.setColor(0x44FFFFFF);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(mBarWidth);

        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mTextSize);
    }

    /**
     * Text shown in the centre; a "\n" starts a new line.
     */
    public void setText(String text) {
        mLines = text == null ? new String[0] : text.split("\n");
        invalidate();
    }

    public void setBarColor(int color) {
        mBarPaint.setColor(color);
        invalidate();
    }

    /**
     * Starts turning the arc round the rim.
     */
    public void spin() {
        mSpinning = true;
        mLastSpinTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public void stopSpinning() {
        mSpinning = false;
        mSpinAngle = 0;
        invalidate();
    }

    public void setFullCircleListener(FullCircleListener listener) {
        mFullCircleListener = listener;
    }

    /**
     * Sweeps the arc once round the rim, starting at the top, and calls the listener's complete()
     * at the end. A sweep under way starts over.
     */
    public void doFullCircle() {
        cancelFullCircle();
        final ValueAnimator animator = ValueAnimator.ofFloat(0, 360);
        animator.setDuration(FULL_CIRCLE_DURATION);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mFullCircleSweep = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mFullCircleAnimator == animator) {
                    mFullCircleAnimator = null;
                }
                if (!cancelled && mFullCircleListener != null) {
                    mFullCircleListener.complete();
                }
            }
        });
        mFullCircleAnimator = animator;
        animator.start();
    }

    /**
     * Stops a sweep started with doFullCircle() without telling the listener.
     */
    public void cancelFullCircle() {
        ValueAnimator animator = mFullCircleAnimator;
        mFullCircleAnimator = null;
        if (animator != null) {
            animator.cancel();
        }
        mFullCircleSweep = 0;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float contentWidth = w - getPaddingLeft() - getPaddingRight();
        float contentHeight = h - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(contentWidth, contentHeight) - mBarWidth;
        float left = getPaddingLeft() + (contentWidth - diameter) / 2;
        float top = getPaddingTop() + (contentHeight - diameter) / 2;
        mCircleBounds.set(left, top, left + diameter, top + diameter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(mCircleBounds, mRimPaint);

        if (mFullCircleSweep > 0) {
            canvas.drawArc(mCircleBounds, -90, mFullCircleSweep, false, mBarPaint);
        } else if (mSpinning) {
            long now = SystemClock.uptimeMillis();
            mSpinAngle = (mSpinAngle + SPIN_SPEED * (now - mLastSpinTime) / 1000f) % 360;
            mLastSpinTime = now;
            canvas.drawArc(mCircleBounds, mSpinAngle - 90, BAR_LENGTH, false, mBarPaint);
            postInvalidateOnAnimation();
        }

        drawText(canvas);
    }

    /**
     * Draws the lines centred in the circle, smaller when the longest does not fit inside it.
     */
    private void drawText(Canvas canvas) {
        if (mLines.length == 0) {
            return;
        }
        mTextPaint.setTextSize(mTextSize);
        float maxWidth = 0;
        for (String line : mLines) {
            maxWidth = Math.max(maxWidth, mTextPaint.measureText(line));
        }
        float available = (mCircleBounds.width() - 2 * mBarWidth) * 0.9f;
        if (maxWidth > available && available > 0) {
            mTextPaint.setTextSize(mTextSize * available / maxWidth);
        }
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        float y = mCircleBounds.centerY() - lineHeight * mLines.length / 2 - fm.ascent;
        for (String line : mLines) {
            canvas.drawText(line, mCircleBounds.centerX(), y, mTextPaint);
            y += lineHeight;
        }
    }
}
