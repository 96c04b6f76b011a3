/*
 * Filters layout passes for a view so its listener hears about the first layout and any later
 * layout whose bounds changed.
 */
package com.miriria.m.ui;

import android.view.View;

public class LayoutChangeHelper implements LayoutChangeNotifier {

    private View    mView;
    private boolean mFirstTimeLayout;
    private Listener mListener;

    public LayoutChangeHelper(View v) {
        mView = v;
        mFirstTimeLayout = true;
    }

    @Override
    public void setOnLayoutChangeListener(Listener l) {
        mListener = l;
    }
    
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Without a listener the first-layout flag stays set, so the first layout after a listener
        // is attached is still reported.
        if (mListener == null) {
            return;
        }
        
        if (mFirstTimeLayout || changed) {
            mFirstTimeLayout = false;
            mListener.onLayoutChange(mView, left, top, right, bottom);
        }
    }

}
