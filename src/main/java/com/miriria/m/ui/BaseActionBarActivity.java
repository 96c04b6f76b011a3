package com.miriria.m.ui;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.miriria.m.GlobalState;

/**
 * Base of the screens with an action bar. Gives access to the application's GlobalState and to
 * the data interface registered there for the concrete activity class.
 */
public class BaseActionBarActivity extends AppCompatActivity {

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

    /**
     * The Up arrow closes the screen and returns to the one below it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
