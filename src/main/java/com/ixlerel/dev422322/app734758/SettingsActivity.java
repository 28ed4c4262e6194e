package com.ixlerel.dev422322.app734758;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings of the audio players: keeping downloads and downloading queued tracks.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * PreferenceActivity loads its rows from R.xml.settings through this deprecated call.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
