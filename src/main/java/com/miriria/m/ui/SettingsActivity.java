package com.miriria.m.ui;

import android.os.Bundle;

import com.miriria.m.AppContext;
import com.miriria.m.R;

/**
 * The settings screen (R.xml.settings), opened from the main menu (previous_activity_class
 * "MAIN") or from the camera ("CAMERA"). Up and Back return to the caller.
 */
public class SettingsActivity extends BaseActionBarActivity {

    /**
     * Which screen opened this one: AppContext.CALLING_IS_MAIN or CALLING_IS_CAMERA.
     */
    protected String previousActivityClass;

    protected int getPreferencesXmlId() {
        return R.xml.settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        previousActivityClass = getIntent().getStringExtra(AppContext.PREVIOUS_ACTIVITY_CLASS);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A recreated activity gets its fragment back from the FragmentManager.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, SettingsFragment.newInstance(getPreferencesXmlId()))
                    .commit();
        }
    }
}
