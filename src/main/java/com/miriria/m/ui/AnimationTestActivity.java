/*
 * Test screen that fills the window with one PaperEdgeOverlayView, builds three point lists of
 * eight coordinates each and calls animateToPath(null) on the view before adding it to the layout.
 */
package com.miriria.m.ui;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.miriria.m.PaperEdgeOverlayView;

import java.util.Arrays;
import java.util.List;

public class AnimationTestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        // One match-parent params object is used both for the root layout and for the overlay
        // view, so both fill the screen.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        setContentView(root, params);

        // The view is created in code, so no attribute set is passed.
        final PaperEdgeOverlayView paperEdgeView = new PaperEdgeOverlayView(getApplicationContext(), null);

        List<Point> path1 = PaperEdgeOverlayView.toList(50,50,700,80,750,400,90,500);
        List<Point> path2 = PaperEdgeOverlayView.toList(570,500,1500,550,1450,1000,580,1050);
        List<Point> path3 = PaperEdgeOverlayView.toList(870,200,1800,250,1800,1000,700,1050);

        Arrays.asList(path1, path2, path3, null, path3, path1, null, path2, path1, null);
        paperEdgeView.animateToPath(null);

        root.addView(paperEdgeView, params);

        paperEdgeView.setOnClickListener(new View.OnClickListener() {
            int idx = 0;

            @Override
            public void onClick(View v) {
            }
        });
    }
}
