package fi.almedex.android.if2droid.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import fi.almedex.android.if2droid.R;

/**
 * Lets the user type the licence name and key; GuiActivity checks them.
 */
public class LisenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.lisence);
    }
}
