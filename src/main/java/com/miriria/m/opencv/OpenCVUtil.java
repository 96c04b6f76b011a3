/*
 * Finds the largest four-cornered, convex, near-right-angled outline in an image and warps the
 * image so that outline becomes an upright rectangle, with helpers for binarizing, rotating, NV21
 * decoding and point-list conversion. Detection either runs findSquares, which median-blurs the
 * image and builds a gradient+Otsu mask and a Canny mask per colour channel, or runs
 * findSquaresNoProc directly on a prepared mask; contours are filtered by length, corner count,
 * distance from the border, area, convexity and corner angles. detectPaperEdges keeps the
 * candidate with the biggest bounding box and orders its corners. The Bitmap entry points shrink
 * wide images to pixelThreshold first, and corners reach deskewImage as 0..1 fractions of the
 * image size.
 */
package com.miriria.m.opencv;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.miriria.m.PaperEdges;
import com.miriria.m.util.BitmapUtils;
import com.miriria.m.util.ProfileUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Using opencv library for image alignment and crop operations
 */
public class OpenCVUtil {

    /**
     * Width in pixels above which the Bitmap entry points scale an image down before detection;
     * for example, a 2100-wide bitmap is scaled by 700/2100 = 1/3. The field is public and
     * mutable, so changing it affects every later call.
     */
    public static float pixelThreshold = 700;

    // calculate cosine of an angle between two vectors
    static double angle(Point p1, Point p2, Point p0) {
        // Returns the cosine of the angle at corner p0 between the rays to p1 and p2; the 1e-10
        // keeps the division finite when a ray has zero length. Example: p0=(0,0), p1=(1,0),
        // p2=(0,1) gives 0, a right angle.
        double dx1 = p1.x - p0.x;
        double dy1 = p1.y - p0.y;
        double dx2 = p2.x - p0.x;
        double dy2 = p2.y - p0.y;
        return (dx1 * dx2 + dy1 * dy2) / Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1e-10);
    }

    public static double[] calcMeanAndStddev(Mat image) {
        // meanStdDev reports one value per channel; only the first channel's mean and deviation
        // are returned, so other channels of a multi-channel Mat are dropped.
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble stddev = new MatOfDouble();
        Core.meanStdDev(image, mean, stddev);
        return new double[]{mean.toArray()[0], stddev.toArray()[0]};
    }

    // returns sequence of squares detected on the image
    public static List<MatOfPoint> findSquares(Mat image) {
        // Candidates from every mask are pooled here; with three channels and two masks each, the
        // same sheet can appear up to six times, and findLargestSquare later keeps one.
        List<MatOfPoint> squares = new ArrayList<>();

        // Median blur requires an odd kernel; a 9-pixel window smooths fine texture such as text,
        // so mostly large outlines survive.
        int ksize = 9; // kernel size
        // blur will enhance edge detection
        Mat blurred = new Mat();
        Imgproc.medianBlur(image, blurred, ksize);

        // gray0 receives one channel at a time from mixChannels, which writes into preallocated
        // destinations, so it is created up front as 8-bit at the blurred size.
        Mat gray0 = new Mat(blurred.size(), CvType.CV_8U);
        Mat gray = new Mat();

        // Channels 0, 1 and 2 are scanned, so the input needs at least three; for the RGBA Mat
        // from bitmapToMat the alpha channel is skipped.
        int N = 3;

        // find squares in every color plane of the image
        for (int c = 0; c < N; c++) {
            // The pair {c, 0} copies source channel c into channel 0 of gray0.
            int ch[] = {c, 0};
            List<Mat> src = Arrays.asList(blurred);
            List<Mat> dest = Arrays.asList(gray0);
            MatOfInt fromTo = new MatOfInt(ch);
            Core.mixChannels(src, dest, fromTo);

            // try several threshold levels
            int levels = 1;
            // With levels = 1 the loop runs for l = -1 and l = 0 only, giving each channel a
            // gradient+Otsu mask and a Canny mask.
            for (int l = -1; l < levels; l++) {
                Size blurSize = new Size(3, 3);
                // An anchor of (-1,-1) places the anchor at the kernel centre.
                Point anchor = new Point(-1, -1);
                if (l == -1) {
                    // morphological gradient followed by an Otsu threshold
                    Mat elem = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, blurSize);
                    // The gradient (dilation minus erosion over a 3×3 box) highlights edges; with
                    // THRESH_OTSU the threshold is chosen from the histogram, so the 0 passed in
                    // is ignored.
                    Imgproc.morphologyEx(gray0, gray, Imgproc.MORPH_GRADIENT, elem);
                    Imgproc.threshold(gray, gray, 0, 255, Imgproc.THRESH_OTSU);

                } else if (l == 0) {
                    // Canny helps to catch squares with gradient shading;
                    // dilate canny output to remove potential
                    // holes between edge segments
                    int lowerThresh = 30;
                    int upperThresh = 90;
                    // Uses a 3×3 Sobel aperture and the L1 gradient; pixels with a gradient
                    // between 30 and 90 are kept only when connected to one above 90.
                    Imgproc.Canny(gray0, gray, lowerThresh, upperThresh, 3, false);
                    // One 3×3 dilation closes one-pixel gaps so that broken sides still form a
                    // closed contour.
                    Imgproc.dilate(gray, gray, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, blurSize), anchor, 1);
                } else {
                    // apply threshold for other levels:
                    //     tgray(x,y) = gray(x,y) >= (l+1)*255/levels ? 255 : 0
                    int thr = (l + 1) * 255 / levels;
                    Core.compare(gray0, new Scalar(thr), gray, Core.CMP_GE);
                }
                // The mask is passed to findSquaresNoProc, which extracts and filters its
                // contours.
                List<MatOfPoint> sqr = findSquaresNoProc(gray);
                squares.addAll(sqr);
            }
        }
        return squares;
    }

    public static boolean hasVerticesCloseToImageEdges(MatOfPoint2f approx, Mat src) {
        // Vertices inside a 5% margin count as touching the border; on a 700×900 image that means
        // x < 35, x > 665, y < 45 or y > 855.
        float px = src.cols() * 0.05f;
        float py = src.rows() * 0.05f;
        float lowPxW = px;
        float lowPxH = py;
        float highPxW = src.cols() - px;
        float highPxH = src.rows() - py;
        for (int j = 0; j < approx.toList().size(); j++) {
            Point p = approx.toList().get(j);
            if (p.x < lowPxW || p.x > highPxW || p.y < lowPxH || p.y > highPxH) {
                return true;
            }
        }
        return false;
    }

    // returns sequence of squares detected on the image
    public static List<MatOfPoint> findSquaresNoProc(Mat gray) {
        List<MatOfPoint> squares = new ArrayList<>();

        // Accepted area lies between 10% and 90% of the image; on 700×900 (630000 px²) that is
        // 63000 to 567000 px².
        float lowerBound = gray.cols() * 0.1f * gray.rows();
        float upperBound = gray.cols() * 0.9f * gray.rows();
        // Contours longer than five times the image perimeter are skipped before approximation;
        // for 700×900 the limit is 3200 × 5 = 16000 px.
        float maxLength = (gray.cols() * 2 + gray.rows() * 2) * 5;

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        // RETR_LIST returns every contour without hierarchy, so inner and outer borders are tested
        // alike; gray must be a single-channel 8-bit mask.
        Imgproc.findContours(gray, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_TC89_KCOS);

        for (int i = 0; i < contours.size(); i++) {
            // approximate contour with accuracy proportional
            // to the contour perimeter
            MatOfPoint2f approx = new MatOfPoint2f();

            MatOfPoint2f mMOP2f1 = new MatOfPoint2f(contours.get(i).toArray());
            double perimeter = Imgproc.arcLength(mMOP2f1, true);
            if(perimeter > maxLength) {
                continue;
            }
            // The tolerance is 2% of the perimeter: a 2000-pixel contour may deviate up to 40 px
            // from its polygon.
            Imgproc.approxPolyDP(mMOP2f1, approx, Imgproc.arcLength(mMOP2f1, true) * 0.02f, true);


            // If the fine fit does not give four vertices, a second pass on the raw contour uses a
            // coarse 10% tolerance so that rounded or noisy corners can still collapse to four.
            if (approx.toList().size() != 4) {
                MatOfInt mi = new MatOfInt();
                Imgproc.convexHull(contours.get(i), mi);
                MatOfPoint2f mMOP2f2 = new MatOfPoint2f(contours.get(i).toArray());
                Imgproc.approxPolyDP(mMOP2f2, approx, Imgproc.arcLength(mMOP2f2, true) * 0.1f, true);
                if (approx.toList().size() != 4) {
                    continue;
                }
            }

            if (hasVerticesCloseToImageEdges(approx, gray)) {
                continue;
            }

            MatOfPoint mop = new MatOfPoint(approx.toArray());
            // square contours should have 4 vertices after approximation
            // relatively large area (to filter out noisy contours)
            // and be convex.
            // Note: absolute value of an area is used because
            // area may be positive or negative - in accordance with the
            // contour orientation
            double area = Math.abs(Imgproc.contourArea(mop));
            boolean iscon = Imgproc.isContourConvex(mop);

            // The area test uses the absolute value because contourArea is signed by orientation;
            // non-convex quadrilaterals are rejected here too.
            if (area < lowerBound || area > upperBound || !iscon) {
                continue;
            }

            double maxCosine = 0;
            Point[] squarePoints = mop.toArray();
            // Checks the corners at vertices 1, 2 and 3 (index j-1, with neighbours j-2 and j%4).
            // Requiring every cosine below 0.3 keeps each of those angles between about 72.5° and
            // 107.5°.
            for (int j = 2; j < 5; j++) {
                double cosine = Math.abs(angle(squarePoints[j % 4],
                        squarePoints[j - 2], squarePoints[j - 1]));
                maxCosine = Math.max(maxCosine, cosine);
            }
            if (maxCosine < 0.3) {
                squares.add(mop);
            }

        }

        return squares;
    }

    static MatOfPoint findLargestSquare(List<MatOfPoint> squares) {
        // An empty list yields null, which detectPaperEdges treats as no sheet found.
        if (squares.size() == 0) return null;
        int max_width = 0;
        int max_height = 0;
        // Candidates are ranked by bounding-box area, not contour area. Because the comparison is
        // strict, the earlier of two equal boxes wins.
        MatOfPoint largest_square = squares.get(0);

        for (MatOfPoint square : squares) {
            Rect rectangle = Imgproc.boundingRect(square);
            // compare bounding rectangle areas
            if (rectangle.width * rectangle.height > max_width * max_height) {
                max_width = rectangle.width;
                max_height = rectangle.height;
                largest_square = square;
            }
        }
        return largest_square;
    }

    public static MatOfPoint detectPaperEdges(Mat image, boolean slow) {
        // With slow=true the full blur-and-mask pipeline runs on a colour image; with slow=false
        // image must already be a binary mask suitable for findContours.
        List<MatOfPoint> contours = slow ? findSquares(image) : findSquaresNoProc(image);

        MatOfPoint largestEdges = findLargestSquare(contours);
        if (largestEdges == null) return null;
        Point[] points = largestEdges.toArray();
        if (points.length == 4) {
            // Corners are classified by x+y: the smallest sum is top-left and the largest is
            // bottom-right. Example: (10,20), (600,15), (620,800), (5,790) give sums 30, 615, 1420
            // and 795, so top-left is (10,20) and bottom-right is (620,800).
            double smV = Double.MAX_VALUE;
            double laV = Double.MIN_VALUE;
            int smP = 0;
            int laP = 0;
            for (int i = 0; i < points.length; i++) {
                double z = points[i].x + points[i].y;
                if (z > laV) {
                    laV = z;
                    laP = i;
                }
                if (z < smV) {
                    smV = z;
                    smP = i;
                }
            }
            // The two remaining indices are the other corners; in the example (600,15) and (5,790)
            // are left over.
            int x = -1;
            int y = -1;
            for (int i = 0; i < points.length; i++) {
                if (i != smP && i != laP) {
                    if (x == -1) {
                        x = i;
                    } else {
                        y = i;
                    }
                }
            }
            Point p1 = new Point(points[smP].x, points[smP].y);
            Point p2 = new Point(points[laP].x, points[laP].y);

            Point p3, p4;
            // The remaining corner with the smaller x becomes bottom-left (p3) and the other
            // top-right (p4); in the example p3 = (5,790) and p4 = (600,15).
            if (points[x].x < points[y].x) {
                p3 = new Point(points[x].x, points[x].y);
                p4 = new Point(points[y].x, points[y].y);
            } else {
                p3 = new Point(points[y].x, points[y].y);
                p4 = new Point(points[x].x, points[x].y);
            }
            // order: top-left, top-right, bottom-right, bottom-left
            return new MatOfPoint(p1, p4, p2, p3);
        }
        return null;
    }

    public static PaperEdges detectPaperEdges(Bitmap image, boolean slow) {
        float ratio = 1.0f;
        Bitmap bitmap = image;
        // Only slow mode downscales; a 2100-wide bitmap becomes 700 wide at ratio 1/3, with height
        // scaled alike.
        if (slow && image.getWidth() > pixelThreshold) {
            ratio = pixelThreshold / image.getWidth();
            bitmap = BitmapUtils.resizeBitmapByScale(image, ratio, false);
        }

        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        // Detection always uses the slow pipeline here; the slow flag only decides whether to
        // downscale.
        MatOfPoint edgeMat = detectPaperEdges(mat, true);
        // Only the scaled copy is recycled, never the caller's bitmap; bitmapToMat has already
        // copied its pixels.
        if (image != bitmap) {
            bitmap.recycle();
        }
        // Corners are stored in pixels of the possibly scaled mat, together with that mat's width
        // and height, so they refer to the detection image rather than the original.
        PaperEdges paperEdges = edgeMat == null ? null : new PaperEdges(toPoints(edgeMat), mat.width(), mat.height());
        mat.release();
        return paperEdges;
    }

    public static void yuvToBmp(byte[] yuvInByte, int width, int height, Bitmap bitmap) {
        // NV21 data is a full-size luma plane followed by a half-height interleaved chroma plane,
        // hence height + height/2 rows of width bytes; 640×480 needs 460800 bytes.
        Mat mYuv = new Mat(height + height / 2, width, CvType.CV_8UC1);
        mYuv.put(0, 0, yuvInByte);

        Mat mRgba = new Mat();
        // bitmap must already be width×height, because matToBitmap writes into it rather than
        // allocating.
        Imgproc.cvtColor(mYuv, mRgba, Imgproc.COLOR_YUV2RGB_NV21, 3);
        Utils.matToBitmap(mRgba, bitmap);
    }

    /**
     * points must be relative (0..1) corners in order top-left, top-right, bottom-right,
     * bottom-left.
     */
    public static Mat deskewImage(Mat inputImage, MatOfPoint2f points) {
        final float inputWidth = inputImage.width();
        final float inputHeight = inputImage.height();
        Point[] ps = points.toArray();
        // Relative corners are scaled to pixels; for example, (0.2, 0.1) on a 1000×800 image gives
        // (200, 80).
        Point tl = new Point(ps[0].x * inputWidth, ps[0].y * inputHeight);
        Point tr = new Point(ps[1].x * inputWidth, ps[1].y * inputHeight);
        Point br = new Point(ps[2].x * inputWidth, ps[2].y * inputHeight);
        Point bl = new Point(ps[3].x * inputWidth, ps[3].y * inputHeight);

        // widthA is the bottom edge and widthB the top; heightA is the right edge and heightB the
        // left.
        float widthA = (float) Math.sqrt(Math.pow(br.x - bl.x, 2) + Math.pow(br.y - bl.y, 2));
        float widthB = (float) Math.sqrt(Math.pow(tr.x - tl.x, 2) + Math.pow(tr.y - tl.y, 2));
        float heightA = (float) Math.sqrt(Math.pow(tr.y - br.y, 2) + Math.pow(tr.x - br.x, 2));
        float heightB = (float) Math.sqrt(Math.pow(tl.y - bl.y, 2) + Math.pow(tl.x - bl.x, 2));

        // The shorter of each pair of opposite sides sets the output size.
        // Sides of 600 and 580 give 580.
        float outWidth = widthA < widthB ? widthA : widthB;
        float outHeight = heightA < heightB ? heightA : heightB;

        MatOfPoint2f src = new MatOfPoint2f(new Point(tl.x, tl.y), new Point(tr.x, tr.y), new Point(br.x, br.y), new Point(bl.x, bl.y));
        // Destination corners run from 0 to size-1, so each source corner maps onto the outermost
        // output pixel.
        MatOfPoint2f dst = new MatOfPoint2f(
                new Point(0, 0),
                new Point(outWidth - 1, 0),
                new Point(outWidth - 1, outHeight - 1),
                new Point(0, outHeight - 1)
        );
        Mat warpMat = Imgproc.getPerspectiveTransform(src, dst);

        Mat deskewedImage = new Mat((int) outWidth, (int) outHeight, inputImage.type());
        // warpPerspective sizes its output from the Size argument (width, height), so the returned
        // Mat is outWidth wide and outHeight tall.
        Imgproc.warpPerspective(inputImage, deskewedImage, warpMat, new Size(outWidth, outHeight));

        return deskewedImage;
    }

    public static Bitmap detectAndDeskewImage(Bitmap image, PaperEdges paperEdges, boolean lowResolution) {
        Bitmap bitmap = image;
        // lowResolution only shrinks the image used for detection; the warp below runs on the full
        // image.
        if (lowResolution && image.getWidth() > pixelThreshold) {
            bitmap = BitmapUtils.resizeBitmapByScale(image, pixelThreshold / image.getWidth(), false);
        }

        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        // bitmapToMat copies the pixels, so the scaled copy can be recycled at once.
        if (image != bitmap) {
            bitmap.recycle();
        }
        MatOfPoint mm = detectPaperEdges(mat, true);
        // When detection finds nothing, null is returned and paperEdges is left unchanged.
        if (mm == null || mm.toArray().length == 0) {
            mat.release();
            return null;
        }
        // When given, paperEdges receives pixel corners in the detection image together with that
        // image's size, which can be smaller than the original.
        if (paperEdges != null) {
            paperEdges.setWidth(mat.width());
            paperEdges.setHeight(mat.height());
            paperEdges.setEdgesAbsolute(toPoints(mm));
        }
        // Relative corners let the edges found on the scaled image be applied to the full-size
        // one.
        MatOfPoint2f edgeMat = toRelative(mm, mat.width(), mat.height());

        // The original bitmap is reloaded into mat so the warp uses full resolution; deskewImage
        // scales the relative corners by this larger size.
        if (image != bitmap) {
            Utils.bitmapToMat(image, mat);
        }
        Mat deskewedImage = OpenCVUtil.deskewImage(mat, edgeMat);
        mat.release();

        // matToBitmap needs a bitmap of the Mat's exact size, so the output is created from
        // deskewedImage's dimensions.
        Bitmap bm = Bitmap.createBitmap(deskewedImage.width(), deskewedImage.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(deskewedImage, bm);
        deskewedImage.release();

        return bm;
    }

    public static Bitmap deskewImage(Bitmap image, MatOfPoint2f points, boolean recycle) {
        Mat mat = new Mat();
        Utils.bitmapToMat(image, mat);
        // With recycle=true the input is recycled as soon as its pixels are copied, so the caller
        // must not use it afterwards.
        if (recycle) {
            image.recycle();
        }
        Mat deskewedImage = OpenCVUtil.deskewImage(mat, points);
        mat.release();

        Bitmap dm = Bitmap.createBitmap(deskewedImage.width(), deskewedImage.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(deskewedImage, dm);
        deskewedImage.release();

        return dm;
    }

    public static Bitmap deskewImage(Bitmap image, PaperEdges paperEdges, boolean recycle) {
        // getEdges() must yield relative 0..1 corners in top-left, top-right, bottom-right,
        // bottom-left order, as deskewImage(Mat, MatOfPoint2f) expects.
        MatOfPoint2f edgeMat = fromPoints2f(paperEdges.getEdges());
        return deskewImage(image, edgeMat, recycle);
    }

    public static Bitmap binarize(Bitmap image, boolean asGray) {
        Mat matTest = binarizeToMat(image, asGray);
        // Thresholding keeps the dimensions, so the output matches the input size; matToBitmap
        // expands the single-channel result to gray ARGB.
        Bitmap binarized = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(matTest, binarized);
        matTest.release();
        return binarized;
    }

    public static Mat binarizeToMat(Bitmap image, boolean asGray) {
        Mat matTest = new Mat();
        Utils.bitmapToMat(image, matTest);
        if (!asGray) {
            Imgproc.cvtColor(matTest, matTest, Imgproc.COLOR_RGB2GRAY);
        } else {
            // already gray: any one of the RGBA mat's colour channels is the gray level
            Core.extractChannel(matTest, matTest, 0);
        }
        Mat blured = new Mat();
        Imgproc.GaussianBlur(matTest, blured, new Size(5.0, 5.0), 5.0);
        // This unsharp mask computes 1.5×original − 0.5×blurred to sharpen text edges before
        // thresholding; a pixel of 100 with a blurred value of 120 becomes 150 − 60 = 90.
        Core.addWeighted(matTest, 1.5f, blured, -0.5f, 0.0f, matTest);
        // A pixel turns white only when it exceeds the mean of its 27×27 neighbourhood minus 17,
        // and black otherwise; a neighbourhood mean of 200 puts the cut at 183.
        Imgproc.adaptiveThreshold(matTest, matTest, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 27, 17);
        return matTest;
    }

    public static Bitmap binarize1(Bitmap image) {
        Mat matTest = new Mat();
        Utils.bitmapToMat(image, matTest);

        Imgproc.cvtColor(matTest, matTest, Imgproc.COLOR_RGB2GRAY);
        // This lighter variant uses a 3×3 median blur instead of sharpening, then thresholds with
        // a 15×15 window and an offset of 7.
        Imgproc.medianBlur(matTest, matTest, 3);
        Imgproc.adaptiveThreshold(matTest, matTest, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 15, 7);
        Bitmap binarized = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(matTest, binarized);
        matTest.release();
        return binarized;
    }

    public static Bitmap rotate90(Bitmap image, boolean reverse) {
        ProfileUtil.trace("rotate90: start");
        Mat matTest = new Mat();
        Utils.bitmapToMat(image, matTest);
        ProfileUtil.trace("rotate90: bitmapToMat");

        Mat rotated = rotate90(matTest, reverse);
        ProfileUtil.trace("rotate90: rotate90");
        // The rotated Mat has the input's width and height swapped, so the result bitmap is sized
        // from it rather than from image.
        Bitmap resultImage = Bitmap.createBitmap(rotated.width(), rotated.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(rotated, resultImage);
        ProfileUtil.trace("rotate90: mapToBitmap");
        matTest.release();
        rotated.release();
        return resultImage;
    }

    public static Mat rotate90(Mat matTest, boolean reverse) {
        Mat rotated = new Mat(matTest.height(), matTest.width(), matTest.type());
        // Transpose followed by a flip around the vertical axis rotates 90° clockwise, around the
        // horizontal axis (reverse) counter-clockwise; a W×H image becomes H×W.
        Core.transpose(matTest, rotated);
        Core.flip(rotated, rotated, reverse ? 0 : 1);
        return rotated;
    }

    public static MatOfPoint2f toRelative(MatOfPoint p, int width, int height) {
        // Divides by width and height to get 0..1 fractions; (350,450) on 700×900 gives (0.5,0.5).
        // Null input returns null, and a zero width or height yields infinite or NaN coordinates.
        if (p == null) return null;
        List<Point> res = new ArrayList<>();
        for (Point one : p.toArray()) {
            res.add(new Point((float) one.x / width, (float) one.y / height));
        }
        return new MatOfPoint2f(res.toArray(new Point[0]));
    }

    public static MatOfPoint toAbsolute(MatOfPoint2f p2, int width, int height) {
        if (p2 == null) return null;
        List<Point> res = new ArrayList<>();
        for (Point one : p2.toArray()) {
            // Casting to int truncates toward zero; 0.2 on a width of 999 gives 199.8, stored as
            // 199.
            res.add(new Point((int) (one.x * width), (int) (one.y * height)));
        }
        return new MatOfPoint(res.toArray(new Point[0]));
    }

    public static MatOfPoint createTestEdges(int width, int height) {
        // Builds a fixed rectangle inset 20% on each side; on 1000×500 its corners are (200,100),
        // (800,100), (800,400) and (200,400).
        MatOfPoint2f edges = new MatOfPoint2f(
                new Point(0.2f, 0.2f),
                new Point(0.8f, 0.2f),
                new Point(0.8f, 0.8f),
                new Point(0.2f, 0.8f)
        );
        return toAbsolute(edges, width, height);
    }

    public static List<android.graphics.Point> toPoints(MatOfPoint p) {
        if (p == null) return null;
        List<android.graphics.Point> res = new ArrayList<>();
        for (Point one : p.toList()) {
            android.graphics.Point point = new android.graphics.Point();
            // Coordinates are truncated to int; null input returns null.
            point.set((int) one.x, (int) one.y);
            res.add(point);
        }
        return res;
    }

    public static List<PointF> toPoints(MatOfPoint2f p2) {
        if (p2 == null) return null;
        List<PointF> res = new ArrayList<>();
        for (Point one : p2.toList()) {
            PointF point = new PointF();
            // Keeps the float coordinates and the input order; null input returns null.
            point.set((float) one.x, (float) one.y);
            res.add(point);
        }
        return res;
    }

    public static MatOfPoint fromPoints(List<Point> points) {
        // Copies each Point in order; unlike the toPoints helpers, a null list throws
        // NullPointerException when size() is called.
        Point[] res = new Point[points.size()];
        for (int i = 0; i < points.size(); i++) {
            res[i] = new Point(points.get(i).x, points.get(i).y);
        }
        return new MatOfPoint(res);
    }

    public static MatOfPoint2f fromPoints2f(List<PointF> points) {
        // Converts the PointF list to a float point Mat in the same order; a null list throws
        // NullPointerException.
        Point[] res = new Point[points.size()];
        for (int i = 0; i < points.size(); i++) {
            res[i] = new Point(points.get(i).x, points.get(i).y);
        }
        return new MatOfPoint2f(res);
    }

}
