/*
 * A preview SurfaceView that draws above other surfaces in the window, except in the layout
 * editor, and can be shrunk to one pixel or expanded to fill its parent.
 */
package com.miriria.m.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

public class PreviewSurfaceView extends SurfaceView {

    public PreviewSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            // Media overlay order places this surface above the window's other surfaces while
            // staying below the window itself.
            setZOrderMediaOverlay(true);
        }
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void shrink() {
        setLayoutSize(1);
    }

    public void expand() {
        setLayoutSize(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void setLayoutSize(int size) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Layout params are reassigned only when a dimension differs, so repeated calls request no
        // extra layout.
        if (lp.width != size || lp.height != size) {
            lp.width = size;
            lp.height = size;
            setLayoutParams(lp);
        }
    }
}
