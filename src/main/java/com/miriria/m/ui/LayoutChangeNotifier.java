/*
 * Contract for views that report layout bound changes to a single listener.
 */
package com.miriria.m.ui;

import android.view.View;

public interface LayoutChangeNotifier {

    public interface Listener {
        public void onLayoutChange(View v, int left, int top, int right, int bottom);
    };
    public void setOnLayoutChangeListener(Listener l);
}
