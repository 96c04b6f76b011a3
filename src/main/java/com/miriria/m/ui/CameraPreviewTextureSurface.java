/*
 * Shows the camera preview on a TextureView, opening the default camera when the surface texture
 * appears and closing it when the texture is destroyed. Preview frames arrive in NV21 through a
 * pool of four reusable callback buffers, sized to a supported preview size picked for a 1920x1080
 * target. onPreviewFrame hands at most one frame at a time to a single-thread executor. There,
 * EdgeDetectionCallable converts the frame to RGB with OpenCV, shrinks it to 140 pixels wide,
 * detects paper edges and scales the points back to preview pixels. A finished result is collected
 * and logged when a later frame arrives. Each handler must give its frame buffer back to the
 * camera.
 */
package com.miriria.m.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.support.v8.renderscript.RenderScript;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.widget.ImageView;

import com.miriria.m.PaperEdgeOverlayView;
import com.miriria.m.opencv.OpenCVUtil;
import com.miriria.m.rs.RsResize;
import com.miriria.m.rs.RsSobel;
import com.miriria.m.rs.RsYuv;
import com.miriria.m.util.CameraUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Serves as its own SurfaceTextureListener, and also as the camera's preview callback unless
 * cameraPreviewCallback is set.
 */
public class CameraPreviewTextureSurface extends TextureView implements
        TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    private static final String TAG = "MiriRia";

    private Context mContext;

    private Camera mCamera = null;

    /**
     * Read only in onSurfaceTextureAvailable, so it must be set before the surface appears; when
     * non-null it replaces this view as the buffered preview callback.
     */
    public Camera.PreviewCallback cameraPreviewCallback = null;

    private List<Camera.Size> mSupportedPreviewSizes;
    /**
     * Null until onSurfaceTextureAvailable chooses a size; onMeasure and the frame handlers read
     * it.
     */
    private Camera.Size mPreviewSize;

    private PaperEdgeOverlayView overlayView;

    public CameraPreviewTextureSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setSurfaceTextureListener(this);

        // In the layout editor no RenderScript context is made and the filters stay null.
        if (!isInEditMode()) {

            // The filters are only created here; they are sized by reset() in
            // onSurfaceTextureAvailable once the preview size is known.
            mRS = RenderScript.create(context);
            mFilterSobel = new RsSobel(mRS);
            mFilterYuv = new RsYuv(mRS);
            mFilterResize = new RsResize(mRS);
        }
    }

    /**
     * Time of the last timeTrace call, shared by the camera callback thread and the executor
     * thread.
     */
    long now = System.currentTimeMillis();

    /**
     * Logs the milliseconds since the previous call, then restarts the clock, so a chain of calls
     * times each step separately.
     */
    void timeTrace(String action) {
        Log.d(TAG, String.format("%s: %d", action, System.currentTimeMillis() - now));
        now = System.currentTimeMillis();
    }

    /**
     * Width and height are scaled independently; for example, 1920x1080 to 768x432 gives 0.4 on
     * both axes. A new Bitmap is returned and bm is left as is.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bitmap
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
                matrix, false);
        return resizedBitmap;
    }

    public ImageView imageView = null;
    private boolean bProcessing = false;

    /**
     * Drops frames while one is in progress, using the busy flag under busyLock, then converts the
     * frame with RsYuv and shrinks it to 40 percent for imageView. Exceptions are swallowed so the
     * buffer still goes back to the camera.
     */
    public void onPreviewFrame3(byte[] data, Camera camera) {
        synchronized (busyLock) {
            if (busy) {
                return;
            }
            busy = true;
        }

        try {
            long start = System.currentTimeMillis();
            Bitmap yuv2rgb = mFilterYuv.process(data);

            Log.d(TAG, String.format("renderscript: converted yuv to rgb in: %d", System.currentTimeMillis() - start));
            start = System.currentTimeMillis();

            // For a 1920x1080 frame this gives 768x432.
            yuv2rgb = getResizedBitmap(yuv2rgb, (int) (yuv2rgb.getWidth() * 0.4f), (int) (yuv2rgb.getHeight() * 0.4f));
            Log.d(TAG, String.format("java: resized in: %d", System.currentTimeMillis() - start));
            Log.d(TAG, String.format("rs bmp: %dx%d", yuv2rgb.getWidth(), yuv2rgb.getHeight()));

            if (imageView != null) {
                imageView.setImageBitmap(yuv2rgb);
                Log.d(TAG, String.format("converted yuv to rgb in: %d", System.currentTimeMillis() - start));
            }

        } catch (Exception e) {
        }

        // With setPreviewCallbackWithBuffer the camera only fills buffers handed back to it; if
        // buffers are not returned, the pool of four runs dry and frames stop arriving.
        camera.addCallbackBuffer(data);
        busy = false;
    }

    /**
     * Runs the same OpenCV pipeline as EdgeDetectionCallable, but on the calling thread and at 240
     * pixels wide.
     */
    public void _onPreviewFrame(byte[] data, Camera camera) {
        int height = mPreviewSize.height;
        int width = mPreviewSize.width;

        timeTrace("Starting edge detection...");
        Log.d(TAG, "Starting edge detection...");

        // NV21 frame: full-height Y plane followed by half-height interleaved VU plane
        Mat mat = new Mat(height + height / 2, width, CvType.CV_8UC1);
        // Copies the whole frame; data must hold width*height*3/2 bytes to fill the Mat.
        mat.put(0, 0, data);

        timeTrace("convert to gray mat");

        Mat colorMat = new Mat();
        Imgproc.cvtColor(mat, colorMat, Imgproc.COLOR_YUV2RGB_NV21, 3);

        timeTrace("convert to color mat");

        timeTrace("created bitmap");

        Mat resizeimage = new Mat();
        // For a 1920-wide preview the factor is 0.125, so 1920x1080 becomes 240x135.
        double resizeFactor = 240.0 / colorMat.size().width;

        Imgproc.resize(colorMat, resizeimage, new Size(0.0, 0.0), resizeFactor, resizeFactor,
                Imgproc.INTER_LINEAR);
        colorMat.release();

        timeTrace("resized");

        MatOfPoint edges = OpenCVUtil.detectPaperEdges(resizeimage, true);

        timeTrace("detect edges");
        if (edges != null) {
            List<Point> pe = new ArrayList<>();
            Log.d(TAG, "Detected edges: " + edges.size());
            for (org.opencv.core.Point point : edges.toList()) {
                Point p = new Point();
                // Dividing by the factor maps points back to preview pixels: x=100 at 0.125
                // becomes 800.
                p.set((int) (point.x / resizeFactor), (int) (point.y / resizeFactor));
                pe.add(p);

            }
        } else {
            Log.d(TAG, "Detected edges: null");
        }

        mat.release();

    }

    /**
     * The one job in flight, or null when none is; read and replaced only while holding
     * paperEdgesSync.
     */
    Future<List<Point>> edgeDetectFuture;
    /**
     * A single worker thread, so detection jobs run one after another.
     */
    ExecutorService edgeDetectExecService = Executors.newSingleThreadExecutor();
    Object paperEdgesSync = new Object();

    /**
     * At most one detection job runs at a time. A finished result is collected and a new job
     * starts with this frame, whose buffer the job hands back to the camera once it has copied
     * it. Frames arriving while a job runs are not analysed and their buffers go back at once.
     */
    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // Becomes true once this frame's buffer belongs to a submitted job, which then returns it
        // itself.
        boolean frameInUse = false;
        try {

            synchronized (paperEdgesSync) {
                // get() is only called once isDone() is true, so it does not block. A failed job
                // rethrows here, after the future is cleared, and is caught below.
                if (edgeDetectFuture != null && edgeDetectFuture.isDone()) {
                    Future<List<Point>> doneFuture = edgeDetectFuture;
                    edgeDetectFuture = null;
                    // The list of points, or null, is only logged here.
                    Log.d(TAG, "setting overLayView edges: " + doneFuture.get());
                }
                if (edgeDetectFuture == null) {
                    // Captures the preview size now, so the job does not read mPreviewSize later.
                    EdgeDetectionCallable edgeDetectionCallable = new EdgeDetectionCallable(data, mPreviewSize.width, mPreviewSize.height, camera);
                    edgeDetectFuture = edgeDetectExecService.submit(edgeDetectionCallable);
                    frameInUse = true;
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        // Covers every path that did not hand off the buffer, including a job failure rethrown by
        // get() and a rejected submit.
        if (!frameInUse) {
            camera.addCallbackBuffer(data);
        }
    }

    /**
     * Runs on edgeDetectExecService's single thread. w and h must describe the NV21 layout of
     * frameData, which goes back to camera as a callback buffer once copied. Returns points in
     * preview-pixel coordinates, or null when no edges are found.
     */
    class EdgeDetectionCallable implements Callable<List<Point>> {
        byte[] frameData;
        int w, h;
        Camera camera;

        EdgeDetectionCallable(byte[] frameData, int w, int h, Camera camera) {
            this.frameData = frameData;
            this.w = w;
            this.h = h;
            this.camera = camera;
        }

        @Override
        public List<Point> call() throws Exception {
            // Resets the shared clock so the next trace measures only this job's first step.
            timeTrace("IGNORE");

            // NV21 takes h + h/2 rows of w bytes: 1920x1080 gives 1620 rows, which is 3,110,400
            // bytes.
            Mat mat = new Mat(h + h / 2, w, CvType.CV_8UC1);
            mat.put(0, 0, frameData);
            // The buffer goes back as soon as it is copied, so the camera can refill it while
            // conversion runs; frameData must not be read after this.
            camera.addCallbackBuffer(frameData);

            timeTrace("convert to yuv mat");

            Mat colorMat = new Mat();

            Imgproc.cvtColor(mat, colorMat, Imgproc.COLOR_YUV2RGB_NV21, 3);
            mat.release();

            timeTrace("convert to color mat");

            Mat resizeimage = new Mat();
            // A 1920x1080 frame shrinks by about 0.073 to roughly 140x79, trading accuracy for
            // speed.
            double resizeFactor = 140.0 / colorMat.size().width;

            Imgproc.resize(colorMat, resizeimage, new Size(0.0, 0.0), resizeFactor, resizeFactor,
                    Imgproc.INTER_LINEAR);
            colorMat.release();

            timeTrace("resized");

            MatOfPoint edges = OpenCVUtil.detectPaperEdges(resizeimage, true);
            resizeimage.release();

            timeTrace("detect edges");
            if (edges != null) {
                List<Point> pe = new ArrayList<>();
                Log.d(TAG, "Detected edges: " + edges.size());
                for (org.opencv.core.Point point : edges.toList()) {
                    Point p = new Point();
                    // The int cast drops fractions; at a factor of about 0.073, each detected
                    // point is accurate only to about 14 preview pixels.
                    p.set((int) (point.x / resizeFactor), (int) (point.y / resizeFactor));
                    pe.add(p);

                }
                return pe;
            } else {
                Log.d(TAG, "Detected edges: null");
            }

            return null;
        }
    }

    /**
     * Only stops the preview; the camera stays open until onSurfaceTextureDestroyed releases it.
     */
    public void onPause() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    public void setOverlayView(PaperEdgeOverlayView overlayView) {
        this.overlayView = overlayView;
    }

    /**
     * Measure the view and its content to determine the measured width and the
     * measured height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);


        // Before the camera is set up the view measures 1920x1080; after that it takes the exact
        // preview size, whatever the measure specs allow.
        if (mPreviewSize == null) {
            setMeasuredDimension(1920, 1080);
        } else {
            setMeasuredDimension(
                    mPreviewSize.width,
                    mPreviewSize.height);
        }

    }

    /**
     * The order matters: set the parameters, size the filters, set the callback, queue the
     * buffers, attach the texture, and only then start the preview. A failure to attach the
     * texture releases the camera.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        // The Surface has been created, acquire the camera and tell it where
        // to draw.
        mCamera = Camera.open();

        try {
            mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
            // Asks CameraUtil for a supported size that suits a 1920x1080 target.
            mPreviewSize = CameraUtil.getOptimalPreviewSize(1920, 1080, mSupportedPreviewSizes);
            Camera.Parameters cameraParams = mCamera.getParameters();
            cameraParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            cameraParams.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(cameraParams);

            mFilterSobel.reset(mPreviewSize.width, mPreviewSize.height);
            mFilterYuv.reset(mPreviewSize.width, mPreviewSize.height);
            // The 0.4 scale matches the 40 percent resize used in onPreviewFrame3.
            mFilterResize.reset(mPreviewSize.width, mPreviewSize.height, 0.4f);

            for (Camera.Size size : mSupportedPreviewSizes) {
                Log.e(TAG, size.width + "/" + size.height);
            }

            mCamera.setPreviewCallbackWithBuffer(cameraPreviewCallback != null ? cameraPreviewCallback : this);

            int numBuffers = 4;
            // NV21 uses 12 bits per pixel, so 1920x1080 needs 1920*1080*12/8 = 3,110,400 bytes per
            // buffer.
            int size = mPreviewSize.width * mPreviewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int i = 0; i < numBuffers; i++) {
                // Frames that arrive while all four buffers are held by handlers or jobs are
                // dropped by the camera.
                mCamera.addCallbackBuffer(new byte[size]);
            }
            mCamera.setPreviewTexture(surface);

            mCamera.startPreview();
        } catch (IOException e) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
        // Just forwards to onSurfaceTextureUpdated, which does nothing.
        onSurfaceTextureUpdated(surface);
    }

    /**
     * Clearing the callback before stopping keeps frames from reaching this view while the camera
     * shuts down. Returning true tells TextureView to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Surface will be destroyed when we return, so stop the preview
        // and release the camera (already released if attaching the texture failed).
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Guards busy, which is used only by onPreviewFrame3.
     */
    private final Object busyLock = new Object();
    private boolean busy = false;

    /**
     * Lives as long as the view; null in edit mode.
     */
    private RenderScript mRS;
    private RsSobel mFilterSobel;
    private RsYuv mFilterYuv;
    private RsResize mFilterResize;

}
