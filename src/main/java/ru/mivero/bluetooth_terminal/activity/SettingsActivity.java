/*
 * Settings screen inflated from R.xml.settings_activity. Its values are stored in the default
 * SharedPreferences, where Utils.getPrefence and getBooleanPrefence read them.
 */
package ru.mivero.bluetooth_terminal.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import ru.mivero.bluetooth_terminal.R;

public class SettingsActivity extends SherlockPreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_activity);
    }
}
