/*
 * The settings: working folder (main_dir), the unit's address (wifi_ip, wifi_port) and basic mode.
 */
package com.lanbelor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PrefsActivity extends PreferenceActivity {
    /** The app's folder inside the working folder. */
    public static final String PREF_APP_PREFIX = "/aero/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
    }
}
