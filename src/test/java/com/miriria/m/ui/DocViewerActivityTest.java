/*
 * Robolectric tests of the document viewer's page grid and of its prompt when an empty new
 * document is left. Each test logs in, builds and saves a batch, then opens the viewer the way a
 * user does: it clicks the batch's row on MainActivity's document list and builds the started
 * intent into a visible DocViewerActivity. Touches are made from MotionEvents aimed at page
 * centres, and the page order seen on screen is compared with the order reloaded from the batch
 * folder, so each check covers both the display and what was saved.
 */
package com.miriria.m.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.miriria.m.AppContext;
import com.miriria.m.R;
import com.miriria.m.run.AppConfigTest;
import com.miriria.m.StandIn;
import com.miriria.m.model.Batch;
import com.miriria.m.model.Page;
import com.miriria.m.run.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.miriria.m.run.AppConfigTest.newBatch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics give real pixels, so the JPEGs written by jpegPage decode into thumbnails whose
 * widths can be asserted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocViewerActivityTest {

    /**
     * Runs before every test, so each one starts right after StandIn.newProcess; the tests log in
     * themselves.
     */
    @Before
    public void newProcess() throws Exception {
        StandIn.newProcess();
    }

    @Test
    public void theGridShowsThePagesInOrderSavesADragAndDeletesTheSelectedPages() throws Exception {
        StandIn.loginDemo();
        Batch batch = newBatch(AppConfig.getJobs().get(0), "Invoice", "Supplier invoice");
        // The widths 240, 160 and 80 differ, so a thumbnail's width tells which page it shows.
        Page p1 = jpegPage(batch, "1", 240), p2 = jpegPage(batch, "2", 160), p3 = jpegPage(batch, "3", 80);
        batch.saveToLocalFile();
        DocViewerActivity viewer = openFromTheList(batch);
        DraggableGridView grid = (DraggableGridView) viewer.findViewById(R.id.page_grid);
        // Waits for the third page view to drop its placeholder, so the getBitmap calls below read
        // decoded pictures.
        StandIn.waitUntil(() -> !page(grid, 2).isDisplayingPlaceholder());
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {                  // the thumbnails are the pages' pictures, in order
            // With i = 0, 1, 2 the expected widths are 240, 160, 80: the order p1, p2, p3.
            assertEquals(240 - 80 * i, page(grid, i).getBitmap().getWidth());
        }

        // Dragging p1 from slot 0 onto slot 2 gives the order p2, p3, p1.
        drag(grid, page(grid, 0), page(grid, 2));
        assertEquals(p1, page(grid, 2).getPage());
        assertEquals(2, page(grid, 2).getPage().getNodeIndex());         // the badge's number is the new place
        // The batch is reloaded from its folder, so this checks that the new order was saved and
        // not only shown.
        assertEquals(prefixes(2, 3, 1), prefixes(Batch.loadFromLocalFolder(batch.getBatchFolder())));

        // After the drag, slot 0 holds p2 and slot 2 holds p1, so deleting the selection leaves p3
        // alone.
        tap(grid, page(grid, 0));                      // p2
        tap(grid, page(grid, 2));                      // p1
        shadowOf(viewer).clickMenuItem(R.id.action_delete_selected);
        assertEquals(1, grid.getChildCount());
        assertEquals(p3, page(grid, 0).getPage());
        // A page's picture is stored in the batch folder as "<prefix>.original.jpeg", so a deleted
        // page's file must be gone and p3's must remain.
        assertFalse(new File(batch.getBatchFolder(), "1.original.jpeg").exists());
        assertFalse(new File(batch.getBatchFolder(), "2.original.jpeg").exists());
        assertTrue(new File(batch.getBatchFolder(), "3.original.jpeg").exists());
        assertEquals(prefixes(3), prefixes(Batch.loadFromLocalFolder(batch.getBatchFolder())));
    }

    @Test
    public void aNewEmptyDocumentAsksOnceBeforeItIsLeftAndOthersDoNot() throws Exception {
        StandIn.loginDemo();
        Batch empty = newBatch(AppConfig.getJobs().get(0), "Invoice", "Supplier invoice");
        // This tag is what makes the viewer ask before an empty document is left.
        empty.setTag(AppContext.ASK_ZERO_PAGES_KEY, AppContext.ASK_ZERO_PAGES_MUST);   // as the new-document screen makes it
        empty.saveToLocalFile();
        Batch old = newBatch(AppConfig.getJobs().get(0), "Invoice", "Credit note");
        old.saveToLocalFile();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        DocViewerActivity viewer = openFromTheList(main, empty);
        // The first back press shows the question. Clicking the negative button must keep the
        // viewer open.
        viewer.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the click before isFinishing is read.
        ShadowLooper.idleMainLooper();
        assertFalse(viewer.isFinishing());                     // No: stay and add pages
        viewer.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(viewer.isFinishing());

        // Reopening the same batch: the answer was saved as ASK_ZERO_PAGES_DONE, so back now
        // finishes at once without a dialog.
        DocViewerActivity again = openFromTheList(main, empty);
        again.onBackPressed();                                 // asked once: it leaves at once
        assertTrue(again.isFinishing());
        assertEquals(AppContext.ASK_ZERO_PAGES_DONE,
                Batch.loadFromLocalFolder(empty.getBatchFolder()).getTag(AppContext.ASK_ZERO_PAGES_KEY));
        // A batch without the tag never asks.
        DocViewerActivity other = openFromTheList(main, old);
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    /** The user taps the batch's row on the document list. */
    static DocViewerActivity openFromTheList(Batch batch) {
        // Builds a fresh MainActivity for every call. The two-argument form reuses one.
        return openFromTheList(Robolectric.buildActivity(MainActivity.class).setup().get(), batch);
    }

    static DocViewerActivity openFromTheList(MainActivity main, Batch batch) {
        ListView list = (ListView) main.findViewById(R.id.docListView);
        // The row is looked up by the batch, and its view is built from the adapter, so the click
        // does not depend on which rows the list has laid out.
        int row = ((MainActivity.ListAdapter) list.getAdapter()).getPosition(batch);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent next = shadowOf(main).getNextStartedActivity();
        // visible() lays out the viewer, which gives the page views the positions that cx and cy
        // read.
        return Robolectric.buildActivity(DocViewerActivity.class, next).setup().visible().get();
    }

    /** A page whose picture is a light w x 2w JPEG, w pixels wide. */
    static Page jpegPage(Batch batch, String id, int w) throws Exception {
        Page page = AppConfigTest.addPage(batch, id);
        // For w = 240 the bitmap is 240 x 480, filled with one light colour and compressed at
        // quality 90.
        Bitmap bmp = Bitmap.createBitmap(w, 2 * w, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(230, 230, 220));
        try (FileOutputStream out = new FileOutputStream(page.getImageFile())) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return page;
    }

    static PageView page(DraggableGridView grid, int i) {
        return (PageView) grid.getChildAt(i);
    }

    /** Long press on one page, move the finger over another and let go. */
    static void drag(DraggableGridView grid, View from, View to) {
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx(from), cy(from), 0));
        // Advances the main looper 50 ms past the long-press timeout, so the grid starts a drag
        // before the finger moves.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The move and up times only need to come after the down.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, cx(to), cy(to), 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, cx(to), cy(to), 0));
        ShadowLooper.idleMainLooper();
    }

    /** A short touch on a page: it is selected, not dragged. */
    static void tap(DraggableGridView grid, View v) {
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx(v), cy(v), 0));
        // The finger lifts after 50 ms, before the long-press timeout, so the page is selected
        // rather than dragged.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cx(v), cy(v), 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * getLeft and getRight are relative to the parent. The page views are children of the grid,
     * and events go straight to the grid, so these coordinates match.
     */
    private static float cx(View v) {
        return (v.getLeft() + v.getRight()) / 2f;
    }

    private static float cy(View v) {
        return (v.getTop() + v.getBottom()) / 2f;
    }

    /**
     * Turns ids into strings: prefixes(2, 3, 1) gives ["2", "3", "1"], which compares equal to the
     * prefix list of a reloaded batch.
     */
    static List<String> prefixes(Object... ids) {
        List<String> l = new ArrayList<>();
        for (Object id : ids) l.add(String.valueOf(id));
        return l;
    }

    /**
     * Returns the prefixes of the last document's pages in their stored order.
     */
    static List<String> prefixes(Batch batch) {
        List<String> l = new ArrayList<>();
        for (Page p : batch.getLastDocument().getPages()) l.add(p.getPrefix());
        return l;
    }
}
