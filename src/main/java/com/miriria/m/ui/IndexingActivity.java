/*
 * Shows an indexing form for the last document of the current batch and carries sticky field
 * values from one session to the next. onCreate builds one EditText per visible field through a
 * Screener, fills sticky fields from a StickyValueStorage kept as JSON in the preferences, and
 * publishes an IData so DbSelectorActivity can reach the Screener. Field values reach the document
 * through finalizeScreener. That happens either before the upload menu action or in onPause when
 * the activity finishes any other way. onPause always writes sticky values back, keyed by user
 * uuid, job instance id, index class name and field name.
 */
package com.miriria.m.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miriria.m.AppContext;
import com.miriria.m.GlobalState;
import com.miriria.m.R;
import com.miriria.m.model.Batch;
import com.miriria.m.model.index.Field;
import com.miriria.m.run.AppConfig;
import com.miriria.m.util.StickyValueStorage;
import com.owlike.genson.Genson;

import java.util.ArrayList;
import java.util.List;

public class IndexingActivity extends BaseActionBarActivity implements
        CheckForUploadCallback<Batch> {
    private List<Pair<EditText, Field>> mStickyEditTextList;
    private Screener screener;
    private StickyValueStorage mStickyStorage;
    /**
     * Set once the batch has gone to the upload, so onPause does not finalize the screener a
     * second time.
     */
    private boolean mHandedToUpload = false;
    public DbSelectorActivity.IData iData;

    public IndexingActivity() {
        mStickyEditTextList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.indexing);

        // The anonymous IData reads the screener field on each call, so it returns the Screener
        // built further down even though the IData is created first.
        iData = new DbSelectorActivity.IData() {
            @Override
            public Screener getScreener() {
                return screener;
            }
        };
        // notify DbSelectorActivity
        getGlobalState().setIData(DbSelectorActivity.class, iData);

        // Load sticky values store
        final String sticky_save = AppContext.getPreferences().getString(AppContext.PREF_STICKY_VALUES, "");
        // An empty or absent preference starts a fresh store; otherwise the JSON written by
        // onPause is turned back into the store.
        if (sticky_save == null || sticky_save.isEmpty()) {
            mStickyStorage = new StickyValueStorage();
        } else {
            Log.d("sticky_values", "Load: " + sticky_save);
            mStickyStorage = new Genson().deserialize(sticky_save, StickyValueStorage.class);
        }

        LinearLayout root_layout = (LinearLayout) findViewById(R.id.indexing_root_layout);
        // Get background color if available
        Drawable bg_drawable = root_layout.getBackground();
        // A background that is not a ColorDrawable, including no background at all, gives
        // transparent as the colour passed to each field.
        int bg_color = (bg_drawable instanceof ColorDrawable) ? ((ColorDrawable) bg_drawable)
                .getColor() : Color.TRANSPARENT;

        screener = new Screener(root_layout);
        String login;
        // Without a signed-in user the sticky key uses an empty login, the same fallback onPause
        // uses, so loads and saves use matching keys.
        if (AppConfig.getUser() != null)
            login = AppConfig.getUser().getUuid();
        else
            login = "";
        for (Field field : GlobalState.getCurrentBatch().getLastDocument().getIndexClass().getFields()) {
            if (field.isHidden())
                continue;
            // add field
            EditText editText = screener.addField(field, bg_color);

            // Load sticky value
            if (field.isSticky()) {
                mStickyEditTextList.add(new Pair<>(editText, field));
                final String job_id = "" + GlobalState.getCurrentBatch().getJob().getInstanceId();
                final String indexclass_name = GlobalState.getCurrentBatch().getLastDocument().getIndexClass().getName();
                // A sticky value only fills a field the screener left empty, so text the screener
                // already put in the field wins.
                if (editText.getText().toString().isEmpty()) {
                    editText.setText(mStickyStorage.load(login, job_id, indexclass_name, field.getName()));
                }
            }
        }

        if (getGlobalState().indexingFirstTime) {
            getGlobalState().indexingFirstTime = false;
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.indexing, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // NEXT_DBACTION_MSG makes the screener move on to its next database action; other
            // request codes, the result code and the data are ignored.
            case AppContext.NEXT_DBACTION_MSG: {
                // ask screener to get next dbs selected action
                screener.signalNextDbAction();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_indexing_cloud) {
            // Field values and database actions are written into the document before the upload
            // check, because the callback finishes the activity.
            finalizeScreener();
            AppContext.checkForUpload(this, GlobalState.getCurrentBatch(), this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void checkForUploadCallback(Batch param) {
        // Marked before finish so the onPause that follows skips finalizing a batch already handed
        // over.
        mHandedToUpload = true;
        getGlobalState().upload(param);
        // DocViewerActivity should also be closed then
        setResult(getGlobalState().CLOSE_DOCVIEWER_AFTER_UPLOAD);
        finish();
    }

    @Override
    public void onPause() {
        // A batch handed to the upload was saved before it; the upload deletes it once sent.
        if (isFinishing() && !mHandedToUpload) {
            finalizeScreener();
        }
        super.onPause();

        // Save sticky values
        String login;
        if (AppConfig.getUser() != null)
            login = AppConfig.getUser().getUuid();
        else
            login = "";
        // The key parts are read again from the current batch, so they must still resolve while
        // pausing; each sticky field's current text overwrites its stored value.
        final String job_id = "" + GlobalState.getCurrentBatch().getJob().getInstanceId();
        final String indexclass_name = GlobalState.getCurrentBatch().getLastDocument().getIndexClass().getName();
        for (Pair<EditText, Field> pair : mStickyEditTextList) {
            mStickyStorage.saveValue(login, job_id, indexclass_name, pair.second.getName(),
                    pair.first.getText().toString());
        }
        final String sticky_save = new Genson().serialize(mStickyStorage);
        Log.d("sticky_values", "Save: " + sticky_save);
        // The whole store is written back as one JSON string with apply, so the write completes in
        // the background.
        AppContext.getPreferences().edit().putString(AppContext.PREF_STICKY_VALUES, sticky_save).apply();
    }

    private void finalizeScreener() {
        // Copies the edited values into the last document of the current batch, then has the
        // screener finalize its pending database actions.
        screener.saveFieldValues(GlobalState.getCurrentBatch().getLastDocument());
        screener.finalizeDbActions();
    }
}
