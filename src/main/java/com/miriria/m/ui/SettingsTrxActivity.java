package com.miriria.m.ui;

import com.miriria.m.R;

/**
 * The settings screen of an external call (R.xml.settings_trx, the trx_* preferences), opened
 * from the camera while GlobalState.isExternalCall().
 */
public class SettingsTrxActivity extends SettingsActivity {

    @Override
    protected int getPreferencesXmlId() {
        return R.xml.settings_trx;
    }
}
