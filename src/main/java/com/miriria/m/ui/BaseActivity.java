package com.miriria.m.ui;

import android.app.Activity;
import android.view.MenuItem;

import com.miriria.m.GlobalState;

/**
 * Base of the full-screen screens without an action bar. The same as BaseActionBarActivity on a
 * plain Activity.
 */
public class BaseActivity extends Activity {

    public static final String TAG = "ITMC";

    public GlobalState getGlobalState() {
        return (GlobalState) getApplication();
    }

    /**
     * The object registered with GlobalState.setIData for this activity's class, or null.
     * Subclasses narrow the return type to their own IData.
     */
    public Object getIData() {
        return getGlobalState().getIData(getClass());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
