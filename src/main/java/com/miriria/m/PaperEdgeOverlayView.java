/*
 * Draws a four-cornered paper outline over the view and lets the user drag its corners. In
 * realtime mode onDraw paints a background grid and a translucent filled quadrilateral, and
 * animateToPath moves the corners to new positions with a ValueAnimator that rewrites paperEdges
 * on every frame and fades the fill alpha. In manual deskew mode the edge area is dimmed, the
 * quadrilateral is cleared out of the dimming and framed with a grid of three lines each way, and
 * onTouchEvent drags the nearest corner after mapping touches back through the inverse edges
 * matrix. The edges matrix, scale and rotation are applied to every path before drawing.
 * edgesPaint is shared by both modes and the animator, which keeps its fade state in the paint's
 * alpha.
 */
package com.miriria.m;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.miriria.m.PaperEdges.Edge;
import com.miriria.m.util.GraphicUtil;
import com.miriria.m.util.Holder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PaperEdgeOverlayView extends View {
    private static final String TAG = "EdgeOverlay";

    /**
     * Running corner animation, or null; a new animation or setPaperEdges cancels it, and its end
     * callback sets this field back to null.
     */
    Animator currentAnimator;

    /**
     * Corner model read by both drawing modes; the animator and the touch handler replace its
     * corner list in place, while setPaperEdges replaces the whole object.
     */
    PaperEdges paperEdges = new PaperEdges();

    private int edgesColor = Color.WHITE;

    /**
     * Shared by the fill, the outline, the manual-mode drawing and the animator; its alpha carries
     * the fade between frames, so code that changes it for one drawing restores it afterwards.
     */
    Paint edgesPaint = new Paint();
    Paint borderPaint = new Paint();
    Paint gridPaint = new Paint();

    /**
     * Target spacing of the background grid; drawGrid rounds it so the lines divide the view
     * evenly.
     */
    float gridWidth = GraphicUtil.dpToPx(100);

    /**
     * Upper bound for the fill alpha; every animation frame is capped at this value.
     */
    int maxAlpha = 80;

    volatile int paintCount = 0;

    boolean demoMode = false;

    // TESTS

    static int[] testData = {
            300, 70, 1644, 160, 1516, 908, 339, 864,
            300, 70, 1651, 160, 1516, 915, 345, 876,
            300, 70, 1644, 161, 1516, 910, 352, 883,
            300, 70, 1644, 153, 1510, 921, 352, 876,
            288, 64, 1657, 160, 1516, 915, 339, 883,
            294, 64, 1651, 153, 1516, 915, 345, 876,
            288, 57, 1651, 153, 1516, 908, 339, 876,
            294, 70, 1657, 147, 1516, 902, 364, 864,
            300, 51, 1657, 134, 1516, 896, 352, 851,
            300, 44, 1664, 140, 1516, 896, 352, 857,
            294, 51, 1657, 140, 1510, 902, 345, 857,
            300, 51, 1657, 140, 1516, 896, 345, 851,
            313, 32, 1670, 128, 1523, 889, 364, 844,
            345, 25, 1702, 115, 1561, 857, 390, 832,
            339, 38, 1715, 102, 1574, 864, 409, 844,
            339, 6, 1708, 76, 1580, 838, 403, 812,
    };

    /**
     * Degrees; getScaledPath rotates only when this is a multiple of 90.
     */
    private int mEdgesRotation = 0;
    /**
     * Uniform factor applied by getScaledPath about the origin; a scale of 1 together with
     * rotation 0 skips that transform.
     */
    private float mEdgesScale = 1;
    /**
     * Maps edge coordinates to view coordinates; while it is null, paths and touches are used
     * unmapped.
     */
    private Matrix mEdgesMatrix;
    /**
     * Built by setEdgesMatrix; maps touch points from view coordinates back into edge coordinates.
     */
    private Matrix mEdgesMatrixInverse;

    private boolean manualDeskewMode = false;

    /**
     * Touch-down point in edge coordinates; each move is measured from here, not from the previous
     * move event.
     */
    private float touchDownX = Float.MAX_VALUE;
    private float touchDownY = Float.MAX_VALUE;
    /**
     * Copy of all corners taken at touch-down, so each move adds the total offset to the original
     * corner and rounding does not accumulate across move events.
     */
    private List<Point> touchDownEdges = new ArrayList<>();
    /**
     * Corner being dragged, null while no finger is down; it also turns on the focus circles and
     * the dashed border in manual mode.
     */
    private Edge touchDownEdge = null;

    public PaperEdgeOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Manual mode draws with PorterDuff CLEAR to erase parts of its own drawing; the software
        // layer gives the view its own bitmap for that erasing to act on.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        initDrawObjects();
    }

    void initDrawObjects() {

        // The alpha is set after the colour because setColor also replaces the alpha.
        edgesPaint.setColor(getEdgesColor());
        edgesPaint.setAlpha(maxAlpha);
        edgesPaint.setStrokeWidth(GraphicUtil.dpToPx(2));
        edgesPaint.setStrokeJoin(Paint.Join.ROUND);
        edgesPaint.setAntiAlias(true);
        edgesPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        borderPaint.setAlpha(maxAlpha * 2);
        borderPaint.setColor(getEdgesColor());
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(GraphicUtil.dpToPx(1));

        gridPaint.setAlpha(50);
        gridPaint.setColor(0x99dddddd);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1);
    }

    /**
     * No redraw is requested here; the new rotation shows on the next draw.
     */
    public void setEdgesRotation(int rotation) {
        this.mEdgesRotation = rotation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(isManualDeskewMode())
            onDraw_ManualDeskewMode(canvas);
        else
            onDraw_RealtimeMode(canvas);
    }

    protected void onDraw_ManualDeskewMode(Canvas canvas) {
        // Without corners nothing is drawn, not even the dimming.
        if(paperEdges == null || paperEdges.isEmpty()) return;

        // Path in view coordinates, including the edges matrix and any scale or rotation.
        Path path = getScaledPath(this.paperEdges.toPath());
        int c = getEdgesColor();
        // edgesPaint is shared with the realtime mode; it is restored when this drawing ends.
        Paint realtimePaint = new Paint(edgesPaint);

        //screen dimming
        edgesPaint.setColor(0xaa222222);
        edgesPaint.setStyle(Paint.Style.FILL);
        edgesPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        // The dimmed area is the whole edge coordinate space mapped by the edges matrix, not the
        // whole view.
        RectF rf = new RectF(0,0, paperEdges.getWidth(), paperEdges.getHeight());

        if(mEdgesMatrix != null)
            mEdgesMatrix.mapRect(rf);

        canvas.drawRect(rf, edgesPaint);

        //draw original border
        edgesPaint.setStyle(Paint.Style.STROKE);
        edgesPaint.setStrokeWidth(1);
        edgesPaint.setColor(0x66ffffff);
        canvas.drawRect(rf, edgesPaint);

        //clear circle around touch down point
        if(touchDownEdge != null){
            edgesPaint.setStyle(Paint.Style.FILL);
            // CLEAR erases the dimming in a 20 dp circle so what lies under the dragged corner
            // shows through.
            edgesPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            edgesPaint.setColor(c);
            // The dragged corner is looked up by its Edge index and mapped into view coordinates.
            Point edgePt = paperEdges.getEdgesAbsolute().get(touchDownEdge.idx);
            edgePt = PaperEdges.transform(mEdgesMatrix, edgePt);

            canvas.drawCircle(edgePt.x, edgePt.y, GraphicUtil.dpToPx(20), edgesPaint);
            edgesPaint.setColor(c);
        }

        // 30 px dashes with 10 px gaps, applied after corners are rounded with a 10 px radius;
        // used for the focus rings, the border while dragging and the grid.
        DashPathEffect dash = new DashPathEffect(new float[]{30, 10}, 0);
        CornerPathEffect corner = new CornerPathEffect(10);
        ComposePathEffect dash_corner = new ComposePathEffect(dash, corner);

        //draw focus circle on point
        if(touchDownEdge != null){
            // Two rings at 7 and 15 dp are stroked first thick in the edge colour, then thin in
            // translucent white on top, giving a two-tone ring.
            edgesPaint.setPathEffect(dash_corner);
            edgesPaint.setStyle(Paint.Style.STROKE);
            edgesPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            edgesPaint.setStrokeWidth(GraphicUtil.dpToPx(2));
            Point edgePt = paperEdges.getEdgesAbsolute().get(touchDownEdge.idx);
            edgePt = PaperEdges.transform(mEdgesMatrix, edgePt);

            canvas.drawCircle(edgePt.x, edgePt.y, GraphicUtil.dpToPx(7), edgesPaint);
            canvas.drawCircle(edgePt.x, edgePt.y, GraphicUtil.dpToPx(15), edgesPaint);

            edgesPaint.setStrokeWidth(GraphicUtil.dpToPx(1));
            edgesPaint.setColor(0xaaffffff);
            canvas.drawCircle(edgePt.x, edgePt.y, GraphicUtil.dpToPx(7), edgesPaint);
            canvas.drawCircle(edgePt.x, edgePt.y, GraphicUtil.dpToPx(15), edgesPaint);

            edgesPaint.setStrokeWidth(GraphicUtil.dpToPx(2));
            edgesPaint.setPathEffect(null);
        }

        //punch hole in figure
        edgesPaint.setStyle(Paint.Style.FILL);
        // Clearing the quadrilateral removes the dimming inside it, so only the area outside the
        // paper stays dimmed.
        edgesPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPath(path, edgesPaint);

        if(touchDownEdge != null){
            // The border is dashed only while a corner is being dragged.
            edgesPaint.setPathEffect(dash_corner);
        }

        //draw border
        edgesPaint.setStrokeWidth(GraphicUtil.dpToPx(2));
        // The border is stroked twice: 2 dp in the edge colour, then 1 dp in a colour mixed from
        // white and the edge colour.
        edgesPaint.setColor(c);
        edgesPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        edgesPaint.setAntiAlias(true);
        edgesPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, edgesPaint);
        edgesPaint.setStrokeWidth(GraphicUtil.dpToPx(1));
        edgesPaint.setColor(GraphicUtil.mixTwoColors(Color.WHITE, getEdgesColor(), 0.4f));
        canvas.drawPath(path, edgesPaint);

        edgesPaint.setStrokeWidth(GraphicUtil.dpToPx(1));
        edgesPaint.setPathEffect(dash_corner);

        //draw grid
        drawEdgesGrid(canvas, PaperEdges.transform(mEdgesMatrix, paperEdges.getEdgesAbsolute()), edgesPaint);

        edgesPaint.setPathEffect(null);
        // Restores every setting of the shared paint, including the alpha the animator controls,
        // so realtime drawing is unaffected by this mode.
        edgesPaint.set(realtimePaint);
    }

    /**
     * Splits each of the four sides at 1/4, 2/4 and 3/4 of its length; side i runs from corner i
     * to corner i+1 and fills gridPts indexes 3i to 3i+2. The edges list needs at least four
     * points.
     */
    private void drawEdgesGrid(Canvas canvas, List<Point> edges, Paint paint){
        List<Point> gridPts = new ArrayList<>();
        for(int i = 0; i < 4; i++){
            PathMeasure pm = pathMeasureFromPoints(edges.get(i), edges.get((i+1)%4));
            float len = pm.getLength();
            for(int j = 1; j <= 3; j++) {
                final float[] pos = new float[2];
                final float[] tan = new float[2];

                pm.getPosTan(len / 4 * j, pos, tan);

                gridPts.add(new Point((int)pos[0], (int)pos[1]));
            }
        }

        // Opposite sides run in opposite directions, so index i pairs with 8 - i and 3 + i with 11
        // - i: 0-8, 1-7, 2-6 join side 0 to side 2, and 3-11, 4-10, 5-9 join side 1 to side 3.
        // Example: point 0 lies a quarter from corner 0 and point 8 a quarter from corner 3, so
        // their line runs roughly parallel to side 3.
        for(int i = 0; i < 3; i++) {
            Point p1 = gridPts.get(i);
            Point p2 = gridPts.get(8 - (i%3));
            Path p = pathFromPoints(p1, p2);
            canvas.drawPath(p, paint);

            p1 = gridPts.get(i+3);
            p2 = gridPts.get(8+3 - (i%3));
            p = pathFromPoints(p1, p2);
            canvas.drawPath(p, paint);
        }
    }

    protected void onDraw_RealtimeMode(Canvas canvas) {
        // The background grid is drawn even when there are no corners.
        drawGrid(canvas);

        if(paperEdges.isEmpty()) return;

        Path path = getScaledPath(paperEdges.toPath());

        // The fill is drawn without antialiasing, the outline with it at twice the current alpha
        // capped at 255; the alpha is put back after so the animator's fade value survives the
        // draw.
        edgesPaint.setAntiAlias(false);
        edgesPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(path, edgesPaint);

        int alpha = edgesPaint.getAlpha();
        edgesPaint.setAntiAlias(true);
        edgesPaint.setStyle(Paint.Style.STROKE);
        edgesPaint.setAlpha(Math.min(alpha * 2, 255));
        canvas.drawPath(path, edgesPaint);
        edgesPaint.setAlpha(alpha);
    }

    /**
     * Transforms the given path in place by the edges matrix before copying it, so the caller's
     * path object is changed as well.
     */
    private Path getScaledPath(Path path) {
        if(mEdgesMatrix != null){
            path.transform(mEdgesMatrix);
            path = new Path(path);
        }

        if(mEdgesScale == 1 && mEdgesRotation == 0)
            return path;

        Matrix matrix = new Matrix();

        RectF bounds = new RectF();
        path.computeBounds(bounds, true);

        matrix.postScale(mEdgesScale, mEdgesScale, 0, 0);

        // Scale and rotation act about the origin, and for a quarter turn the shift by the view
        // width brings the shape back on screen. Example: rotation 90 with scale s maps (x, y) to
        // (width - s*y, s*x). Other angles are only scaled.
        if(mEdgesRotation % 90 == 0){
            matrix.postRotate(mEdgesRotation, 0, 0);
            matrix.postTranslate(getWidth(),0);
        }

        path.transform(matrix);
        path.computeBounds(bounds, true);

        return new Path(path);
    }

    /**
     * Draws a label such as "2: 120x45" with its baseline starting at the point; idx is 0-based
     * and printed 1-based.
     */
    public void drawPointCoords(Canvas canvas, Point p, int idx) {

        String s = String.format("%d: %dx%d", (idx + 1), p.x, p.y);
        Paint p2 = new Paint();
        p2.setColor(getEdgesColor());
        p2.setStyle(Paint.Style.FILL);
        p2.setTextSize(GraphicUtil.dpToPx(16));
        canvas.drawText(s, p.x, p.y, p2);
    }

    /**
     * Writes the touch-down position with two decimals, offset one text size from the top-left
     * corner; before any touch both values show Float.MAX_VALUE.
     */
    protected void drawTouchDownCoords(Canvas canvas) {
        Paint p2 = new Paint();
        p2.setColor(getEdgesColor());
        p2.setStyle(Paint.Style.FILL);
        float offs = GraphicUtil.dpToPx(16);
        p2.setTextSize(offs);
        String s = String.format("%.2f x %.2f", touchDownX, touchDownY);
        canvas.drawText(s, offs, offs, p2);
    }

    void drawGrid(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();

        // The step is the view size divided by the rounded number of cells. Example: width 1080
        // with a spacing of 300 gives 3.6, rounded to 4, so lines at 270, 540 and 810. When the
        // rounded count is 0 the step becomes infinite or NaN and no line is drawn.
        for(float x = w / Math.round(w / gridWidth); x < w; x += w / Math.round(w / gridWidth)) {
            canvas.drawLine(x, 0, x, h, gridPaint);
        }

        for(float y = h / Math.round(h / gridWidth);y < h;y += h / Math.round(h / gridWidth)) {
            canvas.drawLine(0, y, w, y, gridPaint);
        }
    }

    /**
     * Cancelling first stops the running animation's frame updates, and its end callback then
     * skips writing its target points into the new edges.
     */
    public synchronized void setPaperEdges(PaperEdges edges){
        if(currentAnimator != null)
            currentAnimator.cancel();

        paperEdges = edges;
        invalidate();
    }

    public PaperEdges getPaperEdges() {
        return paperEdges;
    }

    /**
     * Chooses start and target corners for three cases: disappearing, appearing from nothing, or
     * moving. It builds one straight segment per corner and lets a 200 ms animator walk each
     * corner along its segment while the fill alpha fades toward finalAlpha.
     */
    public synchronized void animateToPath(final PaperEdges finalEdges) {

        // Null when the target is null; the end callback then stores null as the corner list.
        final List<Point> finalPoints = finalEdges == null ? null : finalEdges.getEdgesAbsolute();
        final int oldAlpha = edgesPaint.getAlpha();
        final Holder<Integer> finalAlpha = new Holder<>(maxAlpha);
        int duration = 200;
        final List<Point> startingPoints = new ArrayList<>();
        // Disappearing: every corner shrinks into the centre of the current bounds while the alpha
        // fades to 0.
        if(finalEdges == null || finalEdges.isEmpty()) {
            if(paperEdges.isEmpty()) return; //no animation for empty -> empty

            finalAlpha.set(0);
            RectF bounds = new RectF();
            paperEdges.toPath().computeBounds(bounds, true);
            Point p = new Point((int)bounds.centerX(), (int)bounds.centerY());

            for (int i = 0; i < 4; i++) {
                startingPoints.add(p);
            }
        } else {
            // Appearing: the current corners are collapsed onto the target's centre, with the
            // target's size, so they grow out of that point.
            if(paperEdges.isEmpty()) {
                RectF bounds = new RectF();
                finalEdges.toPath().computeBounds(bounds, true);
                Point p = new Point((int) bounds.centerX(), (int) bounds.centerY());

                paperEdges.setWidth(finalEdges.getWidth());
                paperEdges.setHeight(finalEdges.getHeight());
                paperEdges.setEdgesAbsolute(Arrays.asList(p, p, p, p));

                // startingPoints holds the points each corner moves toward, here the target
                // corners.
                startingPoints.addAll(finalPoints);
            }
            else {
                // No animation runs when the target already equals the current edges.
                if(finalEdges.equals(paperEdges)) return;

                startingPoints.addAll(finalPoints);
            }
        }

        final List<Path> paths = new ArrayList<>();
        final List<Matrix> matrices = new ArrayList<>();

        final List<PathMeasure> pathMeasures = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Segment i goes from corner i's current position to its entry in startingPoints.
            PathMeasure pm = pathMeasureFromPoints(paperEdges.getEdgesAbsolute().get(i), startingPoints.get(i));
            pathMeasures.add(pm);
        }

        paintCount = 0;
        // Starting at 0.01 instead of 0 makes the first frame already move by a non-zero distance.
        final ValueAnimator animator = ValueAnimator.ofFloat(0.01f, 1f);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                long start = System.currentTimeMillis();
                final float[] pos = new float[2];
                final float[] tan = new float[2];
                final List<Point> animatingPoints = new ArrayList<>();

                float ratio = (float) animation.getAnimatedValue();
                int i = 0;
                for(PathMeasure pm : pathMeasures) {
                    // A corner whose segment has zero length, such as one that does not move,
                    // keeps its current position instead of querying the measure.
                    float dist = pm.getLength() * ratio;
                    Point p;
                    if(dist > 0) {
                        pm.getPosTan(dist, pos, tan);
                        p = new Point((int)pos[0], (int)pos[1]);
                    } else {
                        p = paperEdges.getEdgesAbsolute().get(i);
                    }

                    animatingPoints.add(p);
                    i++;
                }

                // The corner list is replaced on every frame; onDraw reads it through the shared
                // paperEdges.
                paperEdges.setEdgesAbsolute(animatingPoints);

                // Linear fade from the starting alpha toward the target, capped at maxAlpha.
                // Example: from 80 to 0 at ratio 0.25 gives 80 - 20 = 60.
                int a = oldAlpha + (int)((finalAlpha.get()-oldAlpha) * ratio);
                edgesPaint.setAlpha(Math.min(a, maxAlpha));
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            boolean cancelled = false;


            @Override
            public void onAnimationEnd(Animator animation) {
                // Android calls onAnimationEnd after onAnimationCancel as well; the flag keeps a
                // cancelled run from snapping to its target over newer corners.
                if(!cancelled) { //set points to final values
                    paperEdges.setEdgesAbsolute(finalPoints);
                }

                currentAnimator = null;
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }
        });

        // The old animator is cancelled before the new one is stored, because the old one's end
        // callback sets currentAnimator to null.
        if(currentAnimator != null)
            currentAnimator.cancel();

        animator.start();
        currentAnimator = animator;
    }

    public List<Point> getEdges(){
        return paperEdges.getEdgesAbsolute();
    }

    /**
     * Pairs consecutive values into points, and a trailing odd value is dropped. Example:
     * toList(1, 2, 3) gives [(1, 2)].
     */
    public static List<Point> toList(int... a) {
        List<Point> points = new ArrayList<>();
        for(int i = 0; i < a.length / 2; i++) {
            points.add(new Point(a[i*2], a[i*2+1]));
        }

        return points;
    }

    /**
     * The first run is posted 100 ms later on the main looper; each run then posts itself again
     * while demoMode is true, so stopDemo ends the loop after the run in progress.
     */
    public void startDemo() {
        demoMode = true;
        Handler h = new Handler(getContext().getMainLooper());
        h.postDelayed(getDemoRunnable(), 100);
    }

    public void stopDemo() {
        demoMode = false;
    }

    /**
     * Two overlays are equal when their corner lists are equal or both null; colours, matrices and
     * modes are not compared, and hashCode uses the same list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PaperEdgeOverlayView that = (PaperEdgeOverlayView) o;

        if (paperEdges.getEdgesAbsolute() != null ? !paperEdges.getEdgesAbsolute().equals(that.paperEdges.getEdgesAbsolute()) : that.paperEdges.getEdgesAbsolute() != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return paperEdges.getEdgesAbsolute() != null ? paperEdges.getEdgesAbsolute().hashCode() : 0;
    }

    /**
     * Reads testData in blocks of eight values, each block giving four corners as x, y pairs; a
     * trailing partial block is ignored.
     */
    List<List<Point>> testPoints() {
        List<List<Point>> allPoints = new ArrayList<>();
        for(int i = 0; i < testData.length / 8; i++) {
            List<Point> points = new ArrayList<>();
            for(int j = 0; j < 4; j++) {
                points.add(new Point(testData[i*8+j*2], testData[i*8+j*2+1]));
            }
            allPoints.add(points);
        }
        return allPoints;
    }

    /**
     * Formats each point as x,y right-aligned in width 4, separated by " : ". Example: [(5, 12),
     * (300, 7)] gives "   5,  12 :  300,   7".
     */
    public static String toString(List<Point> edgesAbsolute) {
        StringBuilder sb = new StringBuilder();
        int max = edgesAbsolute.size();
        for(int i = 0; i < max; i++) {

            Point p = edgesAbsolute.get(i);
            sb.append(String.format("%4d", p.x));
            sb.append(',');
            sb.append(String.format("%4d", p.y));
            if(i < max - 1)
                sb.append(" : ");

        }
        return sb.toString();
    }

    public void setEdgesScale(float scale) {
        mEdgesScale = scale;
    }

    public float getEdgesScale() {
        return mEdgesScale;
    }

    public Matrix getEdgesMatrix() {
        return mEdgesMatrix;
    }

    public void setEdgesMatrix(Matrix matrix) {
        this.mEdgesMatrix = matrix;

        mEdgesMatrixInverse = new Matrix();
        float[] m = new float[9];
        matrix.getValues(m);
        // The inverse is built from the translation and scale entries only: it first undoes the
        // translation, then divides by the scale. Example: scale 2 and translation 10 map x = 10
        // to 30, and (30 - 10) / 2 gives 10 back.
        mEdgesMatrixInverse.postTranslate(-m[Matrix.MTRANS_X], -m[Matrix.MTRANS_Y]);
        mEdgesMatrixInverse.postScale(1f/m[Matrix.MSCALE_X], 1f/m[Matrix.MSCALE_Y]);
    }

    public boolean isManualDeskewMode() {
        return manualDeskewMode;
    }

    /**
     * No redraw is requested; the next invalidate uses the new mode.
     */
    public void setManualDeskewMode(boolean manualDeskewMode) {
        this.manualDeskewMode = manualDeskewMode;
    }

    /**
     * Returns the corner with the smallest Euclidean distance to (x, y), mapped to the Edge
     * constant at the same ordinal. Because the comparison is strict, a tie keeps the lower index,
     * and an empty list yields the first constant.
     */
    private Edge determineEdge(List<Point> edgesAbsolute, float x, float y) {
        //find nearest edge point
        int idx = 0;
        double minDist = Double.MAX_VALUE;
        for(int i = 0; i < edgesAbsolute.size(); i++) {
            Point p = edgesAbsolute.get(i);
            double d = Math.sqrt(Math.pow(Math.abs(x - p.x), 2) + Math.pow(Math.abs(y - p.y), 2));
            if(d < minDist){
                minDist = d;
                idx = i;
            }
        }

        return Edge.values()[idx];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside manual mode or without corners, touches go to the default View handling.
        if(!isManualDeskewMode() || paperEdges == null || paperEdges.isEmpty())
            return super.onTouchEvent(event);

        int action = MotionEventCompat.getActionMasked(event);
        PointF evtPt = new PointF(event.getX(), event.getY());

        Log.d(TAG, String.format("evtPt: %d x %d", (int)evtPt.x, (int)evtPt.y));

        // Touches are mapped back into edge coordinates so they compare directly with the stored
        // corners.
        if(mEdgesMatrixInverse != null)
            evtPt = PaperEdges.transform(mEdgesMatrixInverse, evtPt);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Picks the nearest corner, records the touch point and snapshots every corner for
                // the moves that follow.
                touchDownEdge = determineEdge(paperEdges.getEdgesAbsolute(), evtPt.x, evtPt.y);
                touchDownX = evtPt.x;
                touchDownY = evtPt.y;

                touchDownEdges.clear();
                for(Point p : paperEdges.getEdgesAbsolute()) {
                    touchDownEdges.add(new Point(p.x, p.y));
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if(touchDownEdge != null){
                    float dx = evtPt.x - touchDownX;
                    float dy = evtPt.y - touchDownY;

                    // The offset is the total movement since touch-down, applied to the snapshot
                    // of the dragged corner.
                    moveEdge(touchDownEdge, dx, dy);
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
                // Clearing the dragged corner also removes the focus rings and the dashing on the
                // next draw.
                touchDownEdge = null;
                invalidate();
                return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Sign of the 2D cross product of the line direction and the vector to p; a point on the line
     * gives false.
     */
    public boolean isPointAtLeftOfLine(Point lineFrom, Point lineTo, Point p) {
        return (((lineTo.x - lineFrom.x)*(p.y - lineFrom.y) - (lineTo.y - lineFrom.y)*(p.x - lineFrom.x)) > 0);
    }

    /**
     * Perpendicular distance from c to the infinite line through a and b; if a and b coincide the
     * denominator is zero and the result is NaN or infinity.
     */
    public double distanceOfPointFromLine(Point a, Point b, Point c) {
        double dist = Math.abs((b.y - a.y)*c.x - (b.x - a.x)*c.y + b.x*a.y - b.y*a.x) / Math.sqrt(Math.pow(b.y - a.y,2) + Math.pow(b.x - a.x,2));
        return dist;
    }

    /**
     * The other three corners form a triangle. The new position must stay on the same side of each
     * triangle line as the current corner and at least 40 units from each line, or the move is
     * refused.
     */
    private boolean acceptEdgeMove(List<Point> edgesAbsolute, Edge edge, Point p) {
        Point eP = edgesAbsolute.get(edge.idx);
        Point p1 = edgesAbsolute.get((edge.idx + 1)%edgesAbsolute.size());
        Point p2 = edgesAbsolute.get((edge.idx + 2)%edgesAbsolute.size());
        Point p3 = edgesAbsolute.get((edge.idx + 3)%edgesAbsolute.size());

        Point[] otherPoints = { p1, p2, p3 };

        //check new position of point that is displacing
        for(int i = 0; i <= 2; i++) {
            if(isPointAtLeftOfLine(otherPoints[i], otherPoints[(i+1)%3], eP) !=
                    isPointAtLeftOfLine(otherPoints[i], otherPoints[(i+1)%3], p))
                return false; //this point is moving over the border

            double d = distanceOfPointFromLine(otherPoints[i], otherPoints[(i+1)%3], p);
            // The 40 is in edge coordinates, so the minimum gap on screen depends on the edges
            // matrix.
            if(d < 40)
                return false; //too close to a line between the other points
        }



        return true;
    }

    private void moveEdge(Edge edge, float dx, float dy) {
        Point eP = touchDownEdges.get(edge.idx);
        Point p = new Point(eP.x + (int)(dx), eP.y + (int)(dy));
        if(!acceptEdgeMove(paperEdges.getEdgesAbsolute(), edge, p))
            return;

        eP = touchDownEdges.get(edge.idx);
        p = new Point(eP.x, eP.y);

        p.x = (int)(p.x + dx);
        p.y = (int)(p.y + dy);

        // Clamping happens after acceptance, so the stored point can differ from the one that was
        // checked.
        if(p.x < 0)p.x = 0;
        if(p.x > paperEdges.getWidth())p.x = paperEdges.getWidth();

        if(p.y < 0)p.y = 0;
        if(p.y > paperEdges.getHeight())p.y = paperEdges.getHeight();

        paperEdges.setEdgeAbsolute(edge, p);
    }

    private Path pathFromPoints(Point a, Point b) {
        Path p = new Path();
        p.moveTo(a.x, a.y);
        p.lineTo(b.x, b.y);

        return p;
    }

    /**
     * The measure is not forced closed, so its length is just the segment length.
     */
    private PathMeasure pathMeasureFromPoints(Point a, Point b) {
        Path p = pathFromPoints(a, b);
        return new PathMeasure(p, false);
    }

    /**
     * Each run animates to the next test set, cycling through all of them. While demoMode holds,
     * it schedules itself again 100 ms later.
     */
    private Runnable getDemoRunnable() {
        return new Runnable() {
            boolean show = false;
            List<List<Point>> allPoints = testPoints();
            int idx = -1;

            @Override
            public void run() {
                show = !show;
                // The view size minus 100 becomes the width and height of each demo PaperEdges.
                int w = (getWidth() - 100);
                int h = (getHeight() - 100);

                idx++;
                int allPointsIdx = idx % allPoints.size();

                List<Point> points = allPoints.get(allPointsIdx);
                Log.e(TAG, "allPointsIdx: " + allPointsIdx);

                animateToPath(new PaperEdges(points, w, h));

                if(demoMode)
                    new Handler(getContext().getMainLooper()).postDelayed(this, 100);
            }
        };
    }

    public int getEdgesColor() {
        return edgesColor;
    }

    /**
     * No redraw is requested; the border takes the new colour including its alpha.
     */
    public void setEdgesColor(int edgesColor) {
        this.edgesColor = edgesColor;

        // setColor also sets the alpha, so the fill keeps its capped alpha.
        int alpha = this.edgesPaint.getAlpha();
        this.edgesPaint.setColor(edgesColor);
        this.edgesPaint.setAlpha(alpha);
        this.borderPaint.setColor(edgesColor);
    }
}
