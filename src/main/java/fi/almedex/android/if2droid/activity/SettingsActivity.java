/*
 * Shows the settings screen built from the settings_activity preference XML, and stores its values
 * in the default shared preferences that the rest of the app reads.
 */
package fi.almedex.android.if2droid.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import fi.almedex.android.if2droid.R;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_activity);
    }
}
