package com.ixlerel.dev422322.app734758;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast play mode; no row of the settings screen sets it, so it reads its default.
 */
public final class PodcastPreferences {

    static final String KEY_DOWNLOAD_BEFORE_PLAYING = "download_before_playing";

    private PodcastPreferences() {
    }

    public static PlayerType getDefaultPlayMode(Context context) {
        // An unset or false value gives STREAM; only a stored true gives DOWNLOAD.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DOWNLOAD_BEFORE_PLAYING, false)
                ? PlayerType.DOWNLOAD : PlayerType.STREAM;
    }
}
