/*
 * Runs paper-edge detection on camera preview frames and animates the result onto a
 * PaperEdgeOverlayView. While enabled, each preview frame first collects a finished detection, if
 * one is ready: it stores it, posts an overlay animation through the Handler and tells the
 * listener whether edges were found. If no detection is pending, the frame then starts a new one.
 * Each detection runs on a single-thread executor. It converts the frame to a Bitmap with the
 * RenderScript YUV filter and downsizes it to an adaptive width. It then runs OpenCV edge
 * detection. The adaptive width grows or shrinks with the mean of recent detection times.
 * setPreviewImageSize must supply the frame size before detections can convert frames.
 */
package com.miriria.m.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.support.v8.renderscript.RenderScript;

import com.miriria.m.PaperEdgeOverlayView;
import com.miriria.m.PaperEdges;
import com.miriria.m.opencv.OpenCVUtil;
import com.miriria.m.rs.RsYuv;
import com.miriria.m.util.BitmapUtils;
import com.miriria.m.util.GraphicUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;

/**
 * This class takes the video frames from the camera preview and finds the edges
 * of a piece of paper. It then animates the paper edges overlay view on top of the
 * camera preview. It only performs edge detection while enabled.
 */
public class EdgesOverlayManager implements Camera.PreviewCallback {
    private static String TAG = "EdgesOverlayManager";
    private PaperEdgeOverlayView mOverlayView;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mViewWidth;
    private final Context mContext;
    private boolean mEnabled;
    private byte[] mFrameData;
    ExecutorService edgeDetectExecService;
    /**
     * Lower bound, in pixels, on the width that frames are downsized to before detection.
     */
    static float MIN_DETECT_EDGE = 350;
    private float detectSize = MIN_DETECT_EDGE;
    /**
     * Target mean detection time in milliseconds, used by getScale to grow or shrink detectSize.
     */
    static int MEAN_DETECT_TIME = 250;
    /**
     * Detection times in milliseconds. They are appended on the worker thread and trimmed to the
     * latest 8 in getScale.
     */
    List<Long> durations = new ArrayList<>();

    public interface EdgesListener {
        void edgesDetected(boolean found);
    }

    /**
     * Lock held by onPreviewFrame while it reads and replaces edgeDetectFuture.
     */
    Object paperEdgesSync = new Object();
    private PaperEdges mPaperEdges = null;
    private PaperEdges lastDetectedEdges = null;
    private EdgesListener mEdgesListener;


    private int mImageOrientation;
    private Handler mHandler;
    private RsYuv mFilterYuv;
    private RenderScript mRS;
    Future<PaperEdges> edgeDetectFuture;

    /**
     * The Handler binds to the calling thread's looper, so overlay animations run on that thread.
     * In edit mode no RenderScript filter is created and mFilterYuv stays null. The executor is
     * started even though detection is still disabled.
     */
    public EdgesOverlayManager(Context context, PaperEdgeOverlayView overlayView) {
        mOverlayView = overlayView;
        mContext = context;
        mHandler = new Handler();

        if (!overlayView.isInEditMode()) {
            // prepare RenderScript
            mRS = RenderScript.create(context);
            mFilterYuv = new RsYuv(mRS);
        }
        startExecutor();
    }

    @Override
    public void onPreviewFrame(byte[] frameData, Camera camera) {
        try {
            synchronized (paperEdgesSync) {

                mFrameData = frameData;
                if (!mEnabled) {
                    return;
                }

                //process the edge detection future
                if (edgeDetectFuture != null) {
                    // The result is taken only once the task is done, so get() returns at once and
                    // never blocks the camera callback. A result is therefore shown on the first
                    // frame after it completes.
                    if (edgeDetectFuture.isDone()) {
                        mOverlayView.getPaperEdges().isEmpty();
                        PaperEdges detectedEdges = edgeDetectFuture.get();
                        edgeDetectFuture = null;
                        // null: the frame could not be converted, or detection was disabled meanwhile
                        if (detectedEdges == null) {
                            return;
                        }
                        lastDetectedEdges = detectedEdges;
                        animateEdges(detectedEdges);
                        if (mEdgesListener != null) {
                            mEdgesListener.edgesDetected(!lastDetectedEdges.isEmpty());
                        }
                    }
                }

                //start the edge detection future
                if (edgeDetectFuture == null) {
                    if (edgeDetectExecService != null) {
                        EdgeDetectionCallable edgeDetectCallable = new EdgeDetectionCallable(frameData, mPreviewWidth, mPreviewHeight);
                        edgeDetectFuture = edgeDetectExecService.submit(edgeDetectCallable);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * lastDetectedEdges is not cleared by setEnabled(false), so this reports the last completed
     * detection.
     */
    public boolean isEdgesDetected() {
        return lastDetectedEdges != null && !lastDetectedEdges.isEmpty();
    }


    /**
     * Asynchronous task that uses OpenCV to detect the edges of a piece of paper
     */
    private class EdgeDetectionCallable implements Callable<PaperEdges> {
        byte [] frameData;

        EdgeDetectionCallable(byte [] d, int width, int height) {
            frameData = d;
        }

        @Override
        public PaperEdges call() throws Exception {
            // Re-checked on the worker thread, so a task that starts after detection was turned
            // off returns null.
            if (!mEnabled) {
                return null;
            }

            Bitmap cameraBitmap = mFilterYuv.process(frameData);

            if (cameraBitmap==null) {
                return null;
            }

            // Timing starts after the YUV conversion. The recorded duration covers only the resize
            // and the OpenCV detection.
            long startTime = System.currentTimeMillis();
            float scale = getScale(cameraBitmap);
            // resize cameraBitmap for faster edge detection
            cameraBitmap = BitmapUtils.resizeBitmapByMatrix(cameraBitmap, (int) (cameraBitmap.getWidth() * scale), (int) (cameraBitmap.getHeight() * scale));

            Mat scene = new Mat();
            Utils.bitmapToMat(cameraBitmap, scene);

            MatOfPoint edges = OpenCVUtil.detectPaperEdges(scene, true);
            // The points are in the downscaled scene's coordinates and come with its size.
            // setWidth and setHeight then store the preview frame size on the same object.
            mPaperEdges = new PaperEdges(OpenCVUtil.toPoints(edges), scene.width(), scene.height());
            mPaperEdges.setWidth(mPreviewWidth);
            mPaperEdges.setHeight(mPreviewHeight);
            // The native memory of OpenCV Mats is freed explicitly with release().
            if (edges != null) {
                edges.release();
            }

            scene.release();

            long capturedDuration = System.currentTimeMillis() - startTime;
            durations.add(capturedDuration);

            return mPaperEdges;
        }

    }

    /**
     * Adjusts detectSize by 50 per call and returns detectSize divided by the bitmap width. For
     * example, a mean of 200 ms is below 250, so 350 becomes 400. A 1280x720 frame then gets scale
     * 0.3125 and is resized to 400x225. With no durations yet, the mean is NaN and the comparison
     * is false, so the size drops to 300 and is clamped back to 350. Only the lower bound is
     * clamped.
     */
    private float getScale(Bitmap cameraBitmap) {
        final float scale;
        while (durations.size() > 8) {
            durations.remove(0);
        }
        float s = 0;
        for (long d : durations) {
            s += d;
        }
        float meanDuration = s / durations.size();

        if (meanDuration < MEAN_DETECT_TIME) {
            detectSize += 50;
        } else {
            detectSize -= 50;
        }
        if (detectSize < MIN_DETECT_EDGE) {
            detectSize = MIN_DETECT_EDGE;
        }

        scale = detectSize / cameraBitmap.getWidth();
        return scale;
    }

    /**
     * Set the size of the camera preview frames
     */
    public void setPreviewImageSize(int width, int height) {
        // The filter is reset only when the size really changes. mFilterYuv is null in edit mode.
        if (mPreviewWidth != width || mPreviewHeight != height) {
            mPreviewWidth = width;
            mPreviewHeight = height;

            // reset RS filters when preview size changes
            mFilterYuv.reset(width, height);
        }
    }

    /**
     * Set the orientation of the camera image to allow the image to be
     * correctly rotated.
     */
    public void setPreviewImageOrientation(int rotation) {

        mImageOrientation = rotation;

        mOverlayView.setEdgesRotation(rotation);
    }


    /**
     * Does nothing if the state is unchanged. Disabling interrupts any running detection, waits
     * for the worker, clears the overlay and reports no edges.
     */
    public void setEnabled(boolean enable) {
        if (enable != mEnabled) {
            mEnabled = enable;
            if (mEnabled) {
                startExecutor();
            } else {
                stopExecutor();
                animateEdges(null);
                if (mEdgesListener!=null)
                    mEdgesListener.edgesDetected(false);
                mPaperEdges = null;
                // A detection still queued is dropped by the shutdown and never completes.
                edgeDetectFuture = null;
            }
        }
    }

    private void updateOverlayScale() {
        float scale;
        // When the orientation swaps the axes, the preview height is the displayed width. For
        // example, with a 1280x720 preview and a 1080-pixel-wide view, the scale is 1080/720 =
        // 1.5.
        int previewImageWidth = GraphicUtil.isWidthForHeight(mImageOrientation) ? mPreviewHeight : mPreviewWidth;
        scale = (float) mOverlayView.getWidth() / (float) previewImageWidth;
        if (mOverlayView.getEdgesScale() != scale) {
            mOverlayView.setEdgesScale(scale);
        }
    }

    /**
     * Posting moves the overlay update off the camera callback thread onto the Handler's thread. A
     * null value clears the overlay path.
     */
    private void animateEdges(final PaperEdges edges) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateOverlayScale();
                mOverlayView.animateToPath(edges);
            }
        });
    }


    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * A single thread makes detections run one after another.
     */
    private void startExecutor() {
        edgeDetectExecService = Executors.newSingleThreadExecutor();
    }

    private void stopExecutor() {
        if (edgeDetectExecService != null) {
            edgeDetectExecService.shutdownNow();
            try {
                edgeDetectExecService.awaitTermination(5, TimeUnit.SECONDS);
            } catch (Exception e) {
            }
            // Nulling the executor makes onPreviewFrame skip submitting new detections.
            edgeDetectExecService = null;
        }
    }


    public void setEdgesListener(EdgesListener listener) {
        mEdgesListener = listener;
        // The overlay is reset to empty edges ahead of any animations already posted.
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                mOverlayView.setPaperEdges(new PaperEdges());
            }
        });
    }

    public EdgesListener getEdgesListener() {
        return mEdgesListener;
    }
}
