package com.miriria.m.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent view over the camera preview that draws its renderers (the focus ring). It takes
 * no touches, so taps fall through to the activity.
 */
public class RenderOverlay extends View {

    /**
     * Something drawn on the overlay. layout gives the overlay's own bounds.
     */
    interface Renderer {
        void setOverlay(RenderOverlay overlay);

        void layout(int left, int top, int right, int bottom);

        void draw(Canvas canvas);
    }

    private final List<Renderer> mRenderers = new ArrayList<>();

    public RenderOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adding the same renderer again has no effect.
     */
    public void addRenderer(Renderer renderer) {
        if (mRenderers.contains(renderer)) return;
        mRenderers.add(renderer);
        renderer.setOverlay(this);
        renderer.layout(0, 0, getWidth(), getHeight());
    }

    /**
     * Redraws the renderers; may be called from any thread.
     */
    void update() {
        postInvalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (Renderer renderer : mRenderers) {
            renderer.layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Renderer renderer : mRenderers) {
            renderer.draw(canvas);
        }
    }
}
