/*
 * Turns one captured JPEG into an upright, downscaled preview, an optional gray or black-and-white
 * preview, and a full-size original that may also be deskewed, then writes the results to files on
 * a fixed thread pool. addPicture submits the preview decode, then the optional colour processing,
 * then the full decode, in that order. The processing task blocks in waitForPreview until the
 * decode task has published its result. The full decode reuses paper edges the preview task may
 * already have recorded in the shared PictureData. The settings from setupInstance are read by
 * each task when it runs, not when it is submitted.
 */
package com.miriria.m;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import com.miriria.m.opencv.OpenCVUtil;
import com.miriria.m.ui.ImageDeskewActivity;
import com.miriria.m.ui.ImageFilteringActivity;
import com.miriria.m.ui.NothingToDoActivity;
import com.miriria.m.ui.PictureData;
import com.miriria.m.util.BitmapUtils;
import com.miriria.m.util.FileUtils;
import com.miriria.m.util.ProfileUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that decodes, processes and saves one captured picture at a time on a shared pool.
 * Tasks take pd and previewSize when they are submitted, so a later addPicture leaves tasks still
 * queued with their own picture; context is read when they run.
 */
public class ImageWorker {

    /**
     * The pool size is twice the core count, so four cores give eight threads.
     */
    int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * Holds at most four tasks waiting for a free pool thread.
     */
    private final ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(4);

    private ThreadPoolExecutor executor;
    private static ImageWorker instance;
    private static String TAG = "ImageWorker";

    /**
     * When true, the preview task looks for paper edges, and getNextActivity may route to the
     * deskew screen.
     */
    private boolean wantDeskew;
    /**
     * Used together with wantDeskew: detected edges are applied straight away, and the deskew
     * screen is skipped when edges were found.
     */
    private boolean acceptAutoDeskew;
    private boolean showFilteringScreen;
    /**
     * COLOR skips preview processing entirely, while GRAY and BW choose the conversion done by the
     * processing task and, on the camera-screen path, by the full decode.
     */
    private ImageColorMode imageColorMode;

    /**
     * Holds the picture from the latest addPicture; each call overwrites it.
     */
    private PictureData pd;
    private Point previewSize;
    private Context context;

    /**
     * Core and maximum sizes are equal, so the 60-second keep-alive never removes threads unless
     * core timeout is enabled.
     */
    public ImageWorker() {
        this.executor = new ThreadPoolExecutor(
                NUMBER_OF_CORES*2,
                NUMBER_OF_CORES*2, 60,
                TimeUnit.SECONDS, queue);

        // Starts every core thread now, so the first submitted tasks find threads already running.
        executor.prestartAllCoreThreads();
    }

    /**
     * Creates the singleton only on the first call and overwrites all four settings on every call;
     * getInstance returns null until this has run once.
     */
    public static void setupInstance(boolean wantDeskew, boolean acceptAutoDeskew, boolean showFilteringScreen, ImageColorMode imageColorMode) {
        if (instance == null) {
            instance = new ImageWorker();
        }

        instance.wantDeskew = wantDeskew;
        instance.acceptAutoDeskew = acceptAutoDeskew;
        instance.showFilteringScreen = showFilteringScreen;
        instance.imageColorMode = imageColorMode;
    }

    public boolean getShowFilteringScreen(){
        // Reads the static instance rather than this object, as getImageColorMode and
        // setImageColorMode also do.
        return instance.showFilteringScreen;
    }

    public static ImageColorMode getImageColorMode(){
        return instance.imageColorMode;
    }

    public void setImageColorMode(ImageColorMode colorMode){
        instance.imageColorMode =colorMode;
    }

    public static ImageWorker getInstance() {
        return instance;
    }

    public void addPicture(File file, PictureData pd, Context context, Point previewSize) {
        this.pd = pd;
        this.context = context;
        this.previewSize = previewSize;

        // The decode task is submitted before the processing task, which waits for the preview
        // this task publishes.
        this.executor.submit(new PreviewImageDecodeTask());

        if (imageColorMode != ImageColorMode.COLOR) {
            this.executor.submit(new PreviewImageProcessTask());
        }
        else{
            // With COLOR no processing task runs, so an empty gray result with no error is
            // recorded at once.
            this.pd.setPreviewGray(null, null);
        }

        this.executor.submit(new FullImageDecodeTask());
    }

    /**
     * Example: with wantDeskew and acceptAutoDeskew set, autoDeskew true skips the deskew screen,
     * while autoDeskew false (no edges) still opens it. Without wantDeskew, the choice depends
     * only on showFilteringScreen.
     */
    public Class getNextActivity(boolean autoDeskew){
        if (instance.wantDeskew && (!autoDeskew || (autoDeskew && !instance.acceptAutoDeskew))){
            return ImageDeskewActivity.class;
        }
        else if (showFilteringScreen){
            return ImageFilteringActivity.class;
        }
        else{
            return NothingToDoActivity.class;
        }
    }

    public boolean isStayAtCameraPreviewScreen(boolean autoDeskew){
        // True only when neither the deskew screen nor the filtering screen is required.
        return getNextActivity(autoDeskew) == NothingToDoActivity.class;
    }

    /**
     * Blocks until the pool has run the save. The callback runs before get returns, and an
     * interruption or execution failure is rethrown wrapped in a RuntimeException.
     */
    public void saveBitmapSync(File file, Bitmap bmp, int quality, ImageWorker.Saved callback) {
        try {
            saveBitmapAsync(file, bmp, quality, callback).get();
        } catch (Exception e) {
            Log.e(TAG, "failed to saveBitmapSync", e);
            throw new RuntimeException(e);
        }
    }

    public Future saveBitmapAsync(File file, Bitmap bmp, int quality, ImageWorker.Saved callback) {
        // SaveToFileTask reports IOExceptions through the callback, so for those the returned
        // future still completes normally.
        return this.executor.submit(new SaveToFileTask(file, bmp, quality, callback));
    }

    private class PreviewImageDecodeTask implements Runnable {
        private final PictureData pd = ImageWorker.this.pd;
        private final Point previewSize = ImageWorker.this.previewSize;

        @Override
        public void run() {
            // When the orientation swaps the axes, the stored width and height are exchanged so
            // that origW and origH describe the upright image.
            boolean rotate90 = BitmapUtils.widthBecomesHeightForRotation(pd.getJpegOrientation());

            int origW = rotate90 ? pd.getHeight() : pd.getWidth();
            int origH = rotate90 ? pd.getWidth(): pd.getHeight();

            float destW = previewSize.x;
            float destH = previewSize.y;

            // the target size is never below the OpenCV pixel threshold
            destW = Math.max(OpenCVUtil.pixelThreshold, destW);
            destH = Math.max(OpenCVUtil.pixelThreshold, destH);

            float ratioW = destW / origW;
            float ratioH = destH / origH;
            // Taking the smaller ratio makes both sampled dimensions fit inside the target size.
            float ratio = Math.min(ratioW, ratioH);

            int sampleSize = BitmapUtils.computeSampleSizeLarger(ratio);

            // If the sampled width would drop below the OpenCV threshold, the sample size is
            // recomputed from the threshold-to-width ratio instead.
            if (((float) origW / sampleSize) < OpenCVUtil.pixelThreshold){
                sampleSize = BitmapUtils.computeSampleSizeLarger(OpenCVUtil.pixelThreshold / origW);
            }

            Log.d(TAG, "sampleSize: " + sampleSize);

            ProfileUtil.start();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            // Lets the decoder favour speed over quality for this preview-sized image.
            options.inPreferQualityOverSpeed = false;

            Bitmap previewReady = BitmapFactory.decodeByteArray(pd.getJpegData(), 0, pd.getJpegData().length, options);
            // A failed decode is recorded as an error and ends the task before edge detection; the
            // processing task then finds no preview.
            if (previewReady == null) {
                pd.setPreview(null, new RuntimeException("could not decode preview bitmap (null)"));
                return;
            }
            ProfileUtil.trace(String.format("ImageWorker.PreviewTask: decoded previewReady image: %d X %d",
                    previewReady.getWidth(), previewReady.getHeight()));
            // Edges are found on the rotated preview, which matches the orientation of the rotated
            // full image that later reuses them.
            previewReady = BitmapUtils.rotateBitmap(previewReady, pd.getJpegOrientation(), true);
            ProfileUtil.trace("ImageWorker.PreviewTask: rotated previewReady image");

            if (wantDeskew) {
                if (acceptAutoDeskew) {
                    PaperEdges edges = new PaperEdges();
                    // Fills edges and returns the deskewed bitmap, or null when no paper outline
                    // is found.
                    Bitmap previewDeskewed = OpenCVUtil.detectAndDeskewImage(previewReady, edges, true);

                    if (previewDeskewed != null) {
                        pd.setEdges(edges);
                        pd.setEdgesDetectionResult(PictureData.EdgeDetectionResult.FOUND);
                    }
                    else {
                        pd.setEdgesDetectionResult(PictureData.EdgeDetectionResult.NOT_FOUND);
                    }

                    ProfileUtil.trace("ImageWorker.PreviewTask: detected edges & deskewed");

                    if (previewDeskewed != null) {
                        // Stored only when edges were found; the processing task prefers this
                        // bitmap over the plain preview.
                        pd.setPreviewDeskewed(previewDeskewed);
                    }
                }
                else {
                    // Only records the edges, leaving the image unchanged for the deskew screen
                    // that getNextActivity then selects.
                    PaperEdges edges = OpenCVUtil.detectPaperEdges(previewReady, true);

                    if (edges != null) {
                        pd.setEdges(edges);
                        pd.setEdgesDetectionResult(PictureData.EdgeDetectionResult.FOUND);
                    }
                    else {
                        pd.setEdgesDetectionResult(PictureData.EdgeDetectionResult.NOT_FOUND);
                    }

                    ProfileUtil.trace("ImageWorker.PreviewTask: detected edges");
                }
            }

            destW = previewSize.x;
            destH = previewSize.y;

            ratioW = destW / previewReady.getWidth();
            ratioH = destH / previewReady.getHeight();
            ratio = Math.max(ratioW, ratioH);

            ProfileUtil.trace("ImageWorker.PreviewTask: upscaled previewReady image");
            Log.e(TAG, "pd.setPreview:" + previewReady);
            // If publishing fails, setPreview is called again with the exception, so the preview
            // state is still resolved.
            try {
                pd.setPreview(previewReady, null);
            } catch (Exception e) {
                pd.setPreview(null, e);
            }
        }
    }

    private class PreviewImageProcessTask implements Runnable {
        private final PictureData pd = ImageWorker.this.pd;

        @Override
        public void run() {
            Log.e(TAG, "pd.waitForPreview():before");
            // Blocks until PreviewImageDecodeTask has called setPreview, whether with a bitmap or
            // with an error.
            pd.waitForPreview();
            Log.e(TAG, "pd.waitForPreview():after");

            ProfileUtil.start();
            Bitmap previewReady = pd.getPreviewDeskewed() != null ? pd.getPreviewDeskewed() : pd.getPreview();

            // A missing preview yields an empty gray result with no error, so the failure is
            // reported only by the decode step.
            if (previewReady == null) {
                pd.setPreviewGray(null, null);
                Log.e(TAG, "no preview bitmap to process");
                return;
            }

            // GRAY results go to setPreviewGray and BW results go to setPreviewBW; conversion
            // errors are stored instead of being thrown.
            if (imageColorMode ==ImageColorMode.GRAY) {
                try {

                    previewReady = BitmapUtils.toGrayRS(context, previewReady);
                    pd.setPreviewGray(previewReady, null);
                } catch (Exception e) {
                    pd.setPreviewGray(null, e);
                }
            }
            else if (imageColorMode ==ImageColorMode.BW) {
                try {
                    previewReady = OpenCVUtil.binarize(previewReady, false);
                    pd.setPreviewBW(previewReady, null);
                } catch (Exception e) {
                    pd.setPreviewBW(null, e);
                }
            }

            ProfileUtil.trace("previewImageProcessTask");
        }
    }

    private class FullImageDecodeTask implements Runnable {
        private final PictureData pd = ImageWorker.this.pd;

        @Override
        public void run() {
            // Declared outside the try, so the saves below still run with whatever was produced
            // before an exception.
            Bitmap res = null;
            Bitmap noDeskewed = null;
            try {
                ProfileUtil.start();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 1 decodes at full resolution.
                options.inSampleSize = 1;
                Bitmap full = BitmapFactory.decodeByteArray(pd.getJpegData(), 0, pd.getJpegData().length, options);
                ProfileUtil.trace("ImageWorker.FullImageDecodeTask: fullReady full image");
                // The JPEG bytes stay until PictureData.complete(): PreviewImageDecodeTask may
                // not have read them yet.
                res = BitmapUtils.rotateBitmap(full, pd.getJpegOrientation(), true);
                ProfileUtil.trace("ImageWorker.FullImageDecodeTask: rotated full image");

                // Keeps the upright but undeskewed bitmap; this is always the one written to the
                // original file.
                noDeskewed = res;
                Bitmap deskewed = null;

                if (wantDeskew && acceptAutoDeskew) {
                    // Edges are detected on the full image only when the preview task has not yet
                    // recorded a result, for example when it is still running.
                    if (pd.getEdgesDetectionResult() == PictureData.EdgeDetectionResult.NOT_YET_RUN) {
                        PaperEdges edges = new PaperEdges();
                        deskewed = OpenCVUtil.detectAndDeskewImage(noDeskewed, edges, true);

                        if (deskewed != null) {
                            pd.setEdges(edges);
                            pd.setEdgesDetectionResult(PictureData.EdgeDetectionResult.FOUND);
                        }
                        else {
                            pd.setEdgesDetectionResult(PictureData.EdgeDetectionResult.NOT_FOUND);
                        }

                        ProfileUtil.trace("ImageWorker.FullImageDecodeTask: detected edges & deskewed");
                    } else if (pd.edgesDetected()) {
                        // Otherwise the edges already found on the preview are applied to the full
                        // image.
                        deskewed = OpenCVUtil.deskewImage(noDeskewed, pd.getEdges(), false);
                        ProfileUtil.trace("ImageWorker.FullImageDecodeTask: deskewed");
                    }
                }

                res = deskewed != null ? deskewed : noDeskewed;

                // Passes whether edges were detected as autoDeskew. On the camera-screen path no
                // bitmaps are kept in PictureData, and any GRAY or BW mode is applied to res
                // before saving.
                if (isStayAtCameraPreviewScreen(pd.edgesDetected())) {
                    pd.setOriginal(null, null);
                    pd.setOriginalDeskewed(null, null);

                    if (imageColorMode != ImageColorMode.COLOR) {
                        res = BitmapUtils.applyImageColorMode(context, res, imageColorMode, false);
                    }
                }
                else {
                    try {
                        // On this path exactly one of the two is kept: the deskewed image when
                        // there is one, otherwise the undeskewed original.
                        pd.setOriginalDeskewed(deskewed, null);
                    } catch (Exception e) {
                        pd.setOriginalDeskewed(null, e);
                    }

                    try {
                        pd.setOriginal(deskewed == null ? noDeskewed : null, null);
                    } catch (Exception e) {
                        pd.setOriginal(null, e);
                    }
                }
            }
            catch (Exception e) {
                // Errors are logged and reported but not rethrown, so the save steps below still
                // run.
                Log.e(TAG, "unexpected error during image decode task", e);
                GlobalState.logRemoteError(e);
            }

            // originalSaved is called on every path, with an error when no decoded bitmap exists.
            if (noDeskewed != null) {
                saveBitmapAsync(pd.getOriginalFile(), noDeskewed, AppContext.DEFAULT_JPEG_COMPRESSION, new Saved() {

                    // Runs on the pool thread. If originalSaved throws, it is called again with
                    // that exception.
                    public void saved(Exception error) {
                        try {
                            pd.originalSaved(error);
                        }
                        catch (Exception e) {
                            pd.originalSaved(e);
                        }
                    }
                });
            }
            else {
                pd.originalSaved(new RuntimeException("could not save original bitmap (null)"));
            }

            // A second file is written only when res differs from the original, meaning it was
            // deskewed or colour-converted. Example: in COLOR mode with no deskew, res is
            // noDeskewed, so only the original file is written.
            if (res != null && res != noDeskewed) {
                saveBitmapAsync(pd.getOriginalDeskewedFile(), res, AppContext.DEFAULT_JPEG_COMPRESSION, new Saved() {

                    public void saved(Exception error) {
                        try {
                            pd.originalDeskewedSaved(error);
                        }
                        catch (Exception e) {
                            pd.originalDeskewedSaved(e);
                        }
                    }
                });
            }
            else {
                try {
                    // With no second image, the deskewed save is reported as finished with no
                    // error.
                    pd.originalDeskewedSaved(null);
                }
                catch (Exception e) {
                    pd.originalDeskewedSaved(e);
                }
            }
        }
    }

    /**
     * Saves either a Bitmap as JPEG at the given quality or raw bytes as written. Any other object
     * type throws at construction, and a null object throws NullPointerException from getClass.
     */
    private static class SaveToFileTask implements Runnable {

        private int quality = 90;
        private Bitmap bmp = null;
        private byte[] data = null;
        private final File file;
        private Saved cb;

        SaveToFileTask(File file, Object object, int quality, Saved callback) {
            if (object instanceof Bitmap) {
                this.bmp = (Bitmap) object;
            }
            else if (object instanceof byte[]) {
                this.data = (byte[]) object;
            }
            else {
                throw new RuntimeException("Unknown object type: " + object.getClass().getSimpleName());
            }

            this.file = file;
            this.quality = quality;
            this.cb = callback;
        }

        @Override
        public void run() {
            try {
                ProfileUtil.start();
                // Removes an existing file first, so the write starts from an empty file.
                if (file.exists()) {
                    file.delete();
                }

                if (bmp != null) {
                    BitmapUtils.saveToFileAsJpeg(bmp, quality, file);
                    ProfileUtil.trace("save bitmap to file: " + file);
                }
                else if (data != null) {
                    FileUtils.writeToFile(file, data);
                    ProfileUtil.trace("saved data to file: " + file);
                }

                // The callback runs on the pool thread, with the IOException of a failed write.
                if (cb != null) {
                    cb.saved(null);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (cb != null) {
                    cb.saved(e);
                }
            }
        }
    }

    public interface Saved {

        /**
         * error is null on success, or the exception from a failed write.
         */
        void saved(Exception error);
    }
}
