/*
 * Robolectric tests for the start screen, the login screen and the document list. They cover the
 * redirect to login without a session, field checks and the server login, keeping the password out
 * of the preferences, and listing and deleting batches found on disk. The logout and about menu
 * items are covered too. The static helpers set a field's text, read a text view from a freshly
 * built list row and click a popup menu item by title. IndexingActivityTest reuses the last two.
 */
package com.miriria.m.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.miriria.m.AppContext;
import com.miriria.m.R;
import com.miriria.m.StandIn;
import com.miriria.m.model.Batch;
import com.miriria.m.run.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.miriria.m.run.AppConfigTest.addPage;
import static com.miriria.m.run.AppConfigTest.newBatch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void newProcess() throws Exception {
        StandIn.newProcess();
    }

    /**
     * The activity is created before the login and only then started and resumed, so those later
     * steps run with a session.
     */
    private MainActivity startLoggedIn() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        StandIn.loginDemo();
        return c.start().resume().visible().get();
    }

    @Test
    public void withoutASessionTheAppOpensTheLoginScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginScreenChecksItsFieldsAndLogsInToTheServer() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        set(login, R.id.edtServer, "127.0.0.1");
        set(login, R.id.edtPort, String.valueOf(StandIn.server().getPort()));
        set(login, R.id.edtUsername, "");
        login.findViewById(R.id.btnLog).performClick();
        // The empty username is caught on the device with a toast that names the missing field,
        // before any login is attempted.
        assertEquals(login.getString(R.string.please_fill, login.getString(R.string.hint_username)),
                ShadowToast.getTextOfLatestToast());

        set(login, R.id.edtUsername, "demo");
        set(login, R.id.edtPassword, "wrong");
        login.findViewById(R.id.btnLog).performClick();
        StandIn.waitUntil(() -> login.getString(R.string.login_failure).equals(ShadowToast.getTextOfLatestToast()));
        // A failed login must leave no saved session behind.
        assertFalse(AppConfig.savedSessionExists());

        set(login, R.id.edtPassword, "demo");
        login.findViewById(R.id.btnLog).performClick();
        // A successful login finishes the login screen, and the test polls because the request
        // runs off the main thread.
        StandIn.waitUntil(login::isFinishing);
        assertEquals("Demo User", AppConfig.getUser().getName());

        // Restarting main after the login shows the warning because no batch exists yet.
        main.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.no_doc_warn).getVisibility());
    }

    @Test
    public void theLoginScreenKeepsThePasswordOutOfItsSettings() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        set(login.get(), R.id.edtUsername, "demo");
        set(login.get(), R.id.edtPassword, "s3cret");
        login.pause().stop();
        // After stop, no preference value may equal the password, yet the field still holds it
        // when the activity comes back.
        assertFalse(AppContext.getPreferences().getAll().containsValue("s3cret"));
        login.restart().start().resume();
        assertEquals("s3cret", ((EditText) login.get().findViewById(R.id.edtPassword)).getText().toString());
    }

    @Test
    public void theListShowsTheBatchesOnDiskAndDeletesOneFromItsMenu() throws Exception {
        StandIn.loginDemo();
        Batch invoice = newBatch(AppConfig.getJobs().get(0), "Invoice", "Supplier invoice");
        addPage(invoice, "1");
        addPage(invoice, "2");
        invoice.saveToLocalFile();
        newBatch(AppConfig.getJobs().get(0), "Delivery note", "Return note").saveToLocalFile();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.docListView);
        // getPosition finds the batch's row among the header and footer, so the row checks below
        // do not depend on ordering.
        assertEquals(4, list.getAdapter().getCount());   // header, two batches, footer
        assertTrue(text(list, 0, R.id.docRowHeadText).startsWith("Work queue"));
        int row = ((MainActivity.ListAdapter) list.getAdapter()).getPosition(invoice);
        assertEquals("Supplier invoice", text(list, row, R.id.docRowWorkTitle));
        assertEquals("Invoice", text(list, row, R.id.docRowWorkFormTypeName));
        assertEquals(main.getString(R.string.indexing_is_required), text(list, row, R.id.docRowWorkState));
        // The batch was given two pages, so its row starts with 2 pages.
        assertTrue(text(list, row, R.id.docRowWorkPages).startsWith("2 pages"));

        View rowView = list.getAdapter().getView(row, null, list);
        // The long-press is delivered by calling the list's listener directly, then Delete is
        // confirmed with the dialog's positive button.
        list.getOnItemLongClickListener().onItemLongClick(list, rowView, row, row);
        click(ShadowPopupMenu.getLatestPopupMenu(), "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion completes asynchronously, and afterwards the folder is gone and only one
        // batch loads from disk.
        StandIn.waitUntil(() -> list.getAdapter().getCount() == 3);
        assertFalse(invoice.getBatchFolder().exists());
        assertEquals(1, AppConfig.loadBatchesFromDisk(false).size());
    }

    @Test
    public void logoutFromTheMenuEndsTheSession() throws Exception {
        MainActivity main = startLoggedIn();
        shadowOf(main).clickMenuItem(R.id.action_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted logout work before checking that the session is gone and that
        // LoginActivity was started.
        ShadowLooper.idleMainLooper();
        assertFalse(AppConfig.savedSessionExists());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutFromTheMenuShowsTheAboutBox() throws Exception {
        MainActivity main = startLoggedIn();
        shadowOf(main).clickMenuItem(R.id.action_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertTrue(((TextView) about.findViewById(R.id.info_text)).getText().toString()
                .contains(main.getString(R.string.copyright_str)));
    }

    static void set(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Builds a new row view with no view to reuse and reads the TextView with this id from it.
     */
    static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Calls the popup's click listener directly for the first item whose title matches exactly,
     * and fails the test when there is none.
     */
    static void click(PopupMenu popup, String title) {
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        fail("no menu item " + title);
    }
}
