package com.diegocarloslima.byakugallery.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * STAND-IN: replaces ByakuGallery's TouchImageView (com.diegocarloslima:byakugallery, not served),
 * with the resetZoomWithAnimation the app adds to it.
 * <p>
 * An ImageView that fits its image into the view, centred, and lets the user zoom it by pinching
 * (from the fit up to the maximum scale), pan it by dragging and double tap back to the fit. It
 * draws through one live image Matrix, which getImageMatrix returns, so views laid over it can
 * follow the image.
 */
public class TouchImageView extends ImageView {

    private static final int RESET_ANIMATION_DURATION = 300;

    /**
     * Null only while the ImageView constructor runs.
     */
    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];

    /**
     * Largest scale of image pixels to view pixels; the fit is always allowed.
     */
    private float mMaxScale = 1;

    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setScaleType(ScaleType.MATRIX);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float target = Math.max(getFitScale(), Math.min(getMaxScale(), scale * detector.getScaleFactor()));
                float factor = target / scale;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepImageInView();
                applyMatrix();
                return true;
            }
        });

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mMatrix.postTranslate(-distanceX, -distanceY);
                keepImageInView();
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetZoomWithAnimation(null);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    public void setMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }

    /**
     * The live matrix the image is drawn with; it changes as the user zooms and pans.
     */
    @Override
    public Matrix getImageMatrix() {
        return mMatrix;
    }

    /**
     * Only ScaleType.MATRIX is used; other types are ignored.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
    }

    /**
     * A new image starts at the fit.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mMatrix != null) {
            mMatrix.set(getFitMatrix());
            applyMatrix();
        }
    }

    /**
     * A new view size goes back to the fit; this runs before layout-change listeners are told.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMatrix.set(getFitMatrix());
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Animates the image back to the fit. Returns false, starting nothing and never calling the
     * listener, when the image already is at the fit; otherwise the listener (may be null) hears
     * the animation's start and end.
     */
    public boolean resetZoomWithAnimation(Animation.AnimationListener listener) {
        Matrix fit = getFitMatrix();
        if (sameValues(fit, mMatrix)) {
            return false;
        }
        clearAnimation();
        Animation animation = new MatrixAnimation(fit);
        animation.setDuration(RESET_ANIMATION_DURATION);
        animation.setAnimationListener(listener);
        startAnimation(animation);
        return true;
    }

    /**
     * Scale and centring that show the whole image in the view; identity while the view has no
     * size or no image.
     */
    private Matrix getFitMatrix() {
        Matrix fit = new Matrix();
        Drawable d = getDrawable();
        int vw = getWidth();
        int vh = getHeight();
        if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return fit;
        }
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        float scale = Math.min(vw / dw, vh / dh);
        fit.postScale(scale, scale);
        fit.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
        return fit;
    }

    private float getFitScale() {
        getFitMatrix().getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    private float getMaxScale() {
        return Math.max(mMaxScale, getFitScale());
    }

    private float getScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /**
     * An image smaller than the view is centred; a larger one is kept covering the view.
     */
    private void keepImageInView() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(r);
        mMatrix.postTranslate(correction(r.left, r.right, getWidth()), correction(r.top, r.bottom, getHeight()));
    }

    private static float correction(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    private static boolean sameValues(Matrix a, Matrix b) {
        float[] va = new float[9];
        float[] vb = new float[9];
        a.getValues(va);
        b.getValues(vb);
        for (int i = 0; i < 9; i++) {
            if (Math.abs(va[i] - vb[i]) > 0.001f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hands the live matrix to ImageView for drawing.
     */
    private void applyMatrix() {
        super.setImageMatrix(mMatrix);
        invalidate();
    }

    /**
     * Moves every matrix value linearly from where it is at the start to the target.
     */
    private class MatrixAnimation extends Animation {
        private final float[] from = new float[9];
        private final float[] to = new float[9];
        private final float[] now = new float[9];

        MatrixAnimation(Matrix target) {
            mMatrix.getValues(from);
            target.getValues(to);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            for (int i = 0; i < 9; i++) {
                now[i] = from[i] + (to[i] - from[i]) * interpolatedTime;
            }
            mMatrix.setValues(now);
            applyMatrix();
        }
    }
}
