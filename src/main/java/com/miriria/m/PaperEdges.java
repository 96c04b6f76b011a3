package com.miriria.m;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * The four corners of a sheet of paper in top-left, top-right, bottom-right, bottom-left order.
 * The corners are kept relative (0..1) to a width and height, so changing the size moves the
 * absolute corners with it: edges found on a downscaled copy also fit the full-size image.
 */
public class PaperEdges implements Cloneable {

    /**
     * The corners; idx is the corner's position in the corner lists.
     */
    public enum Edge {
        TOP_LEFT(0),
        TOP_RIGHT(1),
        BOTTOM_RIGHT(2),
        BOTTOM_LEFT(3);

        public final int idx;

        Edge(int idx) {
            this.idx = idx;
        }
    }

    /**
     * Corners 5% in from each border, without a size. Shared: callers copy it (clone or set)
     * instead of changing it.
     */
    public static final PaperEdges MINUS_5 = new PaperEdges();

    static {
        MINUS_5.edges.add(new PointF(0.05f, 0.05f));
        MINUS_5.edges.add(new PointF(0.95f, 0.05f));
        MINUS_5.edges.add(new PointF(0.95f, 0.95f));
        MINUS_5.edges.add(new PointF(0.05f, 0.95f));
    }

    /**
     * Relative corners; empty when there are none.
     */
    private List<PointF> edges = new ArrayList<>();
    private int width;
    private int height;

    /**
     * No corners and no size.
     */
    public PaperEdges() {
    }

    /**
     * Corners in pixels of a width x height image. A null list gives no corners.
     */
    public PaperEdges(List<Point> edgesAbsolute, int width, int height) {
        this.width = width;
        this.height = height;
        setEdgesAbsolute(edgesAbsolute);
    }

    public boolean isEmpty() {
        return edges.isEmpty();
    }

    public int getWidth() {
        return width;
    }

    /**
     * The relative corners stay, so the absolute corners scale with the new width.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * A new list of the corners in pixels of the current size, rounded; empty when there are no
     * corners.
     */
    public List<Point> getEdgesAbsolute() {
        List<Point> res = new ArrayList<>();
        for (PointF p : edges) {
            res.add(new Point(Math.round(p.x * width), Math.round(p.y * height)));
        }
        return res;
    }

    /**
     * Takes corners in pixels of the current size, so the size must be set first. A null list
     * clears the corners.
     */
    public void setEdgesAbsolute(List<Point> edgesAbsolute) {
        List<PointF> res = new ArrayList<>();
        if (edgesAbsolute != null) {
            for (Point p : edgesAbsolute) {
                res.add(new PointF((float) p.x / width, (float) p.y / height));
            }
        }
        edges = res;
    }

    /**
     * Moves one corner to a point in pixels of the current size.
     */
    public void setEdgeAbsolute(Edge edge, Point p) {
        edges.set(edge.idx, new PointF((float) p.x / width, (float) p.y / height));
    }

    /**
     * A new list of the relative (0..1) corners.
     */
    public List<PointF> getEdges() {
        List<PointF> res = new ArrayList<>();
        for (PointF p : edges) {
            res.add(new PointF(p.x, p.y));
        }
        return res;
    }

    /**
     * Copies the corners of src, and its size too when withSize is set. src may be this object.
     */
    public void set(PaperEdges src, boolean withSize) {
        List<PointF> copy = src.getEdges();
        if (withSize) {
            width = src.width;
            height = src.height;
        }
        edges = copy;
    }

    /**
     * A new closed path through the absolute corners; an empty path when there are none.
     */
    public Path toPath() {
        Path path = new Path();
        List<Point> points = getEdgesAbsolute();
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        if (!points.isEmpty()) {
            path.close();
        }
        return path;
    }

    /**
     * A new point mapped by the matrix and rounded; a null matrix maps to the same place.
     */
    public static Point transform(Matrix matrix, Point p) {
        if (matrix == null) {
            return new Point(p.x, p.y);
        }
        float[] pts = {p.x, p.y};
        matrix.mapPoints(pts);
        return new Point(Math.round(pts[0]), Math.round(pts[1]));
    }

    /**
     * A new point mapped by the matrix; a null matrix maps to the same place.
     */
    public static PointF transform(Matrix matrix, PointF p) {
        if (matrix == null) {
            return new PointF(p.x, p.y);
        }
        float[] pts = {p.x, p.y};
        matrix.mapPoints(pts);
        return new PointF(pts[0], pts[1]);
    }

    /**
     * A new list of the points mapped by the matrix.
     */
    public static List<Point> transform(Matrix matrix, List<Point> points) {
        List<Point> res = new ArrayList<>();
        for (Point p : points) {
            res.add(transform(matrix, p));
        }
        return res;
    }

    /**
     * A copy with its own corner list.
     */
    @Override
    public PaperEdges clone() {
        try {
            PaperEdges res = (PaperEdges) super.clone();
            res.edges = getEdges();
            return res;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Equal when the size and the relative corners are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PaperEdges that = (PaperEdges) o;
        return width == that.width && height == that.height && edges.equals(that.edges);
    }

    @Override
    public int hashCode() {
        int result = edges.hashCode();
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }
}
