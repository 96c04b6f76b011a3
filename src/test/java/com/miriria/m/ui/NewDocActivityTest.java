/*
 * Robolectric tests for the plus button and the new-document screen. The plus button fetches the
 * job list when it is empty, then opens NewDocActivity or, with no document types, shows a
 * message. The new-document screen lists document classes by form type and refreshes them on a
 * pull. Picking a type makes a current batch and opens the viewer with the camera, and the batch
 * then appears in the main list. Server traffic is checked by counting Jobs GET requests in
 * StandIn's request log.
 */
package com.miriria.m.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.miriria.m.AppContext;
import com.miriria.m.GlobalState;
import com.miriria.m.R;
import com.miriria.m.StandIn;
import com.miriria.m.model.Batch;
import com.miriria.m.model.JobsInfo;
import com.miriria.m.run.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import server.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewDocActivityTest {

    @Before
    public void newProcess() throws Exception {
        StandIn.newProcess();
    }

    @Test
    public void plusRefreshesTheJobsThenANewDocumentOpensTheViewerAndJoinsTheList() throws Exception {
        StandIn.loginDemo();
        AppConfig.setJobsInfo(new JobsInfo());              // a session whose job list is empty
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        fab(main).performClick();
        // The jobs fetch is asynchronous, so the test waits until an activity has been started
        // before reading it.
        StandIn.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NewDocActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, AppConfig.getJobs().size());

        NewDocActivity newDoc = Robolectric.buildActivity(NewDocActivity.class, next).setup().get();
        ListView list = (ListView) newDoc.findViewById(R.id.newDocListView);
        assertEquals(4, list.getAdapter().getCount());       // 2 document classes x 2 form types
        int jobsCalls = jobsCalls();
        pull((SwipeRefreshLayout) newDoc.findViewById(R.id.newDocSwipeRefreshLayout));
        StandIn.waitUntil(() -> newDoc.getString(R.string.doc_list_refresh_ok).equals(ShadowToast.getTextOfLatestToast()));
        // The pull must send exactly one more Jobs GET than were logged before it.
        assertEquals(jobsCalls + 1, jobsCalls());
        assertTrue(((TextView) newDoc.findViewById(R.id.newDocLastRefresh)).getText().toString()
                .startsWith(newDoc.getString(R.string.last_updated)));

        int row = 0;
        while (!"Credit note".equals(((NewDocActivity.ListAdapter.Item) list.getAdapter().getItem(row)).ft.getName())) row++;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Batch batch = GlobalState.getCurrentBatch();
        assertEquals("Credit note", batch.getName());
        assertEquals("Credit note", batch.getLastDocument().getFormType().getName());
        Intent viewerIntent = shadowOf(newDoc).getNextStartedActivity();
        assertEquals(DocViewerActivity.class.getName(), viewerIntent.getComponent().getClassName());
        // The viewer for a new document is asked to open the camera through the ShowCamera extra.
        assertTrue(viewerIntent.getBooleanExtra("ShowCamera", false));

        DocViewerActivity viewer = Robolectric.buildActivity(DocViewerActivity.class, viewerIntent).setup().get();
        assertEquals(batch.getBatchFolder(), ((DocViewerActivity.IData) viewer.getIData()).getBaseDir());
        assertEquals("Credit note", viewer.getTitle().toString());
        viewer.onBackPressed();                               // a new document with no pages asks first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(viewer.isFinishing());

        mc.pause().stop().restart().start().resume();
        ListView docs = (ListView) main.findViewById(R.id.docListView);
        // After the restart, the new batch is the list's item at position 1, right after the
        // header.
        assertEquals(batch, docs.getAdapter().getItem(1));
        assertEquals(1, AppConfig.loadBatchesFromDisk(false).size());
    }

    @Test
    public void withTheServerGonePlusFindsNoDocumentTypesAndPullSaysTheRefreshFailed() throws Exception {
        StandInServer gone = new StandInServer(0, new File("stubs/server"));
        gone.start();
        AppContext.init(RuntimeEnvironment.getApplication());
        AppConfig.login(gone.getUrl(), "demo", "demo", "A.test.1");
        gone.stop();
        NewDocActivity newDoc = Robolectric.buildActivity(NewDocActivity.class).setup().get();
        ListView list = (ListView) newDoc.findViewById(R.id.newDocListView);
        pull((SwipeRefreshLayout) newDoc.findViewById(R.id.newDocSwipeRefreshLayout));
        StandIn.waitUntil(() -> newDoc.getString(R.string.doc_list_refresh_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((SwipeRefreshLayout) newDoc.findViewById(R.id.newDocSwipeRefreshLayout)).isRefreshing());
        // A failed refresh turns the spinner off and leaves the four known rows in place.
        assertEquals(4, list.getAdapter().getCount());        // the known document types stay

        AppConfig.setJobsInfo(new JobsInfo());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        fab(main).performClick();
        StandIn.waitUntil(() -> main.getString(R.string.no_document_classes_defined).equals(message()));
        // With no document classes, the plus button shows the message and starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The message of the dialog on screen, or null. */
    static String message() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Gives null when there is no dialog, when the latest one is not showing, or when it has
        // no message view.
        TextView m = d == null || !d.isShowing() ? null : (TextView) d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    /**
     * Returns the first direct child of the content view that is a FloatingActionButton, or throws
     * an AssertionError when there is none.
     */
    static View fab(MainActivity main) {
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof FloatingActionButton) return content.getChildAt(i);
        }
        throw new AssertionError("no + button");
    }

    /** The user's pull: the layout shows its spinner and tells its listener. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        // setRefreshing shows the spinner but does not notify the listener, so onRefresh is called
        // directly afterwards.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    /**
     * Counts the log lines that start with the Jobs GET, so a test can compare the totals before
     * and after a refresh.
     */
    static int jobsCalls() throws Exception {
        int n = 0;
        for (String line : StandIn.server().getRequestLog()) if (line.startsWith("GET /server/rest/Jobs")) n++;
        return n;
    }
}
