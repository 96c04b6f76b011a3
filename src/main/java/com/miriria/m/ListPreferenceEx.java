/*
 * A ListPreference that calls notifyChanged after every setValue, so anything bound to the
 * preference, such as a summary showing the chosen entry, refreshes even when the value is changed
 * from code.
 */
package com.miriria.m;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ListPreferenceEx extends ListPreference {
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ListPreferenceEx(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ListPreferenceEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListPreferenceEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreferenceEx(Context context) {
        super(context);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Runs after the value is stored, so listeners that rebind read the new value.
        notifyChanged();
    }
}
