/*
 * Builds editors for the current document's index fields into a view group and runs the index
 * class's DbActions as a queue of lookups against the remote server. The constructor splits
 * node-level actions into pre and post lists, and addField attaches field-level pre and post
 * actions to each editor's tag data. Entering an editor appends its pre actions to
 * currScreenerDbStackList and posts that list to screenerHandler. Leaving an editor replaces the
 * list with its post actions, and finalizeDbActions queues the focused editor's and the node's
 * post actions before saving the batch. executeNextDbAction takes one item per call, execDbAction
 * queries in the background, and a single-row result is copied into the editors and signals the
 * next item.
 */
package com.miriria.m.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miriria.m.AppContext;
import com.miriria.m.GlobalState;
import com.miriria.m.R;
import com.miriria.m.model.Document;
import com.miriria.m.model.index.DbAction;
import com.miriria.m.model.index.DocumentClass;
import com.miriria.m.model.index.Field;
import com.miriria.m.model.index.FieldType;
import com.miriria.m.run.AppConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds index-field editors into one view group and runs the document class's DbActions one at a
 * time from the current queue. The view group's context must be an Activity, and a
 * FragmentActivity for date and time fields.
 */
public class Screener {
    public final ViewGroup viewGroup;
    public final Context ownerContext;
    public ScreenerHandler screenerHandler;
    /**
     * Editors in focus order. getNextEditText, getFilterValue, dbActionSelection and
     * saveFieldValues all walk this list, and each entry must carry a ScreenerTagData tag.
     */
    public ArrayList<EditText> editTextList = new ArrayList<EditText>();
    public boolean isJustStarted = true;
    /**
     * The editor whose post actions finalizeDbActions queues first and which
     * refocusTheCurrentEditText taps again. It must be set before a single-row lookup result
     * arrives.
     */
    public EditText currFocusedEditText = null;
    /**
     * Set when a lookup fails, so the next executeNextDbAction call drops the whole remaining
     * queue instead of running its head. It is reset at the start of each execDbAction.
     */
    private boolean dbActionHasError;
    private InputMethodManager inputManager;
    private Drawable errorIndicator;

    public ArrayList<ScreenerDbStackItem> preScreenerDbStackList = new ArrayList<ScreenerDbStackItem>();
    public ArrayList<ScreenerDbStackItem> postScreenerDbStackList = new ArrayList<ScreenerDbStackItem>();
    /**
     * Live queue shared by entry, exit, finalize and the handler. Items run from index 0 and are
     * removed once considered.
     */
    public ArrayList<ScreenerDbStackItem> currScreenerDbStackList = new ArrayList<ScreenerDbStackItem>();

    private DocumentClass currentIndexClass;

    public Screener(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
        ownerContext = viewGroup.getContext();
        errorIndicator = ownerContext.getResources().getDrawable(R.drawable.ic_error_black_24dp);
        inputManager = (InputMethodManager) ownerContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        currentIndexClass = GlobalState.getCurrentBatch().getLastDocument().getIndexClass();

        // The cast requires the view group's context to be an Activity. The soft keyboard starts
        // hidden.
        Window window = ((Activity) ownerContext).getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        screenerHandler = new ScreenerHandler(this);

        // Only NODE_PRE and NODE_POST actions are kept here. Field-level triggers are attached per
        // editor in addField, and any other trigger is ignored.
        for (DbAction dbAction : currentIndexClass.getDbActions()) {
            if(dbAction.getTriggerAction() == DbAction.TriggerAction.NODE_PRE) {
                preScreenerDbStackList.add(new ScreenerDbStackItem(dbAction));
            } else if(dbAction.getTriggerAction() == DbAction.TriggerAction.NODE_POST) {
                postScreenerDbStackList.add(new ScreenerDbStackItem(dbAction));
            }
        }
    }

    /**
     * Appends the editor's field-level pre actions without clearing, stamps each with the editor's
     * current text, then posts the queue. Post actions left by the previous exit stay ahead:
     * leaving a field with post action P and entering one with pre action Q gives [P, Q]. The same
     * item objects are reused on every visit, so their lastSearchStr persists. An editor without a
     * field is ignored.
     */
    public void onEnterDbActionProcessing(ScreenerTagData screenerTagData, String fieldText) {
        if (screenerTagData.getField() == null) return;
        for(ScreenerDbStackItem screenerDbStackItem : screenerTagData.preScreenerDbStackList) {
            screenerDbStackItem.fieldText = fieldText;
            currScreenerDbStackList.add(screenerDbStackItem);
        }
        wakeUpDbStack(currScreenerDbStackList);
    }

    /**
     * Clears the queue and fills it with the field's post actions, stamped with the text being
     * left. Nothing is posted here, so they wait for the next wakeUpDbStack, such as the one in
     * onEnterDbActionProcessing.
     */
    public void onExitDbActionProcessing(ScreenerTagData screenerTagData, String fieldText) {
        if (screenerTagData.getField() == null) return;
        currScreenerDbStackList.clear();
        for(ScreenerDbStackItem screenerDbStackItem : screenerTagData.postScreenerDbStackList) {
            screenerDbStackItem.fieldText = fieldText;
            currScreenerDbStackList.add(screenerDbStackItem);
        }
    }

    /**
     * Set together with currentITable only when a lookup returns several rows, just before
     * DbSelectorActivity is started.
     */
    public DbAction currentDbAction;
    public DbAction.ITable currentITable;
    /**
     * The search field's stored value, captured on the background thread for each lookup.
     */
    public String currentSearchFieldValue;

    /**
     * Runs one lookup in an AsyncTaskWithProgressDialog titled with the action's name. The
     * background step reads only from the document, so callers save editor text to it first.
     */
    private void execDbAction(final DbAction dbAction) {
        dbActionHasError = false;
        new AsyncTaskWithProgressDialog<Object, Object, Object>(ownerContext, dbAction.getName()) {
            DbAction.Response response;
            String searchString;

            // Parses the stored string with the field's type and the screen locale. If parsing
            // throws, the raw string is sent instead, so a bad value still reaches the server as
            // text.
            private void addFieldValue(Map<Field, Object> valuesMap, Field field) {
                String strFieldValue = GlobalState.getCurrentBatch().getLastDocument().getFieldValue(field);
                try {
                    valuesMap.put(field, field.getType().getParsedValueAsObject(strFieldValue, getLocale()));
                } catch(Exception e) {
                    valuesMap.put(field, strFieldValue);
                }
            }

            @Override protected Object doInBackground(Object... params) {
                Document document = GlobalState.getCurrentBatch().getLastDocument();
                currentSearchFieldValue = document.getFieldValue(dbAction.getSearchField());
                HashMap<Field, Object> params2 = new HashMap<Field, Object>();
                if(dbAction.isCustomSQL()) { // If they use custom SQL expression, then we send all fields as params to server.
                    searchString = document.getFieldValue(dbAction.getSearchField());
                    for(Field fieldToSend : document.getIndexClass().getFields()) {
                        addFieldValue(params2, fieldToSend);
                    }
                } else {
                    // Otherwise only the search field itself is sent, keyed by its Field.
                    Field fieldToSend = dbAction.getSearchField();
                    searchString = document.getFieldValue(fieldToSend);
                    addFieldValue(params2, fieldToSend);
                }
                // Any failure of the remote call becomes a null response, which onPostExecute
                // treats as an error.
                try {
                    response = AppConfig.getRemote().runDbAction(dbAction, params2);
                } catch(Exception e) {
                    response = null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                DbAction.ITable table;
                if(response != null) {
                    table = DbAction.getResponseAsTable(response);
                    // With no rows, a non-blank search value marks the search field invalid, and
                    // any rows clear the mark. A blank or whitespace-only search with no rows
                    // leaves the mark as it was, and actions that do not validate never touch it.
                    if(table.getRowCount() == 0) {
                        if(dbAction.isValidateField() && searchString.trim().length() > 0) {
                            GlobalState.getCurrentBatch().getLastDocument().setFieldMarkedInvalid(dbAction.getSearchField(), true);
                        }
                    } else if(dbAction.isValidateField()){
                        GlobalState.getCurrentBatch().getLastDocument().setFieldMarkedInvalid(dbAction.getSearchField(), false);
                    }
                    // Only a single row is applied and advances the queue at once. Several rows
                    // hand the choice to DbSelectorActivity under request code
                    // NEXT_DBACTION_MSG, and zero rows leave the rest of the queue waiting.
                    if(table.getRowCount() == 1) {
                        dbActionSelection(dbAction, 0, table);
                        refocusTheCurrentEditText();
                        signalNextDbAction();
                    } else if(table.getRowCount() > 1) {
                        currentDbAction = dbAction;
                        currentITable = table;
                        Intent intent = new Intent(ownerContext, DbSelectorActivity.class);
                        ((Activity) ownerContext).startActivityForResult(intent, AppContext.NEXT_DBACTION_MSG);
                    }
                    // Writes editor text, including any row just copied in, back to the document.
                    // This runs for zero, one or several rows.
                    saveFieldValues(GlobalState.getCurrentBatch().getLastDocument());
                } else {
                    // A null response marks the search field invalid and sets dbActionHasError.
                    // The queue is not advanced here, and the next executeNextDbAction call clears
                    // it.
                    GlobalState.getCurrentBatch().getLastDocument().setFieldMarkedInvalid(dbAction.getSearchField(), true);
                    dbActionHasError = true;
                    AlertDialog dialog = new AlertDialog.Builder(ownerContext).create();
                    dialog.setTitle(dbAction.getName());
                    dialog.setMessage(ownerContext.getString(R.string.dbaction_error));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, ownerContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Copies one row into the editors. For each column, every field mapped from that column name
     * gets the cell's toString() in each editor bound to that same Field instance. With columns
     * CODE and NAME where only NAME maps to a field on screen, only that editor changes.
     */
    public void dbActionSelection(DbAction dbAction, int row, DbAction.ITable table) {
        if(table.getColumnCount() > 0) {
            for(int i=0; i < table.getColumnCount(); i++) {
                for(Field field : dbAction.fieldsFromColumn(table.getColumnName(i))) {
                    if (field == null) continue;
                    for (EditText ed : editTextList) {
                        if(((ScreenerTagData)ed.getTag()).getField() == field) {
                            ed.setText(table.getValueAt(row, i).toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Null or empty text never runs. lastSearchStr starts as "", so the first non-empty text
     * always runs. After that, the same text, such as "A12" twice, is skipped only when the action
     * is exec-on-change-only.
     */
    private boolean mustExecuteDbAction(ScreenerDbStackItem screenerDbStackItem) {
        if ( screenerDbStackItem.fieldText == null || screenerDbStackItem.fieldText.isEmpty()) {
            return false;
        }
        if (screenerDbStackItem.fieldText.equals(screenerDbStackItem.lastSearchStr)) {
            if( screenerDbStackItem.dbAction.isExecOnValueChangeOnly()) {
                // Value is unchanged and the DbAction runs only on change, so skip it
                return false;
            } else {
                // The dbAction can be executed as many times as possible
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Handles only the head item per call: it is run or skipped, then removed either way. The
     * lookup is asynchronous, so lastSearchStr is recorded when the lookup starts, not when it
     * succeeds.
     */
    public void executeNextDbAction(ArrayList<ScreenerDbStackItem> screenerDbStackList) {
        if(dbActionHasError) {
            screenerDbStackList.clear();
        } else  if (screenerDbStackList.size() > 0) {
            ScreenerDbStackItem screenerDbStackItem = screenerDbStackList.get(0);
            if(mustExecuteDbAction(screenerDbStackItem)) {
                // Editor text is saved first because the background lookup reads its search value
                // from the document.
                saveFieldValues(GlobalState.getCurrentBatch().getLastDocument());
                execDbAction(screenerDbStackItem.dbAction);
                screenerDbStackItem.lastSearchStr = screenerDbStackItem.fieldText;
            }
            screenerDbStackList.remove(0);
        }
    }

    /**
     * Posts the queue again only if items remain, so an empty queue sends no message.
     */
    public void signalNextDbAction() {
        if(currScreenerDbStackList.size() > 0) {
            wakeUpDbStack(currScreenerDbStackList);
        }
    }

    /**
     * The message carries the list itself, not a copy, so items added before the handler runs are
     * seen. sendMessage only enqueues, so screenerHandler handles code 999 later on its looper,
     * not inside this call.
     */
    public void wakeUpDbStack(ArrayList screenerDbStackList) {
        Message msg = Message.obtain();
        msg.what = 999;
        msg.obj = screenerDbStackList;
        screenerHandler.sendMessage(msg);
    }

    /**
     * Returns the editor after et in editTextList, or null if et is last or not in the list. With
     * three editors, index 1 gives index 2 and index 2 gives null.
     */
    private EditText getNextEditText(EditText et) {
        int currentTagIndex = editTextList.indexOf(et);
        if(currentTagIndex > -1) {
            if (currentTagIndex == editTextList.size() - 1) {
                return null;
            } else {
                return editTextList.get(currentTagIndex + 1);
            }
        }
        return null;
    }

    /**
     * A bold label marks a required field. Nothing happens for null tag data or a missing label.
     */
    private void adjustFieldIsRequired(ScreenerTagData std) {
        if(std!= null) {
            Field f = std.getField();
            if (f.isRequired()) {
                TextView tv = std.getLabelTextView();
                if (tv != null) {
                    tv.setTypeface(null, Typeface.BOLD);
                }
            }
        }
    }

    public void hideKeyboard(View v) {
        if(inputManager != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * This toggles, so calling it while the keyboard is showing hides it.
     */
    public void showKeyboard() {
        if(inputManager != null) {
            inputManager.toggleSoftInput(0, 0);
        }
    }

    /**
     * Chooses an editor class from the field's data type, binds it to the field, attaches
     * field-level actions, adds a divider and loads the document's value. An unlisted data type
     * throws, and the new editor must already carry a ScreenerTagData tag.
     */
    public EditText addField(Field field, final int dividerColor) {
        String label = field.getDisplayLabel();
        if(label.isEmpty()) {
            label = field.getName();
        }
        EditText et = null;
        switch (field.getType().getDataType()) {
            case CHAR:
                if(field.getType().isList()) {
                    et = new ScreenerListDialog(this, label);
                } else {
                    et = createStringField(label);
                }
                break;
            case INTEGER:
                et = createIntegerField(label);
                break;
            // A DATETIME or TIMESTAMP format with only a date gets a date picker and one with only
            // a time gets a time picker. A format with both or neither gets both.
            case DATETIME:
            case TIMESTAMP:
                if(field.getType().dateFormatIncludesDate() && !field.getType().dateFormatIncludesTime()) {
                    et = new ScreenerDateTimeDialog(this, label, true, false);
                } else if(!field.getType().dateFormatIncludesDate() && field.getType().dateFormatIncludesTime()) {
                    et = new ScreenerDateTimeDialog(this, label, false, true);
                } else {
                    et = new ScreenerDateTimeDialog(this, label, true, true);
                }
                break;
            case DATE:
                et = new ScreenerDateTimeDialog(this, label, true, false);
                break;
            case TIME:
                et = new ScreenerDateTimeDialog(this, label, false, true);
                break;
            case DOUBLE:
                et = createDoubleField(label);
                break;
            default:
                throw new RuntimeException("Unknown data type");
        }
        if ( et != null) {
            ScreenerTagData screenerTagData = (ScreenerTagData)et.getTag();
            screenerTagData.setField(field);
            // Field-level actions are matched by the search field's identity. FIELD_PRE ones run
            // on entering this editor and FIELD_POST ones on leaving it.
            for(DbAction dbAction : currentIndexClass.getDbActions()) {
                if(dbAction.getSearchField() == field) {
                    if(dbAction.getTriggerAction() == DbAction.TriggerAction.FIELD_PRE) {
                        screenerTagData.preScreenerDbStackList.add(new ScreenerDbStackItem(dbAction));
                    } else if(dbAction.getTriggerAction() == DbAction.TriggerAction.FIELD_POST) {
                        screenerTagData.postScreenerDbStackList.add(new ScreenerDbStackItem(dbAction));
                    }
                }
            }
            // The divider is 50 pixels tall and fills the parent's width.
            createDivider(50, dividerColor);
            adjustFieldIsRequired(screenerTagData);
            et.addTextChangedListener(new ScreenerTextWatcher(this, et, errorIndicator));
            String fieldValue = GlobalState.getCurrentBatch().getLastDocument().getFieldValue(field);
            // Picker-backed types also seed the tag data's date, so the picker opens on the stored
            // value. An unparsable value gives null.
            switch (field.getType().getDataType()) {
                case DATETIME:
                case TIMESTAMP:
                    screenerTagData.setDateTime(getFieldDate(field, fieldValue));
                    break;
                case DATE:
                    screenerTagData.setDate(getFieldDate(field, fieldValue));
                    break;
                case TIME:
                    screenerTagData.setTime(getFieldDate(field, fieldValue));
                    break;
            }
            // An empty stored value shows the field's default instead. The string goes through
            // convertStringValue with its first flag true, while saveFieldValues passes false when
            // storing it back.
            String valueToShow = fieldValue.isEmpty() ? field.getDefaultValue() : fieldValue;
            et.setText(field.getType().convertStringValue(valueToShow, true, false));
            if (field.isReadOnly()) {
                et.setEnabled(false);
            }
        }
        setupViewPaddingAndR2L(et);
        return et;
    }

    /**
     * Parses with a null locale. Any exception, including a parsed value that is not a Date,
     * yields null.
     */
    private Date getFieldDate(Field field, String strValue) {
        try {
            return (Date)field.getType().getParsedValueAsObject(strValue, null);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Rebuilds the queue as the focused editor's post actions followed by the node-level post
     * actions, then posts it. Because posting only enqueues, the batch is written to the local
     * file before any queued action has run. With nothing queued, editor text is saved first.
     */
    public void finalizeDbActions() {
        currScreenerDbStackList.clear();
        if(currFocusedEditText != null) {
            currScreenerDbStackList.addAll(((ScreenerTagData)currFocusedEditText.getTag()).postScreenerDbStackList);
        }
        for(ScreenerDbStackItem screenerDbStackItem : postScreenerDbStackList) {
            // Node-level actions search with the saved value of their search field.
            screenerDbStackItem.fieldText = GlobalState.getCurrentBatch().getLastDocument().getFieldValue(screenerDbStackItem.dbAction.getSearchField());
        }
        currScreenerDbStackList.addAll(postScreenerDbStackList);
        if(currScreenerDbStackList.size() > 0) {
            wakeUpDbStack(currScreenerDbStackList);
            GlobalState.getCurrentBatch().saveToLocalFile();
        } else {
            saveFieldValues(GlobalState.getCurrentBatch().getLastDocument());
            GlobalState.getCurrentBatch().saveToLocalFile();
        }
    }

    /**
     * After 100 ms, sends a synthetic down-then-up touch at (0,0) to the focused editor, so it
     * reacts as if tapped again. The Handler is bound to the calling thread's looper.
     */
    private void refocusTheCurrentEditText() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                currFocusedEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                currFocusedEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 100);
    }

    private final static int START_PADDING = 10;

    /**
     * On API 17 and later, text starts at the view's start edge and its direction follows the
     * locale, so right-to-left locales align right. Older versions are left unchanged.
     */
    public static void setupViewPaddingAndR2L(View v) {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            v.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            v.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }
    }

    /**
     * Empty text adds no view and returns null. Otherwise the label is appended to the view group.
     */
    public TextView createLabel(String text) {
        if(text.equals("")) {
            return null;
        }
        TextView tv = new TextView(ownerContext);
        tv.setText(text);
        setupViewPaddingAndR2L(tv);
        viewGroup.addView(tv);
        return tv;
    }

    public CheckBox createCheckBox(String text) {
        CheckBox cb = new CheckBox(ownerContext);
        cb.setText(text);
        // Hides the keyboard whenever the check box gains or loses focus.
        cb.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                hideKeyboard(v);
            }
        });
        viewGroup.addView(cb);
        return cb;
    }

    public EditText createStringField(String label) {
        return new ScreenerStringEditText(this, label, true);
    }

    public EditText createPasswordField(String label) {
        return new ScreenerPasswordEditText(this, label);
    }

    public EditText createMemoField(String label) {
        return new ScreenerMemoEditText(this, label);
    }

    public EditText createIntegerField(String label) {
        return new ScreenerIntegerEditText(this, label);
    }

    public EditText createDoubleField(String label) {
        return new ScreenerDoubleEditText(this, label);
    }

    /**
     * The label goes above the button only when it is non-empty. A null transformation method
     * shows the text exactly as given.
     */
    public Button createButton(String label, String text) {
        createLabel(label);
        Button button = new Button(ownerContext);
        button.setTransformationMethod(null);
        button.setText(text);
        viewGroup.addView(button);
        return button;
    }

    public void createDivider(int dividerHeight, int dividerColor) {
        ImageView divider = new ImageView(ownerContext);
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
        divider.setBackgroundColor(dividerColor);
        viewGroup.addView(divider);
    }

    /**
     * Only dynamic lists have a filter value: the current text of the first editor bound to the
     * filter field. Returns null when the field is not a dynamic list or no editor shows its
     * filter field.
     */
    public String getFilterValue(Field field) {
        if(field.isDynamicList()) {
            Field filterField = field.getFilterField();
            for (EditText ed : editTextList) {
                if(((ScreenerTagData)ed.getTag()).getField() == filterField) {
                    return ed.getText().toString();
                }
            }
        }
        return null;
    }

    /**
     * Clears each editor whose field filters on filterField, and for dynamic lists recurses to
     * clear their dependants too. If A filters B, and B is a dynamic list that filters C, a change
     * to A empties B and then C.
     */
    public void filterFieldIsChanged(Field filterField) {
        for (EditText ed : editTextList) {
            ScreenerTagData std = (ScreenerTagData)ed.getTag();
            Field field = std.getField();
            if(field.getFilterField() == filterField) {
                ed.setText("");
                if(field.isDynamicList()) {
                    filterFieldIsChanged(field);
                }
            }
        }
    }

    public void gotoNextField(EditText fromEditText) {
        EditText et = getNextEditText(fromEditText);
        if (et != null) {
            et.requestFocus();
        }
    }

    /**
     * Formats with the screen locale, the same one used to parse values for lookups.
     */
    public String getDateString(FieldType fieldType, Date date) {
        return fieldType.getValueAsString(date, getLocale());
    }

    public Locale getLocale() {
        return ownerContext.getResources().getConfiguration().locale;
    }

    public void saveFieldValues(Document document) {
        // The first pass writes every editor's text and clears the invalid mark of every value
        // that changed (a lookup's mark stays with the value it was found for), so the list pass
        // below reads the new values.
        for(EditText ed : editTextList) {
            ScreenerTagData std = (ScreenerTagData)ed.getTag();
            String strValue = ed.getText().toString();
            strValue = std.getField().getType().convertStringValue(strValue, false, false);
            // The trimmed editor value is compared with the stored value, so "abc " against a
            // stored "abc" counts as unchanged and keeps any invalid mark.
            boolean changed = !strValue.trim().equals(document.getFieldValue(std.getField()));
            document.setFieldValue(std.getField(), strValue);
            if (changed) document.setFieldMarkedInvalid(std.getField(), false);
        }
        // Keeps each list field's stored list item in step with its value. If the value still
        // equals the stored item's text, nothing changes. Otherwise the item is cleared and set
        // again only when the value matches an entry among the values filtered by getFilterValue:
        // value "Red" with stored item "Blue" clears the item, then stores the "Red" entry if the
        // filtered list has one.
        for(EditText ed : editTextList) {
            Field field = ((ScreenerTagData)ed.getTag()).getField();
            if(field.isList()) {
                String strValue = document.getFieldValue(field);
                String strListItemValue = document.getFieldListItemValue(field);
                FieldType.ListItem matchListItem = null;
                for (FieldType.ListItem item : field.getValues(getFilterValue(field))) {
                    if (item.toString().equals(strValue)) {
                        matchListItem = item;
                        break;
                    }
                }
                String fieldValue = matchListItem != null ? matchListItem.toString() : "";
                if (!strValue.equals(strListItemValue)) { // value no longer matches the stored list item, so replace it
                    document.setFieldListItemValue(field, null);
                    if (strValue.equals(fieldValue) && matchListItem != null) {
                        document.setFieldListItemValue(field, field.createFieldListItem(matchListItem));
                    }
                }
            }
        }
    }
}
