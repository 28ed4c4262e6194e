package com.ixlerel.dev422322.app734758;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings of the audio players: keeping downloads, downloading queued tracks, and how
 * podcasts play.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
