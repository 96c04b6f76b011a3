/*
 * Transparent overlay that draws the detected paper outline as a blue stroked quadrilateral.
 * setPaperEdges builds a path from a contour, or clears it when given null, and requests a redraw
 * that can come from any thread; onDraw strokes the current path or clears the view.
 */
package com.miriria.m;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;

public class ImageCaptureOverlayView extends View {
    private static final String TAG = "ITMC:" + ImageCaptureOverlayView.class.getSimpleName();

    Paint edgesPaint = new Paint();
    volatile Path edgesPath = null;

    public ImageCaptureOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        edgesPaint.setColor(0xff0000ff);
        edgesPaint.setStrokeWidth(4f);
        edgesPaint.setStrokeJoin(Paint.Join.ROUND);
        edgesPaint.setAntiAlias(true);
        edgesPaint.setStyle(Paint.Style.STROKE);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        // Read once into a local, so a concurrent setPaperEdges cannot swap the path in the middle
        // of a draw.
        Path path = edgesPath;
        if (path != null) {
            canvas.drawPath(path, edgesPaint);
        } else {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
    }

    public void setPaperEdges(MatOfPoint maxContour) {
        if (maxContour != null) {
            Point[] points = maxContour.toArray();



            // Built apart and then published whole, so a draw never sees a path half built.
            Path path = new Path();
            path.moveTo((float) points[0].x, (float) points[0].y);
            // Visits points 1, 2 and 3 and then point 0 through p % 4, which closes the shape; the
            // contour needs at least four points.
            for (int p = 1; p < 5; p++) {

                path.lineTo((float) points[p % 4].x, (float) points[p % 4].y);

            }
            edgesPath = path;


        } else {
            edgesPath = null;

        }
        postInvalidate();
    }
}
