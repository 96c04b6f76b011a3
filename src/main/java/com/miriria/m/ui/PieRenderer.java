package com.miriria.m.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

/**
 * Draws the focus ring on the RenderOverlay: white while focusing, green when focus succeeded,
 * red when it failed, and nothing when cleared. The ring sits on the last tap, or in the middle
 * of the overlay. The pie menu is not opened by the camera screen, so the PieListener is only
 * kept.
 */
public class PieRenderer implements RenderOverlay.Renderer {

    public interface PieListener {
        void onPieOpened(int centerX, int centerY);
        void onPieClosed();
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_FOCUSING = 1;
    private static final int STATE_FINISHING = 2;

    private static final int COLOR_FOCUSING = Color.WHITE;
    private static final int COLOR_SUCCESS = 0xFF4CAF50;
    private static final int COLOR_FAIL = 0xFFF44336;

    /**
     * How long a finished ring stays when shown with a timeout.
     */
    private static final long DISAPPEAR_TIMEOUT = 800;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mDisappear = new Runnable() {
        @Override
        public void run() {
            mState = STATE_IDLE;
            update();
        }
    };

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mRadius;
    private PieListener mListener;
    private RenderOverlay mOverlay;

    private volatile int mState = STATE_IDLE;
    private volatile int mColor = COLOR_FOCUSING;
    private int mCenterX;
    private int mCenterY;
    private volatile int mFocusX;
    private volatile int mFocusY;

    public PieRenderer(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = (int) (40 * density);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * density);
    }

    public void setPieListener(PieListener pl) {
        mListener = pl;
    }

    @Override
    public void setOverlay(RenderOverlay overlay) {
        mOverlay = overlay;
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {
        mCenterX = (left + right) / 2;
        mCenterY = (top + bottom) / 2;
        if (mState == STATE_IDLE) {
            mFocusX = mCenterX;
            mFocusY = mCenterY;
        }
    }

    /**
     * The ring's diameter in pixels, which is also the size of a tapped focus area.
     */
    public int getSize() {
        return 2 * mRadius;
    }

    /**
     * Moves the ring to x, y in overlay coordinates.
     */
    public void setFocus(int x, int y) {
        mFocusX = x;
        mFocusY = y;
        update();
    }

    public void showStart() {
        mHandler.removeCallbacks(mDisappear);
        mColor = COLOR_FOCUSING;
        mState = STATE_FOCUSING;
        update();
    }

    /**
     * @param timeout whether the ring disappears by itself after a moment
     */
    public void showSuccess(boolean timeout) {
        showFinished(COLOR_SUCCESS, timeout);
    }

    /**
     * @param timeout whether the ring disappears by itself after a moment
     */
    public void showFail(boolean timeout) {
        showFinished(COLOR_FAIL, timeout);
    }

    /**
     * Hides the ring and moves it back to the middle.
     */
    public void clear() {
        mHandler.removeCallbacks(mDisappear);
        mState = STATE_IDLE;
        mFocusX = mCenterX;
        mFocusY = mCenterY;
        update();
    }

    private void showFinished(int color, boolean timeout) {
        mHandler.removeCallbacks(mDisappear);
        mColor = color;
        mState = STATE_FINISHING;
        if (timeout) {
            mHandler.postDelayed(mDisappear, DISAPPEAR_TIMEOUT);
        }
        update();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mState == STATE_IDLE) return;
        mPaint.setColor(mColor);
        canvas.drawCircle(mFocusX, mFocusY, mRadius, mPaint);
        if (mState == STATE_FOCUSING) {
            // A smaller inner ring marks the focusing in progress.
            canvas.drawCircle(mFocusX, mFocusY, mRadius / 2f, mPaint);
        }
    }

    private void update() {
        if (mOverlay != null) mOverlay.update();
    }
}
