/*
 * Image view that clips away a fraction of its drawn image from the top and outlines the visible
 * remainder with a thin black border. setHideVerticallyPerc stores the fraction and redraws;
 * onDraw maps the drawable bounds into view coordinates, shrinks them from the top, clips, and
 * then draws.
 */
package com.miriria.m;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.miriria.m.util.GraphicUtil;

public class HideableImageView extends ImageView {

    private float hideVerticallyPerc = 0;
    private Paint mBorderPaint = null;

    public HideableImageView(Context context) {
        super(context);
    }

    public HideableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HideableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Built lazily on the first draw, so every later frame reuses the same paint.
     */
    void initPaint() {
        if (mBorderPaint==null) {
            mBorderPaint = new Paint();
            mBorderPaint.setColor(Color.BLACK);
            mBorderPaint.setAlpha(200);
            mBorderPaint.setStrokeWidth(GraphicUtil.dpToPx(1f));
            mBorderPaint.setStrokeJoin(Paint.Join.ROUND);
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setStyle(Paint.Style.STROKE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable()==null) {super.onDraw(canvas);return;}

        int savedCanvas = canvas.getSaveCount();
        canvas.save();

        final Rect drawableBounds = getDrawable().getBounds();
        final RectF transformedDrawableBounds = new RectF(drawableBounds);
        // The image matrix maps the drawable bounds into view space, so scaling and centering are
        // accounted for.
        getImageMatrix().mapRect(transformedDrawableBounds);


        // With a fraction of 0.25 and a mapped height of 400px, the top moves down 100px and the
        // upper quarter is hidden; a fraction of 1 hides everything.
        transformedDrawableBounds.top += getHideVerticallyPerc() *transformedDrawableBounds.height();
        canvas.clipRect(transformedDrawableBounds);
          super.onDraw(canvas);

        initPaint();
        canvas.drawRect(transformedDrawableBounds,mBorderPaint);

        // Restores the count saved before save, which undoes the clip.
        canvas.restoreToCount(savedCanvas);
    }

    public float getHideVerticallyPerc() {
        return hideVerticallyPerc;
    }

    public void setHideVerticallyPerc(float hperc) {
        this.hideVerticallyPerc = hperc;
        this.invalidate();
    }


}
