/*
 * Holds one captured JPEG and every bitmap derived from it (original, deskewed original, preview,
 * deskewed, gray and black-and-white previews), plus detected paper edges and string properties.
 * Producer threads call the set methods, which store a value or error, open a condition variable
 * and fire a property change, while consumers call the matching waitFor methods, which block until
 * that value arrives. A numeric file prefix reserved with a lock file at construction names the
 * saved files, and complete() recycles the bitmaps and releases that lock.
 */
package com.miriria.m.ui;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.ConditionVariable;
import android.util.Log;

import com.miriria.m.GlobalState;
import com.miriria.m.ImageColorMode;
import com.miriria.m.PaperEdges;
import com.miriria.m.model.Page;
import com.miriria.m.util.BitmapUtils;
import com.miriria.m.util.Exif;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Source of truth for picture data
 */
public class PictureData {

    /**
     * Log tag, also used when the lock file cannot be created.
     */
    private static String TAG = PictureData.class.getSimpleName();
    /**
     * Milliseconds each waitFor call may block before block() gives up and throws.
     */
    public static final int COND_TIMEOUT = 30000;

    public static final String PROP_ORIGINAL = "original";
    public static final String PROP_ORIGINAL_DESKEWED = "originalDeskewed";
    public static final String PROP_EDGES = "edges";
    public static final String PROP_EDGES_DETECTION_EXECUTED = "edgesDetectionExecuted";
    public static final String PROP_PREVIEW = "preview";
    public static final String PROP_PREVIEW_DESKEWED = "previewDeskewed";

    private byte[] jpegData;
    private int jpegOrientation;
    private int width;
    private int height;
    private PaperEdges edges;
    private Bitmap original;
    private Bitmap originalDeskewed;
    private Bitmap preview;
    private Bitmap previewDeskewed;
    private Bitmap previewGray;
    private Bitmap previewBW;
    private File baseDir;
    private File originalFile;
    private File originalDeskewedFile;
    private PropertyChangeSupport pcs;
    private Map<String, String> properties;
    private ImageColorMode imageColorMode = ImageColorMode.COLOR;

    public enum EdgeDetectionResult {
        NOT_YET_RUN,
        FOUND,
        NOT_FOUND
    }

    public ImageColorMode getImageColorMode() {
        return imageColorMode;
    }

    public void setImageColorMode(ImageColorMode imageColorMode) {
        this.imageColorMode = imageColorMode;
    }

    String filePrefix;
    private EdgeDetectionResult edgesDetectionResult = EdgeDetectionResult.NOT_YET_RUN;

    /**
     * Each condition opens once its producer reports, with or without an error; an open
     * ConditionVariable stays open, so later waits return at once and rethrow the same stored
     * error.
     */
    private ConditionalVariableWithErr condOriginal = new ConditionalVariableWithErr();
    private ConditionalVariableWithErr condOriginalDeskewed = new ConditionalVariableWithErr();
    private ConditionalVariableWithErr condOriginalSaved = new ConditionalVariableWithErr();
    private ConditionalVariableWithErr condOriginalDeskewedSaved = new ConditionalVariableWithErr();
    private ConditionalVariableWithErr condPreview = new ConditionalVariableWithErr();
    private ConditionalVariableWithErr condPreviewProcess = new ConditionalVariableWithErr();

    /**
     * Reserves a prefix, derives both file names from it, and reads orientation and pixel size
     * from the JPEG bytes before any bitmap is decoded.
     */
    public PictureData(File baseDir, byte[] data) {
        this.baseDir = baseDir;
        filePrefix = getUniquePrefix(baseDir);
        originalFile = getFile(baseDir, filePrefix, true);
        originalDeskewedFile = getFile(baseDir, filePrefix, false);
        jpegData = data;
        jpegOrientation = Exif.getOrientation(jpegData);
        Point size = BitmapUtils.getImageSize(data);
        width = size.x;
        height = size.y;
        edges = new PaperEdges();
        pcs = new PropertyChangeSupport(this);
        properties = new HashMap<>();
    }

    // read all existing file names and find out the next max one
    private String getUniquePrefix(File dir) {
        // Example: names "3.jpg", "7.lock", "notes.txt" and ".x" give 3 and 7 ("notes" fails to
        // parse, ".x" has its dot at index 0), so the result is "8".
        List<Integer> fileNames = new ArrayList<>();
        String[] dirFiles = dir.list();
        for (String fn : dirFiles != null ? dirFiles : new String[0]) {
            int dotIndex = fn.indexOf('.');
            if (dotIndex > 0) {
                String prefix = fn.substring(0, dotIndex);
                try {
                    fileNames.add(Integer.parseInt(prefix));
                } catch (Exception e) {
                    // Ignore
                }
            }

        }
        String newPrefix;
        if (fileNames.size() > 0) {
            Collections.sort(fileNames);
            newPrefix = Integer.toString(fileNames.get(fileNames.size() - 1) + 1);
        } else {
            newPrefix = "1";
        }
        try {
            // create a lock file to pretend it exists so that nobody else is tempted to grab it
            new File(dir, newPrefix + ".lock").createNewFile();
        } catch (Exception e) {
            // Creation failure is only logged; the prefix is still returned.
            Log.e(TAG, String.format("Failed to create lock file: %s", newPrefix + ".lock"), e);
        }
        return newPrefix;
    }

    private File getFile(File dir, String prefix, boolean original) {
        return new File(dir, Page.getTemplateFileName(prefix, original));
    }

    public PropertyChangeSupport getPCS() {
        return pcs;
    }

    public void clearJpegData() {
        jpegData = null;
    }

    public Bitmap getOriginal(boolean decode) {
        // A bitmap recycled by complete() is treated as absent.
        if (original != null && original.isRecycled()) {
            original = null;
        }
        // With decode set, a missing bitmap is read back from disk after the save has finished;
        // the decoded bitmap is returned but not kept in the field, so each such call decodes
        // again.
        if (original == null && decode) {
            // not in memory: load it from the saved file
            if (originalFile != null) {
                block(condOriginalSaved, "condOriginalSaved");
                Log.d(TAG, "Loading original from file: " + originalFile + ", size: " + originalFile.length());
                return BitmapUtils.decodeFile(originalFile.getAbsolutePath());
            } else {
                return null;
            }
        } else {
            return original;
        }
    }

    public void setOriginal(Bitmap bitmap, Exception e) {
        Bitmap originalWas = original;
        this.original = bitmap;
        // The error is stored before open() so that a woken waiter sees it in block().
        condOriginal.setError(e);
        condOriginal.open();
        Log.e(TAG, "setOriginal: " + bitmap);
        pcs.firePropertyChange(PROP_ORIGINAL, originalWas, bitmap);
    }

    public void waitForOriginal() {
        block(condOriginal, "condOriginal");
    }

    public void waitForPreview() {
        block(condPreview, "condPreview");
    }

    public Bitmap getPreview() {
        return preview;
    }

    /**
     * Listeners get the event on this thread after waiters are released; firePropertyChange skips
     * the event when old and new values are equal and non-null.
     */
    public void setPreview(Bitmap bitmap, Exception e) {
        Bitmap previewWas = preview;
        this.preview = bitmap;
        condPreview.setError(e);
        condPreview.open();
        pcs.firePropertyChange(PROP_PREVIEW, previewWas, bitmap);
    }

    public Bitmap getPreviewDeskewed() {
        return previewDeskewed;
    }

    public void setPreviewDeskewed(Bitmap bitmapDeskewed) {
        Bitmap previewDeskewedWas = previewDeskewed;
        previewDeskewed = bitmapDeskewed;
        pcs.firePropertyChange(PROP_PREVIEW_DESKEWED, previewDeskewedWas, previewDeskewed);
    }

    public PaperEdges getEdges() {
        return edges;
    }

    public void setEdges(PaperEdges edges) {
        PaperEdges edgesWas = this.edges;
        this.edges = edges;
        pcs.firePropertyChange(PROP_EDGES, edgesWas, edges);
    }

    /**
     * True only after a detection run that set FOUND; NOT_YET_RUN and NOT_FOUND both give false.
     */
    public boolean edgesDetected() {
        return edgesDetectionResult == EdgeDetectionResult.FOUND;
    }

    public byte[] getJpegData() {
        return jpegData;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getJpegOrientation() {
        return jpegOrientation;
    }

    /**
     * Bitmaps are recycled but the fields keep their references; getOriginal and
     * getOriginalDeskewed then report them as absent, while the other getters still return the
     * recycled objects.
     */
    public void complete() {
        // wipe out data
        jpegData = null;
        freeBitmap(original);
        freeBitmap(originalDeskewed);
        freeBitmap(preview);
        freeBitmap(previewDeskewed);
        freeBitmap(previewGray);
        freeBitmap(previewBW);

        // delete the lock file
        new File(baseDir, filePrefix + ".lock").delete();
    }

    private void freeBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public EdgeDetectionResult getEdgesDetectionResult() {
        return edgesDetectionResult;
    }

    public void setEdgesDetectionResult(EdgeDetectionResult edgesDetectionResult) {
        EdgeDetectionResult edgesDetectionResultWas = this.edgesDetectionResult;
        this.edgesDetectionResult = edgesDetectionResult;
        pcs.firePropertyChange(PROP_EDGES_DETECTION_EXECUTED, edgesDetectionResultWas, edgesDetectionResult);
    }

    public Bitmap getOriginalDeskewed(boolean decode, Exception saveError) {
        // Same recycled check and disk fallback as getOriginal.
        if (originalDeskewed != null && originalDeskewed.isRecycled()) {
            originalDeskewed = null;
        }
        if (originalDeskewed == null && decode) {
            // not in memory: load it from the saved file
            if (originalDeskewedFile != null) {
                condOriginalDeskewedSaved.setError(saveError);
                condOriginalDeskewedSaved.open();
                return BitmapUtils.decodeFile(originalDeskewedFile.getAbsolutePath());
            } else {
                return null;
            }
        } else {
            return originalDeskewed;
        }
    }

    public void setOriginalDeskewed(Bitmap originalDeskewed, Exception t) {
        Bitmap originalDeskewedWas = this.originalDeskewed;
        this.originalDeskewed = originalDeskewed;
        condOriginalDeskewed.setError(t);
        condOriginalDeskewed.open();
        pcs.firePropertyChange(PROP_ORIGINAL_DESKEWED, originalDeskewedWas, originalDeskewed);
    }

    public void waitForOriginalDeskewed() {
        block(condOriginalDeskewed, "condOriginalDeskewed");
    }

    public File getOriginalFile() {
        return originalFile;
    }

    public void setOriginalFile(File originalFile) {
        this.originalFile = originalFile;
    }

    public File getOriginalDeskewedFile() {
        return originalDeskewedFile;
    }

    public void setOriginalDeskewedFile(File originalDeskewedFile) {
        this.originalDeskewedFile = originalDeskewedFile;
    }

    public Bitmap getPreviewGray() {
        return previewGray;
    }

    /**
     * Gray and black-and-white results share condPreviewProcess, so waitForPreviewProcess returns
     * after whichever arrives first, and the later setter's error replaces the earlier one;
     * neither fires a property change.
     */
    public void setPreviewGray(Bitmap previewGray, Exception t) {
        this.previewGray = previewGray;
        condPreviewProcess.setError(t);
        condPreviewProcess.open();
    }

    public Bitmap getPreviewBW() {
        return previewBW;
    }

    public void setPreviewBW(Bitmap previewBW, Exception t) {
        this.previewBW = previewBW;
        condPreviewProcess.setError(t);
        condPreviewProcess.open();
    }

    public void waitForPreviewProcess() {
        block(condPreviewProcess, "condPreviewProcess");
    }

    /**
     * Called by the saver; getOriginal's disk fallback waits on this signal.
     */
    public void originalSaved(Exception t) {
        condOriginalSaved.setError(t);
        condOriginalSaved.open();
    }

    public void waitForOriginalSaved() {
        block(condOriginalSaved, "condOriginalSaved");
    }

    public void originalDeskewedSaved(Exception t) {
        condOriginalDeskewedSaved.setError(t);
        condOriginalDeskewedSaved.open();
    }

    public void waitForOriginalDeskewedSaved() {
        block(condOriginalDeskewedSaved, "condOriginalDeskewedSaved");
    }

    public String getFilePrefix() {
        return filePrefix;
    }

    public void addProperty(String key, String value) {
        properties.put(key, value);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * ConditionVariable.block returns false when the timeout passes unopened; that case is
     * reported remotely and thrown, and an opened variable carrying an error rethrows it wrapped
     * in a RuntimeException.
     */
    private static void block(ConditionVariable v, String name) {
        if (!v.block(COND_TIMEOUT)) {
            RuntimeException e = new RuntimeException("conditional variable block timed-out: " + name);
            GlobalState.logRemoteError(e);
            throw e;
        }
        if (v instanceof ConditionalVariableWithErr) {
            ConditionalVariableWithErr vt = (ConditionalVariableWithErr) v;
            if (vt.getError() != null) {
                throw new RuntimeException(vt.getError());
            }
        }
    }

    /**
     * A ConditionVariable that also carries the producer's exception, null on success.
     */
    public static class ConditionalVariableWithErr extends ConditionVariable {

        Exception t;

        public void setError(Exception t) {
            this.t = t;
        }

        public Exception getError() {
            return t;
        }
    }
}
