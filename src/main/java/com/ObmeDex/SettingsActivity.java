/*
 * Shows a preference screen built from the settings XML resource, added once the base onCreate has
 * run.
 */
package com.ObmeDex;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the settings of res/xml/settings.xml.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
