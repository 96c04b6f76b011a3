/*
 * Batches passed to upload are marked for upload and kept, with failed ones, in an observable
 * queue that a single low-priority daemon thread works through one item at a time while a
 * connection is available. Each pass picks the item with the fewest attempts whose last try is
 * older than RETRY_INTERVAL, then sends it through the remote with a callback. That callback
 * reports progress, turns black-and-white JPEG pages into binary TIFFs, writes thumbnails as
 * temporary files, and stops the upload by throwing when the item is aborted. The queue object is
 * also the lock and wait/notify monitor shared by the worker, upload, abortUpload and shutdown,
 * and it guards currentQueueItem and the item flags. Listeners receive newItem, start, progress
 * and finish events, and the worker reloads the queue from batches on disk whenever it is
 * (re)started.
 */
package com.miriria.m;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.miriria.m.model.Batch;
import com.miriria.m.model.Page;
import com.miriria.m.model.workflow.WFProcess;
import com.miriria.m.network.BatchUploadProgress;
import com.miriria.m.opencv.NativeTiffUtils;
import com.miriria.m.run.AppConfig;
import com.miriria.m.util.BitmapUtils;
import com.miriria.m.util.FileUtils;
import com.miriria.m.util.ILog;
import com.miriria.m.util.ObservableList;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The queue of documents to send to the server: a worker thread runs through this
 * queue and sends each document one by one to the server, removing it from the queue when finished.
 * Documents that failed stay in the queue and are retried later.
 * <p/>
 * A data-transaction is rolled back if a document upload is aborted.
 */
public class UploadManager implements Runnable, AppConfig.LogoutListener {
    /**
     * Created lazily by getInstance, which also registers it for logout.
     */
    private static UploadManager instance ;
    private static String TAG = UploadManager.class.getSimpleName();
    /**
     * Holds every batch waiting or being sent, failed ones included; the list object itself is the
     * lock and wait/notify monitor used by all threads here.
     */
    private ObservableList<QueueItem> queue = new ObservableList<QueueItem>();

    private ProgressListener mCallback = null;
    // Copied on write, so the UI thread may add or remove a listener while the worker fires events.
    private List<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();

    /**
     * Starts true so the first checkAndStart sees no running worker; shutdown sets it to end the
     * loop and checkAndStart clears it before starting a new thread.
     */
    private boolean doTerminate = true;
    /**
     * Volatile so run can compare itself with the latest thread started by checkAndStart.
     */
    private transient volatile Thread worker;

    /**
     * Used both as the longest wait in yield and as the minimum age of lastAttempt before
     * getNextItem picks an item again: 5000 ms.
     */
    public long RETRY_INTERVAL = 1000*5; // milliseconds between each retry

    @Override
    public void loggedOut() {
        // Items only leave the list; their batches are neither deleted nor moved here.
        queue.clear();
    }

    /**
     * newItem is fired on the caller of upload; start, progress and finish on the worker, so
     * implementations must switch threads themselves before touching views.
     */
    public static interface ProgressListener {
        void newItem(final QueueItem item);

        void start(final QueueItem item);

        void progress(final QueueItem item, float part);

        void finish(final QueueItem item);
    }

    /**
     * Flags are written both by the worker and by abortUpload under the queue lock; the batch
     * field is transient, so a serialized item carries no batch.
     */
    public static class QueueItem implements Serializable {
        public Date enqueueTime = new Date();
        public transient Batch batch;
        public boolean active = false;
        public int attempts = 0;
        public Date lastAttempt = null;
        public Throwable lastError = null;
        public boolean sent = false;
        /**
         * aborted is checked at every upload callback; delete decides whether an aborted batch is
         * deleted or moved back out of the upload area.
         */
        public boolean aborted = false;
        public boolean delete = false;
        /**
         * Last value given to fireProgressListenerEvent, from 0 to 1.
         */
        public float percent = 0;
        /**
         * Position among unsent items, renumbered on each getNextItem call and used as the final
         * tie-breaker.
         */
        public int order = 0;
        /**
         * Converted TIFFs and thumbnails made for this upload, removed by cleanup.
         */
        List<File> uploadTmpFiles = new ArrayList<File>();

        QueueItem (Batch batch) {
            this.batch = batch;
        }

        /**
         * Deletes the files and forgets them, so a retry creates them again.
         */
        public void cleanup() {
            for (File file : uploadTmpFiles) {
                file.delete();
            }
            uploadTmpFiles.clear();
        }

        public void addTmpFile(File file) {
            if (!uploadTmpFiles.contains(file)) {
                uploadTmpFiles.add(file);
            }
        }
    }

    /**
     * Every call also runs checkAndStart, so a dead or terminated worker is replaced and the queue
     * reloaded from disk.
     */
    public static UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
            AppConfig.addLogoutListener(instance);
        }

        instance.checkAndStart();

        return instance;
    }

    /**
     * Setting the flag and notifying under the lock wakes a worker waiting in yield so its loop
     * ends; the interrupt covers a thread blocked elsewhere.
     */
    public void shutdown() {
        synchronized (queue) {
            doTerminate = true;

            if (worker != null && worker.isAlive()) {
                worker.interrupt();
            }
            queue.notify();
        }
        queue.clear();
    }

    /**
     * The batch is moved into the upload area first, so if moveTo throws nothing is queued; a
     * batch already queued is not added twice, but listeners still get newItem.
     */
    public QueueItem upload(Batch batch) throws IOException {
        checkAndStart();

        batch.moveTo(true);
        QueueItem item = getBatchFromQueue(batch);
        if (item == null) {
            item = new QueueItem(batch);
            queue.add(item);
        }
        fireProgressListenerEvent(ProgressListenerEvent.newItem, item, 0);

        // Wakes a worker waiting in yield, so the new item is tried without sitting out
        // RETRY_INTERVAL.
        synchronized (queue) {
            queue.notify();
        }

        return item;
    }

    public boolean abortUpload(QueueItem queueItem, boolean delete) throws IOException {
        synchronized (queue) {
            queueItem.aborted = true;
            queueItem.delete = delete;
            // An item that is not in flight can be removed and finished straight away.
            if (currentQueueItem != queueItem) {
                queue.remove(queueItem);
                if (delete) {
                    queueItem.batch.delete();
                } else {
                    boolean success = true;
                    try {
                        queueItem.cleanup();
                        queueItem.batch.moveTo(false);
                    } catch (IOException e) {
                        success = false;
                        queueItem.aborted = false;
                        queueItem.delete = false;
                        // The batch is still marked for upload: it stays queued and the caller is
                        // told.
                        queue.add(queueItem);
                        throw e;
                    }
                }
                return true;
            } else {
                if (delete) {
                    // The worker's abort handler deletes the batch once the upload stops at its
                    // next callback; removing the item now takes it off the visible queue at once.
                    queueItem.batch.prepareForDelete();
                    queue.remove(queueItem);
                    return true;
                } else {
                    // False means the abort is still pending: the in-flight upload stops at its
                    // next callback and the worker removes the item and moves the batch back
                    // afterwards (moving it here would take the pages' upload files away from
                    // under the upload).
                    return false;
                }
            }
        }
    }

    /**
     * Linear search using Batch.equals; null when the batch is not queued.
     */
    public QueueItem getBatchFromQueue(Batch batch) {
        for (QueueItem item : queue) {
            if (item.batch.equals(batch)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Code that locks this object shares the lock of the worker and abortUpload.
     */
    public Object getSyncObj() {
        return queue;
    }

    /**
     * Returns early only for a live worker that is not terminating; otherwise the queue is rebuilt
     * from batches on disk marked for upload and a new thread started, which also makes any older
     * thread leave its loop.
     */
    private void checkAndStart() {
        synchronized (queue) {
            if (worker != null && worker.isAlive() && !doTerminate) {
                return;
            }
        }

        // Cleared first so reloaded batches are not listed twice.
        queue.clear();

        List<Batch> batches = AppConfig.loadBatchesFromDisk(true);
        List<QueueItem> items = new ArrayList<QueueItem>();
        for (Batch batch : batches) {
            items.add(new QueueItem(batch));
        }
        queue.addAll(items);

        doTerminate = false;
        worker = new Thread(this);
        worker.setName("Upload thread");
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.setDaemon(true);
        // Only logs; run already catches Throwable on each pass, so this sees errors outside that
        // loop.
        worker.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e(TAG, "Uncaught exception in upload thread", e);
            }
        });
        worker.start();
    }

    /**
     * Throwing from a callback is how an abort stops uploadBatch; the exception reaches the
     * AbortedException handler in doRun.
     */
    private void checkAndAbort(final QueueItem qi) {
        if (qi.aborted) {
            throw new BatchUploadProgress.AbortedException("abort");
        }
    }

    /**
     * Blocks until uploadBatch returns; the values reported are 0.02 at start, the share of pages
     * done up to 0.98 for pages, and 0.99 for meta.
     */
    private void send(final QueueItem qi) throws Exception
    {
        AppConfig.getRemote().uploadBatch(
                qi.batch,
                new BatchUploadProgress.Callback() {
                    @Override
                    public void start() {
                        checkAndAbort(qi);
                        fireProgressListenerEvent(ProgressListenerEvent.progress, qi, 0.02f);
                    }

                    @Override
                    public void doMeta() {
                        checkAndAbort(qi);
                        fireProgressListenerEvent(ProgressListenerEvent.progress, qi, 0.99f);
                    }

                    @Override
                    public void doPage(Page page, int nth, int total) {
                        checkAndAbort(qi);
                        // A lost connection throws the same exception, but with aborted still
                        // false the item stays queued and is picked again later.
                        if (!checkConnectivity()) {
                            throw new BatchUploadProgress.AbortedException("abort");
                        }
                        try {
                            File srcFile = page.getImageFile();
                            // One guessed DPI is used for both axes.
                            float dpi = BitmapUtils.guessDpi(srcFile);
                            // The source file is uploaded unless a conversion below succeeds and
                            // replaces this name.
                            page.setUploadFileName(srcFile.getName());
                            page.setDpiX(dpi);
                            page.setDpiY(dpi);

                            boolean isJpeg = FileUtils.isJpeg(srcFile);
                            if (isJpeg) {
                                // Only black-and-white JPEG pages become binary TIFFs, written
                                // beside the source with a tif extension.
                                if (page.getImageColorMode() == ImageColorMode.BW) {
                                    File destFile = FileUtils.changeFileExtension(srcFile, "tif");
                                    long time = System.currentTimeMillis();
                                    ILog.d(TAG, "Changing jpeg to tiff: " + srcFile.getAbsolutePath());
                                    BitmapFactory.Options opt1 = new BitmapFactory.Options();
                                    opt1.inDither = false;
                                    opt1.inPreferQualityOverSpeed = true;
                                    Bitmap bmp = BitmapFactory.decodeFile(srcFile.getAbsolutePath(), opt1);
                                    NativeTiffUtils.writeBinaryTiff(bmp, destFile, true);
                                    bmp.recycle();
                                    ILog.d(String.format("Converted jpeg to tif in %d ms", (System.currentTimeMillis() - time)));
                                    page.setUploadFileName(destFile.getName());

                                    // Listed as temporary so cleanup deletes it after success or
                                    // abort.
                                    qi.addTmpFile(destFile);
                                }
                            }

                            // Only JPEG pages that are not black-and-white get a 400-pixel
                            // thumbnail, named for page.jpg as thumb-400.page.jpg; other pages go
                            // without one.
                            page.setThumbFileName(null);
                            File thumbFile = new File(srcFile.getParent(), String.format("thumb-%d.%s", 400, srcFile.getName()));
                            if (isJpeg && page.getImageColorMode() != ImageColorMode.BW) {
                                Bitmap thumb = BitmapUtils.getPageThumb(page, 400, BitmapUtils.ThumbSizeApprox.TS_EXACTLY);
                                BitmapUtils.saveToFileAsJpeg(thumb, AppContext.DEFAULT_JPEG_COMPRESSION, thumbFile);
                                page.setThumbFileName(thumbFile.getName());
                                qi.addTmpFile(thumbFile);
                            }
                        } catch (Exception e) {
                            // Any failure is logged and the page is still sent under whichever
                            // names were already set, so a failed TIFF leaves the JPEG as upload
                            // file.
                            ILog.e(TAG, "Failed to convert binary image from jpeg to tif: will upload the jpeg file", e);
                        }

                        // The pages before this one are sent, so nth 3 of 4 gives .5; capped at
                        // .98 so that .99 stays reserved for doMeta.
                        float percent = ((float)(nth - 1))/total;
                        // Guards the cap even though nth below total already keeps the share under
                        // 1.
                        if (percent > .99f) {
                            percent = .98f;
                        }
                        fireProgressListenerEvent(ProgressListenerEvent.progress, qi, percent);
                    }

                    @Override
                    public void finish() {}
                });
    }

    private QueueItem currentQueueItem = null;

    /**
     * Waits up to RETRY_INTERVAL or until upload or shutdown notifies; an interrupt only ends the
     * wait early.
     */
    private void yield() {
        synchronized (queue) {
            try {
                queue.wait(RETRY_INTERVAL);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One pass: pick an item, send it, then record the outcome under the lock.
     */
    private void doRun() {
        QueueItem queueItem = null;
        synchronized (queue) {
            queueItem = getNextItem();
            if (queueItem == null) {
                // The wait releases the lock so upload can notify; this pass still returns empty
                // afterwards and the loop in run calls again.
                yield();
            }
            if (!doTerminate && queueItem != null) {
                queueItem.active = true;
                // Tells abortUpload that this item is in flight and must be aborted through its
                // flags.
                currentQueueItem = queueItem;
                Log.d(TAG, "Got new batch to send: " + queueItem.batch.getName());
            } else {
                queueItem = null;
            }
        }

        if (queueItem == null) {
            return;
        }

        // Without a remote the item is released unchanged, so its attempt count does not grow.
        if (AppConfig.getRemote() == null) {
            Log.d(TAG, "'remote' is null, retrying in " + RETRY_INTERVAL + " seconds");
            synchronized (queue) {
                queueItem.active = false;
                currentQueueItem = null;
            }
            yield();
            return;
        }

        final QueueItem qi = queueItem;

        try {
            // Counted before sending, so failed and aborted tries push the item behind fresher
            // ones in getNextItem.
            qi.attempts ++;
            qi.lastAttempt = new Date();
            fireProgressListenerEvent(ProgressListenerEvent.start, qi, 0.01f);
            qi.sent = false;
            send(qi);
            synchronized (queue) {
                qi.sent = true;
                qi.lastError = null;
                qi.cleanup();
                // After a successful send the batch is removed from disk.
                qi.batch.delete();
            }
        }
        catch (BatchUploadProgress.AbortedException e) {
            synchronized (queue) {
                Log.d(TAG, "Aborted upload of batch " + qi.batch.getName());
                // The rollback runs on an AsyncTask, so the worker goes on at once.
                abortDataTransactionAsync(e.process);
                qi.cleanup();
                if (qi.delete) {
                    qi.batch.delete();
                    // Resetting aborted stops the finally block from removing the item again or
                    // moving the deleted batch back.
                    qi.aborted = false;
                }
            }
        }
        catch (Exception e) {
            // Other errors keep the item queued with lastError set, and the finally block then
            // waits one interval.
            qi.lastError = e;
            Log.e(TAG, "Error sending document " + qi.batch.getName(), e);

        }
        finally {
            qi.active = false;
            synchronized (queue) {
                // Sent and aborted items leave the queue; failed ones stay for a retry.
                if (qi.sent || qi.aborted) {
                    try {
                        queue.remove(qi);
                    } catch (Exception e) {
                        Log.e(TAG, "Error removing queueItem from queue", e);
                    }
                }
                // An abort without delete moves the batch back only now, after the upload has let
                // go of its files.
                if (qi.aborted && !qi.delete && !qi.sent) {
                    try {
                        qi.batch.moveTo(false);
                    } catch (IOException e) {
                        Log.e(TAG, "Error moving batch back to the work queue", e);
                    }
                }
                currentQueueItem = null;
            }
            // Listeners get finish with 1 whether the send succeeded, failed or was aborted.
            fireProgressListenerEvent(ProgressListenerEvent.finish, qi, 1f);

            if (qi.lastError != null) {
                yield();
            }
        }
    }

    /**
     * Rolls back the process carried by the abort exception; failures are only logged.
     */
    private void abortDataTransactionAsync(final WFProcess process) {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    AppConfig.getRemote().rollbackDataTransaction(process);
                } catch (Exception e) {
                    ILog.e(TAG, "failed to rollback data transaction: " + process.getDtxnId(), e);
                }
                return null;
            }
        }.execute();

    }

    private boolean checkConnectivity() {
        // With the WiFi-only setting mobile data does not count as connected.
        if (AppContext.getUploadWiFiOnly()) {
            return AppContext.isWiFiAvail();
        }
        return AppContext.isWiFiAvail() || AppContext.is3GAvail();
    }

    @Override
    public void run() {
        // A worker that checkAndStart has replaced ends too, though the flag was reset for the new
        // one.
        while (!doTerminate && worker == Thread.currentThread()) {
            try {
                if (checkConnectivity()) {
                    doRun();
                } else {
                    yield();
                }
            } catch (Throwable e) {
                Log.e(TAG, "Error in upload thread", e);
            }
        }
        Log.d(TAG, "Terminating upload thread");
    }

    /**
     * Sorts unsent items by fewest attempts, then never tried, then oldest lastAttempt, then queue
     * position, and returns the first not tried within RETRY_INTERVAL. With C untried, B tried
     * once 10 s ago and A tried once 2 s ago, the order is C, B, A and C is chosen; with only A
     * queued, null is returned.
     */
    private QueueItem getNextItem() {
        synchronized (queue) {
            List<QueueItem> available = new ArrayList<QueueItem>(queue);
            // filter sent items out
            for (ListIterator<QueueItem> iter = available.listIterator(); iter.hasNext(); ) {
                QueueItem qi = iter.next();
                if (qi.sent) {
                    iter.remove();
                }
            }
            // assign order to all items
            int order = 1;
            for (QueueItem qi : available) {
                qi.order = order ++;
            }
            Collections.sort(available, new Comparator<QueueItem>() {
                @Override
                public int compare(QueueItem lhs, QueueItem rhs) {
                    // fewer attempts first
                    if (lhs.attempts != rhs.attempts) {
                        return lhs.attempts - rhs.attempts;
                    }
                    if (lhs.lastAttempt == null && rhs.lastAttempt != null) {
                        return -1;
                    }
                    if (lhs.lastAttempt != null && rhs.lastAttempt == null) {
                        return +1;
                    }
                    if (lhs.lastAttempt != null && rhs.lastAttempt != null) {
                        return lhs.lastAttempt.before(rhs.lastAttempt) ? -1 : +1;
                    }
                    return lhs.order - rhs.order;
                }
            });
            // An empty queue gives null before any date check.
            if (queue.size() == 0) {
                return null;
            }
            for (QueueItem qi : available) {
                if (qi.lastAttempt == null || (new Date().getTime() - qi.lastAttempt.getTime()) > RETRY_INTERVAL) {
                    return qi;
                }
            }
            return null;
        }
    }

    /**
     * The live list, not a copy, so observers see every change the worker makes.
     */
    public ObservableList<QueueItem> getQueue() {
        return queue;
    }

    /**
     * A listener already registered is not added a second time.
     */
    public void addProgressListener(ProgressListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeProgressListener(ProgressListener listener) {
        listeners.remove(listener);
    }

    private enum ProgressListenerEvent {
        newItem, start, progress, finish
    }

    private void fireProgressListenerEvent(ProgressListenerEvent evt, QueueItem item, float state) {
        // Stored before any listener runs, so a listener reading item.percent sees the value being
        // reported.
        item.percent = state;
        for (ProgressListener listener : listeners) {
            try {
                switch (evt) {
                    case newItem:
                        listener.newItem(item);
                        break;
                    case start:
                        listener.start(item);
                        break;
                    case progress:
                        listener.progress(item, state);
                        break;
                    case finish:
                        listener.finish(item);
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "ProgressListener exception", e);
            }
        }
    }
}
