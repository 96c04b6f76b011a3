package com.miriria.m.opencv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Utility class for image processing, specifically for finding geometric shapes.
 * <p>
 * This class provides methods to detect squares and the largest square in an image,
 * as well as to identify the edges of a piece of paper in an image.
 * </p>
 */
public class Utils_Work {

    /**
     * Calculate the angle between two vectors formed by the given points.
     *
     * @param pt1 The first point.
     * @param pt2 The second point.
     * @param pt0 The common vertex of the two vectors.
     * @return The cosine of the angle between the two vectors.
     */
    static double angle(Point pt1, Point pt2, Point pt0) {
        double dx1 = pt1.x - pt0.x;
        double dy1 = pt1.y - pt0.y;
        double dx2 = pt2.x - pt0.x;
        double dy2 = pt2.y - pt0.y;
        // The 1e-10 term keeps the denominator above zero, so a zero-length vector (a repeated
        // vertex) gives 0 instead of NaN. For example, vectors (1,0) and (0,1) give 0, a right
        // angle, and (1,0) with (2,0) gives about 1.
        return (dx1 * dx2 + dy1 * dy2) / Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1e-10);
    }

    /**
     * Find all squares in the given image.
     *
     * @param image The input image.
     * @return A list of MatOfPoint objects representing the vertices of the detected squares.
     */
    static List<MatOfPoint> findSquares(Mat image) {
        List<MatOfPoint> squares = new ArrayList<>();

        // Blur the image to reduce noise
        Mat blurredImg = new Mat();
        // The median aperture must be odd and greater than 1.
        Imgproc.medianBlur(image, blurredImg, 9);

        // A single 8-bit channel. Each pass copies one plane of blurredImg into it, so
        // the input needs at least three channels.
        Mat channel = new Mat(blurredImg.size(), CvType.CV_8U);
        Mat gray = new Mat();
        List<MatOfPoint> contours = new ArrayList<>();

        // Find squares in the blurred image
        for (int c = 0; c < 3; c++) {
            // The pair {c, 0} copies source channel c into destination channel 0.
            int[] ch = new int[]{c, 0};
            Core.mixChannels(Arrays.asList(blurredImg), Arrays.asList(channel), new MatOfInt(ch));

            // Level 0 finds Canny edges. Levels 1 and 2 threshold at (l+1)*255/3 in integer math,
            // which is 170 and 255, so level 2 keeps only fully saturated pixels.
            for (int l = 0; l < 3; l++) {
                if (l == 0) {
                    Imgproc.Canny(channel, gray, 10, 20, 3, false);
                    // Dilation joins small gaps between edge segments so that the outlines come
                    // out as closed contours.
                    Imgproc.dilate(gray, gray, new Mat(), new Point(-1, -1), 1);
                } else {
                    Core.compare(channel, new Scalar((l + 1) * 255 / 3), gray, Core.CMP_GE);
                }

                Imgproc.findContours(gray, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

                for (MatOfPoint cnt : contours) {
                    MatOfPoint2f approx = new MatOfPoint2f();
                    MatOfPoint2f cnt2f = new MatOfPoint2f(cnt.toArray());

                    // The tolerance is 2% of the perimeter. A perimeter of 400 px allows 8 px of
                    // deviation.
                    double epsilon = Imgproc.arcLength(cnt2f, true) * 0.02;
                    Imgproc.approxPolyDP(cnt2f, approx, epsilon, true);
                    MatOfPoint approxCnt = new MatOfPoint(approx.toArray());

                    // Only convex quadrilaterals larger than 1000 px² pass. abs() removes the sign
                    // that contourArea gives for orientation.
                    if (approxCnt.toList().size() == 4 &&
                            Math.abs(Imgproc.contourArea(approxCnt)) > 1000 &&
                            Imgproc.isContourConvex(approxCnt)) {
                        double maxCosine = 0;
                        // j = 2, 3, 4 tests the corners at vertices 1, 2 and 3. The corner at
                        // vertex 0 is not tested directly.
                        for (int j = 2; j < 5; j++) {
                            Point[] contourPoints = approxCnt.toArray();
                            double cosine = Math.abs(angle(contourPoints[j % 4], contourPoints[j - 2], contourPoints[j - 1]));
                            maxCosine = Math.max(maxCosine, cosine);
                        }

                        // A |cos| below 0.3 means every tested corner lies between about 72.5° and
                        // 107.5°.
                        if (maxCosine < 0.3) {
                            squares.add(approxCnt);
                        }
                    }
                }
            }
        }
        // One shape can appear several times, once for each channel and level that found it.
        return squares;
    }

    /**
     * Find the largest square in the given list of squares.
     *
     * @param squares The list of detected squares.
     * @return The MatOfPoint object representing the largest square, or null if the list is empty.
     */
    static MatOfPoint findLargestSquare(List<MatOfPoint> squares) {
        if (squares.size() == 0) return null;

        int maxWidth = 0, maxHeight = 0, maxSquareIdx = 0;
        int currentIndex = 0;

        for (MatOfPoint square : squares) {
            Rect rectangle = Imgproc.boundingRect(square);

            // This compares bounding-box areas, not contour areas. The strict '>' keeps the first
            // of equal-sized boxes.
            if (rectangle.width * rectangle.height > maxWidth * maxHeight) {
                maxWidth = rectangle.width;
                maxHeight = rectangle.height;
                maxSquareIdx = currentIndex;
            }

            currentIndex++;
        }

        return squares.get(maxSquareIdx);
    }

    /**
     * Detect the edges of a piece of paper in the given image by finding the largest square.
     *
     * @param img The input image.
     * @return The MatOfPoint object representing the edges of the paper, or null if no square is found.
     */
    public static MatOfPoint detectPaperEdges(Mat img) {
        List<MatOfPoint> squares = findSquares(img);
        MatOfPoint largestSquare = findLargestSquare(squares);

        if (largestSquare == null) {
            return null;
        }

        Point[] points = largestSquare.toArray();

        // This is the top-left, top-right, bottom-right, bottom-left ordering of the four corners.
        if (points.length == 4) {
            double maxSum = Double.MIN_VALUE;
            double minSum = Double.MAX_VALUE;
            int maxSumIndex = 0;
            int minSumIndex = 0;

            // Find the indices of the points with maximum and minimum sum of coordinates
            for (int index = 0; index < 4; index++) {
                // With y growing downward, the smallest x+y is the top-left corner and the largest
                // is the bottom-right.
                double currentSum = points[index].x + points[index].y;

                if (currentSum > maxSum) {
                    maxSumIndex = index;
                    maxSum = currentSum;
                }
                if (currentSum < minSum) {
                    minSumIndex = index;
                    minSum = currentSum;
                }
            }

            // Find the indices of the other two points
            int otherIndex1 = -1;
            int otherIndex2 = -1;
            // The two indices left over are the top-right and bottom-left corners, in either
            // order.
            for (int k = 0; k < 4; k++) {
                if (k != minSumIndex && k != maxSumIndex) {
                    if (otherIndex1 == -1) {
                        otherIndex1 = k;
                    } else {
                        otherIndex2 = k;
                    }
                }
            }

            // Create points from the indices
            Point pt0 = new Point(points[minSumIndex].x, points[minSumIndex].y);
            Point pt1;
            Point pt2;
            // The leftover point with the smaller x is taken as bottom-left and the other as
            // top-right.
            if (points[otherIndex1].x < points[otherIndex2].x) {
                pt1 = new Point(points[otherIndex1].x, points[otherIndex1].y);
                pt2 = new Point(points[otherIndex2].x, points[otherIndex2].y);
            } else {
                pt1 = new Point(points[otherIndex2].x, points[otherIndex2].y);
                pt2 = new Point(points[otherIndex1].x, points[otherIndex1].y);
            }
            Point pt3 = new Point(points[maxSumIndex].x, points[maxSumIndex].y);

            // The result runs clockwise on screen. Input (10,0),(0,0),(0,10),(10,10) comes out as
            // (0,0),(10,0),(10,10),(0,10).
            return new MatOfPoint(pt0, pt2, pt3, pt1);
        }

        return null;
    }
}
