/*
 * Robolectric tests for the indexing form. Each test logs in through StandIn, builds a batch with
 * one page, registers it with MainActivity's global state and opens IndexingActivity on it, either
 * directly or from the list's or the viewer's menu. The helpers find each field's editor through
 * the field held in the editor's ScreenerTagData tag. They type or pick values through the list,
 * date and time dialogs, then close the form with back and a pause, stop and destroy. The saved
 * values are then checked by reloading the batch from its folder. Database lookups are counted
 * from the RunDbAction requests in StandIn's server request log.
 */
package com.miriria.m.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.miriria.m.R;
import com.miriria.m.StandIn;
import com.miriria.m.model.Batch;
import com.miriria.m.model.Document;
import com.miriria.m.model.index.DbAction;
import com.miriria.m.model.index.Field;
import com.miriria.m.run.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static com.miriria.m.run.AppConfigTest.addPage;
import static com.miriria.m.run.AppConfigTest.newBatch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IndexingActivityTest {

    @Before
    public void newProcess() throws Exception {
        StandIn.newProcess();
    }

    @Test
    public void oneEditorPerFieldByKindAndTheValuesAreSavedAndAStickyOneComesBack() throws Exception {
        StandIn.loginDemo();
        Batch batch = newBatch(AppConfig.getJobs().get(0), "Invoice", "Supplier invoice");
        addPage(batch, "1");
        batch.saveToLocalFile();
        ActivityController<IndexingActivity> c = openFromTheListMenu(batch);
        IndexingActivity form = c.get();

        // editors() counts only the direct EditText children of the root layout, so this expects
        // exactly nine such field editors.
        assertEquals(9, editors(form).size());
        assertTrue(editor(form, "InvoiceNo") instanceof ScreenerStringEditText);
        assertTrue(editor(form, "PaymentDays") instanceof ScreenerIntegerEditText);
        assertTrue(editor(form, "Amount") instanceof ScreenerDoubleEditText);
        assertTrue(editor(form, "InvoiceDate") instanceof ScreenerDateTimeDialog);
        assertTrue(editor(form, "Country") instanceof ScreenerListDialog);
        assertEquals("30", editor(form, "PaymentDays").getText().toString());   // the field's default
        assertTrue(hasErrorMark(editor(form, "InvoiceNo")));                    // required and empty
        editor(form, "InvoiceNo").setText("INV-17");
        assertFalse(hasErrorMark(editor(form, "InvoiceNo")));
        editor(form, "Amount").setText("1234.5");

        // pickFromList returns the items shown before the tap, so the City list after choosing
        // Norway is the one filtered by that country.
        assertEquals(items("Norway", "Italy", "Germany"), pickFromList(form, "Country", "Norway"));
        assertEquals(items("Oslo", "Bergen"), pickFromList(form, "City", "Oslo"));
        // Month 2 is zero-based, so it is March, which the editor then shows as 2024-03-15.
        pickDate(form, "InvoiceDate", 2024, 2, 15);
        assertEquals("2024-03-15", editor(form, "InvoiceDate").getText().toString());

        // The form is closed and destroyed before the check, and the values are read from a fresh
        // load of the batch folder rather than from the in-memory batch.
        form.onBackPressed();
        c.pause().stop().destroy();
        Document saved = Batch.loadFromLocalFolder(batch.getBatchFolder()).getLastDocument();
        assertEquals("INV-17", value(saved, "InvoiceNo"));
        assertEquals("1234.5", value(saved, "Amount"));
        assertEquals("Norway", value(saved, "Country"));
        assertEquals("Oslo", value(saved, "City"));
        assertEquals("2024-03-15", value(saved, "InvoiceDate"));

        Batch next = newBatch(AppConfig.getJobs().get(0), "Invoice", "Credit note");
        next.saveToLocalFile();
        // The second batch has to be in global state before the viewer is opened on it from the
        // list.
        form.getGlobalState().addBatch(next);                                   // as the new-document screen does
        DocViewerActivity viewer = DocViewerActivityTest.openFromTheList(next);
        shadowOf(viewer).clickMenuItem(R.id.action_indexing);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
        // The viewer must start the form for a result with exactly this request code.
        assertEquals(0x2694, started.requestCode);
        // Building the form from the captured intent reproduces the launch that the viewer asked
        // for.
        IndexingActivity form2 = Robolectric.buildActivity(IndexingActivity.class, started.intent).setup().get();
        assertEquals("Norway", editor(form2, "Country").getText().toString());  // sticky: the last value
        // Only Country is carried over from the last document, while City starts empty.
        assertEquals("", editor(form2, "City").getText().toString());
    }

    @Test
    public void leavingTheSupplierNumberLooksItUpAndFillsTheMappedFields() throws Exception {
        ActivityController<IndexingActivity> c = openNew("Invoice", "Supplier invoice");
        IndexingActivity form = c.get();
        EditText no = editor(form, "SupplierNo"), name = editor(form, "SupplierName"), days = editor(form, "PaymentDays");
        // The count is taken before the first leave(), so after the three lookups below the log
        // must hold before + 3 such requests.
        int before = lookups();
        leave(no, "1001", name);                                // one row: filled at once
        // The lookup runs asynchronously, so the test polls with waitUntil instead of asserting
        // straight after leave().
        StandIn.waitUntil(() -> "ACME Ltd".equals(name.getText().toString()));
        assertEquals("30", days.getText().toString());

        leave(no, "2000", name);                                // three rows: the selector
        // With several rows, the form starts DbSelectorActivity for a result, which the next lines
        // capture and check for request code 1234.
        StandIn.waitUntil(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult sel = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(1234, sel.requestCode);
        // The selector is built from the captured intent and made visible, so its card list has
        // view holders that can be clicked.
        DbSelectorActivity selector = Robolectric.buildActivity(DbSelectorActivity.class, sel.intent).setup().visible().get();
        assertEquals("Lookup supplier", selector.getTitle().toString());
        android.support.v7.widget.RecyclerView cards = (android.support.v7.widget.RecyclerView) selector.findViewById(R.id.cardListA);
        assertEquals(3, cards.getAdapter().getItemCount());
        // Tapping the card at position 1 picks the second of the three rows, whose values are
        // expected in SupplierName and PaymentDays below.
        cards.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(selector.isFinishing());
        shadowOf(form).receiveResult(sel.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Nordic Paper Bergen", name.getText().toString());
        assertEquals("45", days.getText().toString());

        // InvoiceNo is filled, so the supplier number's invalid mark is what keeps the document
        // needing indexing in the list check below.
        editor(form, "InvoiceNo").setText("INV-18");
        leave(no, "9999", name);                                // no row: the number is marked invalid
        Document doc = com.miriria.m.GlobalState.getCurrentBatch().getLastDocument();
        // Waits for both the third request and the invalid mark on the SupplierNo field, since the
        // mark is set only after the empty answer arrives.
        StandIn.waitUntil(() -> lookups() == before + 3 && doc.isFieldMarkedInvalid(((ScreenerTagData) no.getTag()).getField()));
        form.onBackPressed();
        c.pause().stop().destroy();
        // main is the controller that openNew stored in the static field.
        main.pause().stop().restart().start().resume();         // so the list still asks for indexing
        ListView list = (ListView) main.get().findViewById(R.id.docListView);
        Batch batch = com.miriria.m.GlobalState.getCurrentBatch();
        assertEquals(main.get().getString(R.string.indexing_is_required),
                MainActivityTest.text(list, ((MainActivity.ListAdapter) list.getAdapter()).getPosition(batch), R.id.docRowWorkState));
        Document saved = Batch.loadFromLocalFolder(batch.getBatchFolder()).getLastDocument();
        // The name from the earlier lookup stays, and the number 9999 is saved even though it was
        // marked invalid.
        assertEquals("Nordic Paper Bergen", value(saved, "SupplierName"));
        assertEquals("9999", value(saved, "SupplierNo"));
    }

    @Test
    public void leavingTheFormFromTheSearchFieldKeepsWhatWasTyped() throws Exception {
        ActivityController<IndexingActivity> c = openNew("Invoice", "Supplier invoice");
        editor(c.get(), "InvoiceNo").setText("INV-19");
        EditText no = editor(c.get(), "SupplierNo");
        no.requestFocus();
        no.setText("1001");
        c.get().onBackPressed();
        c.pause().stop().destroy();
        // Runs the work posted to the main looper during teardown before the batch is read back
        // from disk.
        ShadowLooper.idleMainLooper();
        Document saved = Batch.loadFromLocalFolder(com.miriria.m.GlobalState.getCurrentBatch().getBatchFolder()).getLastDocument();
        assertEquals("INV-19", value(saved, "InvoiceNo"));
        assertEquals("1001", value(saved, "SupplierNo"));
    }

    @Test
    public void aNodeLevelPostActionRunsWhenTheFormCloses() throws Exception {
        StandIn.loginDemo();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Batch batch = newBatch(AppConfig.getJobs().get(0), "Invoice", "Supplier invoice");
        addPage(batch, "1");
        batch.getLastDocument().getIndexClass().getDbActions().get(0).setTriggerAction(DbAction.TriggerAction.NODE_POST);
        main.get().getGlobalState().addBatch(batch);
        // Built with no intent, the form opens on the batch that was just added to MainActivity's
        // global state.
        ActivityController<IndexingActivity> c = Robolectric.buildActivity(IndexingActivity.class).setup().visible();
        int before = lookups();
        editor(c.get(), "SupplierNo").setText("1001");
        c.get().onBackPressed();
        c.pause().stop().destroy();
        // Waits for exactly one more RunDbAction request after the form is destroyed.
        StandIn.waitUntil(() -> lookups() == before + 1);
    }

    @Test
    public void aNodeLevelPreActionRunsWhenTheFirstFieldIsEntered() throws Exception {
        StandIn.loginDemo();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Batch batch = newBatch(AppConfig.getJobs().get(0), "Invoice", "Supplier invoice");
        addPage(batch, "1");
        DbAction lookup = batch.getLastDocument().getIndexClass().getDbActions().get(0);
        lookup.setTriggerAction(DbAction.TriggerAction.NODE_PRE);
        // The search field is filled beforehand, so the NODE_PRE action has a number to look up as
        // soon as focus enters the first field.
        batch.getLastDocument().setFieldValue(lookup.getSearchField(), "1001");
        main.get().getGlobalState().addBatch(batch);
        IndexingActivity form = Robolectric.buildActivity(IndexingActivity.class).setup().visible().get();
        editor(form, "InvoiceNo").requestFocus();
        StandIn.waitUntil(() -> "ACME Ltd".equals(editor(form, "SupplierName").getText().toString()));
    }

    @Test
    public void aCancelledTaskClosesItsProgressDialog() throws Exception {
        IndexingActivity form = openNew("Invoice", "Supplier invoice").get();
        AsyncTaskWithProgressDialog<Object, Object, Object> task = new AsyncTaskWithProgressDialog<Object, Object, Object>(form, "Lookup supplier") {
            @Override protected Object doInBackground(Object... params) { return null; }
        };
        task.execute();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        task.cancel(false);
        StandIn.waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(progress.isShowing());
    }

    /** Types the text into the field, then moves on to the next one. */
    static void leave(EditText field, String text, EditText next) {
        // Focus is given to the field first, so the later move to next is a real loss of focus on
        // this field.
        field.requestFocus();
        field.setText(text);
        next.requestFocus();
        // Runs the work that the focus change posted to the main looper before the caller checks
        // anything.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Counts the RunDbAction POST requests in StandIn's server request log, so a test can compare
     * the count before and after an action.
     */
    static int lookups() {
        int n = 0;
        List<String> log;
        try {
            log = StandIn.server().getRequestLog();
        } catch (Exception e) {
            // Any failure to read the log becomes an AssertionError, so lookups() declares no
            // checked exception.
            throw new AssertionError(e);
        }
        // Only lines that begin with this method and path count, and other requests are ignored.
        for (String line : log) if (line.startsWith("POST /server/rest/RunDbAction")) n++;
        return n;
    }

    @Test
    public void aListOffersClearAndOtherAndAChangedParentClearsItsDependentList() throws Exception {
        IndexingActivity form = openNew("Invoice", "Supplier invoice").get();
        EditText country = editor(form, "Country"), city = editor(form, "City");
        pickFromList(form, "Country", "Norway");
        pickFromList(form, "City", "Oslo");
        city.performClick();                                  // strict: no Other
        // City's field type is strict, so its dialog must not show the neutral Other button.
        assertNotEquals(View.VISIBLE, button(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        ((ScreenerTagData) country.getTag()).getField().getType().setStrict(false);
        country.performClick();
        // The positive button is enabled because the field's current value, Norway, is
        // preselected.
        assertTrue(button(AlertDialog.BUTTON_POSITIVE).isEnabled());   // the current value is chosen
        button(AlertDialog.BUTTON_NEUTRAL).performClick();    // Other: free text
        ShadowLooper.idleMainLooper();
        AlertDialog other = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(other.getWindow().getDecorView(), EditText.class)).setText("Italy");
        other.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Italy", country.getText().toString());
        assertEquals("", city.getText().toString());         // Oslo is no city of the new country
        assertEquals(items("Rome", "Milan"), pickFromList(form, "City", "Rome"));

        country.performClick();
        // The negative button is Clear, and it also empties the dependent City field.
        button(AlertDialog.BUTTON_NEGATIVE).performClick();   // Clear
        ShadowLooper.idleMainLooper();
        assertEquals("", country.getText().toString());
        assertEquals("", city.getText().toString());
        city.performClick();                                  // no country, no cities
        ShadowLooper.idleMainLooper();
        // With Country empty, the City dialog shows the no-items message instead of a list.
        assertEquals(form.getString(R.string.no_items_to_display),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void timeAndTimestampFieldsArePickedAndThePickerOpensOnTheStoredValue() throws Exception {
        ActivityController<IndexingActivity> c = openNew("Delivery note", "Delivery note");
        IndexingActivity form = c.get();
        editor(form, "DeliveryTime").performClick();
        ShadowLooper.idleMainLooper();
        assertNull(find(picker(form), DatePicker.class));     // a time field shows the time picker only
        pickTime(form, 8, 30);
        assertEquals("08:30", editor(form, "DeliveryTime").getText().toString());

        pickDate(form, "ReceivedAt", 2024, 2, 15);            // date first, then the time
        pickTime(form, 17, 5);
        // The timestamp joins the picked date, where month 2 is March, and the picked time into
        // 2024-03-15 17:05.
        assertEquals("2024-03-15 17:05", editor(form, "ReceivedAt").getText().toString());
        form.onBackPressed();
        c.pause().stop().destroy();

        // A new form with no intent opens on the same current batch and must show the saved
        // timestamp.
        IndexingActivity again = Robolectric.buildActivity(IndexingActivity.class).setup().get();
        assertEquals("2024-03-15 17:05", editor(again, "ReceivedAt").getText().toString());
        editor(again, "ReceivedAt").performClick();
        ShadowLooper.idleMainLooper();
        DatePicker dp = (DatePicker) find(picker(again), DatePicker.class);
        assertEquals(2024, dp.getYear());
        // DatePicker months are zero-based, so 2 means March, the month stored above.
        assertEquals(2, dp.getMonth());
        assertEquals(15, dp.getDayOfMonth());
    }

    @Test
    public void aStoredTimeWithAFractionOfASecondShowsItsOwnMinute() throws Exception {
        IndexingActivity form = openNew("Delivery note", "Delivery note").get();
        Document doc = com.miriria.m.GlobalState.getCurrentBatch().getLastDocument();
        doc.setFieldValue(((ScreenerTagData) editor(form, "DeliveryTime").getTag()).getField(), "08:30:59.900");
        IndexingActivity again = Robolectric.buildActivity(IndexingActivity.class).setup().get();
        assertEquals("08:30", editor(again, "DeliveryTime").getText().toString());
    }

    @Test
    public void numbersOutOfTheirRangeAreMarkedAndReadOnlyFieldsCannotBeEdited() throws Exception {
        IndexingActivity form = openNew("Invoice", "Supplier invoice").get();
        EditText days = editor(form, "PaymentDays"), amount = editor(form, "Amount");
        days.setText("400");                                  // range 0 :: 365
        assertTrue(hasErrorMark(days));
        days.setText("45");
        assertFalse(hasErrorMark(days));
        amount.setText("-12.25");                             // range 0 :: 10000000
        assertTrue(hasErrorMark(amount));
        amount.setText("12.25");
        assertFalse(hasErrorMark(amount));
        assertFalse(editor(form, "CreditLimit").isEnabled()); // read-only
    }

    @Test
    public void aMemoFieldTakesSeveralLines() throws Exception {
        IndexingActivity form = openNew("Invoice", "Supplier invoice").get();
        Screener screener = new Screener((ViewGroup) form.findViewById(R.id.indexing_root_layout));
        assertFalse(screener.createMemoField("Notes").isSingleLine());
        assertTrue(screener.createStringField("Title").isSingleLine());
    }

    /**
     * The static field holds the MainActivity controller shared between openNew, the node-level
     * tests and the restart in the lookup test. Each test that uses it assigns it first.
     */
    static ActivityController<MainActivity> main;

    /** A new batch of this form type, current, with the indexing form open on it. */
    static ActivityController<IndexingActivity> openNew(String docClass, String formType) throws Exception {
        StandIn.loginDemo();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Batch batch = newBatch(AppConfig.getJobs().get(0), docClass, formType);
        addPage(batch, "1");
        // The batch is saved before it is registered, so later loads from its folder find it on
        // disk.
        batch.saveToLocalFile();
        main.get().getGlobalState().addBatch(batch);
        return Robolectric.buildActivity(IndexingActivity.class).setup().visible();
    }

    static Button button(int which) {
        // Assumes the latest dialog is a support AlertDialog, and which selects one of its buttons
        // by the BUTTON_ constant.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    /** The user long-presses the batch's row on the document list and picks Indexing. */
    static ActivityController<IndexingActivity> openFromTheListMenu(Batch batch) {
        // A fresh MainActivity is built, and the long-press is delivered by calling the list's
        // listener directly with a row view taken from the adapter.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.docListView);
        int row = ((MainActivity.ListAdapter) list.getAdapter()).getPosition(batch);
        View rowView = list.getAdapter().getView(row, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, rowView, row, row);
        MainActivityTest.click(ShadowPopupMenu.getLatestPopupMenu(), main.getString(R.string.indexing));
        // The Indexing menu item starts the form with a plain intent, which is replayed to build
        // the activity.
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(IndexingActivity.class, next).setup().visible();
    }

    /**
     * Collects only the direct children of the root layout that are EditText views, in layout
     * order.
     */
    static List<EditText> editors(IndexingActivity form) {
        List<EditText> l = new ArrayList<>();
        ViewGroup root = (ViewGroup) form.findViewById(R.id.indexing_root_layout);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof EditText) l.add((EditText) root.getChildAt(i));
        }
        return l;
    }

    /**
     * Matches the field name held in each editor's ScreenerTagData tag, and throws an
     * AssertionError when no editor has that field.
     */
    static EditText editor(IndexingActivity form, String fieldName) {
        for (EditText e : editors(form)) {
            if (((ScreenerTagData) e.getTag()).getField().getName().equals(fieldName)) return e;
        }
        throw new AssertionError("no editor for " + fieldName);
    }

    static boolean hasErrorMark(EditText e) {
        // getCompoundDrawablesRelative returns start, top, end and bottom, so index 2 is the end
        // drawable that serves as the error mark.
        return e.getCompoundDrawablesRelative()[2] != null;
    }

    /**
     * Looks the field up by name in the document's index class, then reads its value from the
     * document, and throws an AssertionError when the class has no such field.
     */
    static String value(Document doc, String fieldName) {
        for (Field f : doc.getIndexClass().getFields()) {
            if (f.getName().equals(fieldName)) return doc.getFieldValue(f);
        }
        throw new AssertionError("no field " + fieldName);
    }

    static List<String> items(String... s) {
        List<String> l = new ArrayList<>();
        for (String x : s) l.add(x);
        return l;
    }

    /** Taps a list field, answers its items and taps the one with this text (none: leaves it open). */
    static List<String> pickFromList(Activity form, String fieldName, String text) {
        editor((IndexingActivity) form, fieldName).performClick();
        ShadowLooper.idleMainLooper();
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter a = lv.getAdapter();
        List<String> shown = new ArrayList<>();
        // Each item is shown as String.valueOf of the adapter's item, which is what the asserted
        // lists compare against.
        for (int i = 0; i < a.getCount(); i++) shown.add(String.valueOf(a.getItem(i)));
        if (text != null) {
            int i = shown.indexOf(text);
            // The index in the shown list is passed as both the position and the id of the click.
            lv.performItemClick(a.getView(i, null, lv), i, i);
            ShadowLooper.idleMainLooper();
        }
        return shown;
    }

    /** Taps a date field and sets the picker: month 0-based. */
    static void pickDate(FragmentActivity form, String fieldName, int year, int month, int day) {
        editor((IndexingActivity) form, fieldName).performClick();
        ShadowLooper.idleMainLooper();
        View picker = picker(form);
        ((DatePicker) find(picker, DatePicker.class)).updateDate(year, month, day);
        ok(picker);
    }

    /** Sets the time picker on screen and presses OK. */
    static void pickTime(FragmentActivity form, int hour, int minute) {
        View picker = picker(form);
        TimePicker tp = (TimePicker) find(picker, TimePicker.class);
        tp.setHour(hour);
        tp.setMinute(minute);
        ok(picker);
    }

    /**
     * The picker is the DialogFragment with the tag SUBLIME_PICKER, and the test fails when no
     * picker is showing.
     */
    static View picker(FragmentActivity form) {
        DialogFragment f = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("SUBLIME_PICKER");
        assertNotNull("no picker", f);
        return f.getView();
    }

    /**
     * Clicks the first Button in the picker whose text equals the platform OK string, and runs the
     * looper so the value reaches the editor, or fails when no such button exists.
     */
    static void ok(View picker) {
        for (View b : all(picker)) {
            if (b instanceof Button && ((TextView) b).getText().toString()
                    .equals(picker.getContext().getString(android.R.string.ok))) {
                b.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no OK button");
    }

    /**
     * Returns the first view of the given type in all()'s order, with the root checked first, or
     * null when none matches.
     */
    static View find(View root, Class<?> type) {
        for (View v : all(root)) if (type.isInstance(v)) return v;
        return null;
    }

    /**
     * Lists the root and then every descendant depth-first, each child's subtree before the next
     * child.
     */
    static List<View> all(View root) {
        List<View> l = new ArrayList<>();
        l.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) l.addAll(all(((ViewGroup) root).getChildAt(i)));
        }
        return l;
    }
}
