/*
 * Exercises uploads started from the main list, from the indexing form and from the document
 * viewer, together with aborting, deleting and restarting the upload thread, all against the
 * server from StandIn. Tests act through row long-press menus and dialogs (rowMenu, answer) and
 * watch UploadManager through Recorder listeners that run on the upload thread. They use
 * StandIn.waitUntil to wait for that thread's effects. UploadManager is a shared singleton, so
 * each test starts with StandIn.newProcess and finds its server transaction by the batch uuid or
 * by its process's dtxn id.
 */
package com.miriria.m.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miriria.m.AppContext;
import com.miriria.m.GlobalState;
import com.miriria.m.R;
import com.miriria.m.StandIn;
import com.miriria.m.UploadManager;
import com.miriria.m.UploadManager.QueueItem;
import com.miriria.m.model.Batch;
import com.miriria.m.run.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

import static com.miriria.m.run.AppConfigTest.newBatch;
import static com.miriria.m.ui.DocViewerActivityTest.jpegPage;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {

    @Before
    public void newProcess() throws Exception {
        StandIn.newProcess();
    }

    /** The demo user logged in, and on disk an invoice with two pages. */
    static Batch invoiceWithTwoPages() throws Exception {
        StandIn.loginDemo();
        // An invoice for the first configured job with JPEG pages named 1 and 2. Saving it puts
        // batch.dat on disk, which a finished upload must remove.
        Batch batch = newBatch(AppConfig.getJobs().get(0), "Invoice", "Supplier invoice");
        jpegPage(batch, "1", 200);
        jpegPage(batch, "2", 100);
        batch.saveToLocalFile();
        return batch;
    }

    @Test
    public void uploadFromTheListMenuSendsThePagesAndTheEnvelopeThenLeavesTheQueue() throws Exception {
        Batch batch = invoiceWithTwoPages();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Synchronized because the listener adds from the upload thread while the test reads the
        // list here.
        List<Float> progress = Collections.synchronizedList(new ArrayList<Float>());
        UploadManager.getInstance().addProgressListener(new Recorder() {
            @Override
            public void progress(QueueItem item, float part) {
                progress.add(part);
            }
        });

        rowMenu(main, batch, main.getString(R.string.upload));
        answer(main, R.string.indexing_is_not_completed, DialogInterface.BUTTON_POSITIVE);
        // Done when the queue is empty and the list shows only its footer row.
        StandIn.waitUntil(() -> UploadManager.getInstance().getQueue().isEmpty() && rows(main).size() == 1);
        // Exactly four progress events, in this order; 0.5 is where page 2 of 2 begins, the point
        // the abort test waits on.
        assertEquals(java.util.Arrays.asList(0.02f, 0f, 0.5f, 0.99f), progress);   // page 1 starts at 0 %
        assertFalse(new File(batch.getBatchFolder(), "batch.dat").exists());
        // After success, reloading from disk finds nothing of the batch.
        assertTrue(AppConfig.loadBatchesFromDisk(true).isEmpty());

        StandInServer.Transaction t = transactionOf(batch);
        assertEquals(1, t.getBatches().size());
        assertTrue(t.getImages().keySet().containsAll(java.util.Arrays.asList("1.original.jpeg", "2.original.jpeg",
                "thumb-400.1.original.jpeg", "thumb-400.2.original.jpeg")));
        // The envelope JSON carries the batch's description text.
        assertTrue(t.getBatches().get(0).json.contains("\"Supplier invoice\""));
    }

    @Test
    public void theIndexingFormsUploadAsksAboutZeroPagesAndClosesTheViewer() throws Exception {
        StandIn.loginDemo();
        Batch batch = newBatch(AppConfig.getJobs().get(0), "Delivery note", "Return note");
        batch.saveToLocalFile();
        DocViewerActivity viewer = DocViewerActivityTest.openFromTheList(batch);
        // The indexing menu starts IndexingActivity for a result. Its intent builds the form, and
        // the result is handed back to the viewer by hand below.
        shadowOf(viewer).clickMenuItem(R.id.action_indexing);
        ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
        ActivityController<IndexingActivity> formScreen = Robolectric.buildActivity(IndexingActivity.class, started.intent).setup();
        IndexingActivity form = formScreen.get();

        shadowOf(form).clickMenuItem(R.id.action_indexing_cloud);
        // Declining an upload with no pages queues nothing and leaves the form open.
        answer(form, R.string.upload_with_no_pages, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(UploadManager.getInstance().getQueue().isEmpty());
        assertFalse(form.isFinishing());

        shadowOf(form).clickMenuItem(R.id.action_indexing_cloud);
        answer(form, R.string.upload_with_no_pages, DialogInterface.BUTTON_POSITIVE);
        answer(form, R.string.indexing_is_not_completed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        // The form finishes with this result code, which the viewer answers below by finishing
        // too.
        assertEquals(0x2694, shadowOf(form).getResultCode());
        StandIn.waitUntil(() -> !batch.getBatchFolder().exists());   // sent before the form closes
        // The form is torn down first, so the viewer handles the result with the form already
        // gone.
        formScreen.pause().stop().destroy();
        shadowOf(viewer).receiveResult(started.intent, 0x2694, null);
        assertTrue(viewer.isFinishing());
        assertFalse(batch.getBatchFolder().exists());
        assertEquals(1, rows(Robolectric.buildActivity(MainActivity.class).setup().get()).size());   // the footer only
        assertEquals(1, transactionOf(batch).getBatches().size());
    }

    @Test
    public void moveToTheWorkQueueDuringAnUploadPutsItBackAndDeleteRemovesAWaitingOne() throws Exception {
        Batch batch = invoiceWithTwoPages();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DocViewerActivity viewer = DocViewerActivityTest.openFromTheList(main, batch);
        Batch current = GlobalState.getCurrentBatch();
        // atPage2 tells the test that progress reached 0.5. goOn keeps the upload thread parked
        // inside the listener for up to 20 seconds, so the test can act mid-upload with page 1
        // sent and page 2 not started.
        CountDownLatch atPage2 = new CountDownLatch(1), goOn = new CountDownLatch(1);
        UploadManager.getInstance().addProgressListener(new Recorder() {
            @Override
            public void progress(QueueItem item, float part) {
                if (part == 0.5f) {
                    atPage2.countDown();
                    try {
                        goOn.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });

        shadowOf(viewer).clickMenuItem(R.id.action_upload);
        answer(viewer, R.string.indexing_is_not_completed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(viewer.isFinishing());
        assertTrue(atPage2.await(20, TimeUnit.SECONDS));     // page 1 is sent, page 2 is next
        // Lets row updates posted to the main thread run before the row is read.
        ShadowLooper.idleMainLooper();
        View row = rowOf(main, UploadManager.getInstance().getQueue().get(0));
        assertEquals(main.getString(R.string.uploading), text(row, R.id.docRowUploadState));
        // Progress 0.5 is shown as 50%.
        assertEquals("50%", text(row, R.id.docRowUploadProgressText));
        // Read before aborting, because rolledBack later checks that this id is gone.
        int dtxnId = current.getProcess().getDtxnId();
        assertTrue(StandIn.server().getTransaction(dtxnId).getImages().containsKey("1.original.jpeg"));

        // Moves the batch to the work queue while the upload thread is still held, so the row
        // first only shows the aborting state; the abort finishes once goOn releases the thread.
        rowMenu(main, UploadManager.getInstance().getQueue().get(0), main.getString(R.string.move_to_work_queue));
        assertEquals(main.getString(R.string.aborting_status), text(rowOf(main, UploadManager.getInstance().getQueue().get(0)), R.id.docRowUploadState));
        goOn.countDown();
        // The batch returns to the working list and leaves the queue.
        StandIn.waitUntil(() -> main.getGlobalState().getBatches().contains(current)
                && UploadManager.getInstance().getQueue().isEmpty());
        StandIn.waitUntil(() -> rolledBack(dtxnId));          // the server forgets the half-sent pages
        // No ___transit folder is left in the batch folder, and exactly one batch is on disk
        // again.
        assertFalse(new File(current.getBatchFolder(), "___transit").exists());
        assertEquals(1, AppConfig.loadBatchesFromDisk(false).size());

        connected(false);                                      // now it waits in the queue
        // Without a network the upload is queued in a suspended state instead of starting.
        rowMenu(main, current, main.getString(R.string.upload));
        answer(main, R.string.indexing_is_not_completed, DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        QueueItem waiting = UploadManager.getInstance().getQueue().get(0);
        assertEquals(main.getString(R.string.suspended_no_connection), text(rowOf(main, waiting), R.id.docRowUploadState));
        rowMenu(main, waiting, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(UploadManager.getInstance().getQueue().isEmpty());
        assertEquals(1, rows(main).size());                    // the footer only
        assertFalse(current.getBatchFolder().exists());
    }

    @Test
    public void aRestartRightAfterShutdownLeavesOneUploadThread() throws Exception {
        StandIn.loginDemo();
        UploadManager upload = UploadManager.getInstance();
        // Reads UploadManager's private worker thread before the shutdown.
        Thread old = (Thread) StandIn.getField(upload, "worker");
        synchronized (upload.getSyncObj()) {   // the old thread looks at its flag only after the restart
            upload.shutdown();
            // Restarting while the lock is held is the order under test; the old thread can only
            // proceed once this block ends.
            UploadManager.getInstance();
        }
        old.join(10000);
        // The old thread must have ended within 10 seconds, leaving the new manager's thread as
        // the only one.
        assertFalse(old.isAlive());
    }

    /** Progress events on the upload thread; only what a test overrides. */
    static class Recorder implements UploadManager.ProgressListener {
        public void newItem(QueueItem item) {
        }

        public void start(QueueItem item) {
        }

        public void progress(QueueItem item, float part) {
        }

        public void finish(QueueItem item) {
        }
    }

    /**
     * True once the server returns no transaction for the id. Failures are rethrown as an
     * unchecked AssertionError, so the check can be passed as a wait condition.
     */
    static boolean rolledBack(int dtxnId) {
        try {
            return StandIn.server().getTransaction(dtxnId) == null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Every adapter item, the footer included, so an empty list has size 1.
     */
    static List<Object> rows(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.docListView);
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) l.add(list.getAdapter().getItem(i));
        return l;
    }

    static View rowOf(MainActivity main, Object item) {
        ListView list = (ListView) main.findViewById(R.id.docListView);
        // Converts the adapter position to a child index, since child views exist only for visible
        // rows.
        int row = ((MainActivity.ListAdapter) list.getAdapter()).getPosition(item);
        return list.getChildAt(row - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses the item's row on the list and picks the menu entry with this title. */
    static void rowMenu(MainActivity main, Object item, String title) {
        ListView list = (ListView) main.findViewById(R.id.docListView);
        int row = ((MainActivity.ListAdapter) list.getAdapter()).getPosition(item);
        // Calls the long-click listener directly with the row's view instead of simulating a
        // touch, then picks the entry in the popup it opens.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        MainActivityTest.click(ShadowPopupMenu.getLatestPopupMenu(), title);
        ShadowLooper.idleMainLooper();
    }

    /** The dialog on screen asks this question; press one of its buttons. */
    static void answer(Context ctx, int question, int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Fails if the showing dialog's message is not the expected string, so the wrong dialog is
        // never answered.
        assertEquals(ctx.getString(question), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(button).performClick();
        // Idles the main looper so work posted by the click handler runs before the caller
        // continues.
        ShadowLooper.idleMainLooper();
    }

    static void connected(boolean on) {
        ConnectivityManager cm = AppContext.connectivityManager;
        NetworkInfo.DetailedState state = on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // Mobile and Wi-Fi both get the same state; the last two arguments set available to true
        // and connected to on.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_MOBILE, 0, true, on));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    /** The stand-in's transaction whose envelope names this batch. */
    static StandInServer.Transaction transactionOf(Batch batch) throws Exception {
        // Scans transaction ids 1001 to 1499, skipping ids with no transaction, for an envelope
        // whose JSON contains the batch uuid.
        for (int id = 1001; id < 1500; id++) {
            StandInServer.Transaction t = StandIn.server().getTransaction(id);
            if (t == null) continue;
            for (StandInServer.BatchPost p : t.getBatches()) {
                if (p.json.contains(batch.getUuid())) return t;
            }
        }
        throw new AssertionError("the stand-in holds no envelope of " + batch.getUuid());
    }
}
