package com.miriria.m.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.miriria.m.ui.LayoutChangeHelper;
import com.miriria.m.ui.LayoutChangeNotifier;

/**
 * The frame around the camera preview. It keeps the aspect ratio of the picture within the space
 * its parent offers: a 4:3 picture gives a 3:4 frame in portrait and a 4:3 frame in landscape,
 * e.g. 1080x1440 on a 1080x1920 portrait screen. Its children follow its size.
 */
public class PreviewFrameLayout extends RelativeLayout implements LayoutChangeNotifier {

    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    /**
     * Long side over short side, 4:3 until setAspectRatio is called.
     */
    private double mAspectRatio = 4.0 / 3.0;
    private OnSizeChangedListener mListener;
    private final LayoutChangeHelper mLayoutChangeHelper;

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLayoutChangeHelper = new LayoutChangeHelper(this);
    }

    /**
     * @param ratio the picture's width over height; a value below 1 is taken as its inverse
     */
    public void setAspectRatio(double ratio) {
        if (ratio < 1.0) ratio = 1.0 / ratio;

        if (mAspectRatio != ratio) {
            mAspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int previewWidth = MeasureSpec.getSize(widthSpec);
        int previewHeight = MeasureSpec.getSize(heightSpec);

        // Width over height of the frame as shown.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        double ratio = portrait ? 1.0 / mAspectRatio : mAspectRatio;

        // Shrink the side that is too long for the ratio.
        if (previewWidth > previewHeight * ratio) {
            previewWidth = (int) (previewHeight * ratio + .5);
        } else {
            previewHeight = (int) (previewWidth / ratio + .5);
        }

        // Ask children to follow the new preview dimension.
        super.onMeasure(MeasureSpec.makeMeasureSpec(previewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(previewHeight, MeasureSpec.EXACTLY));
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mListener != null) mListener.onSizeChanged(w, h);
    }

    @Override
    public void setOnLayoutChangeListener(LayoutChangeNotifier.Listener listener) {
        mLayoutChangeHelper.setOnLayoutChangeListener(listener);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mLayoutChangeHelper.onLayout(changed, l, t, r, b);
    }
}
