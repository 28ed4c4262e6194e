package com.ixlerel.dev422322.app734758;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Whether the network may be used now, and what the settings screen allows for the audio cache.
 */
public final class ConnectionChecker {

    /**
     * These must match the preference keys of the settings screen, since they are read from the
     * default shared preferences.
     */
    static final String KEY_KEEP_CACHE = "keep_cache";
    static final String KEY_AUTO_DOWNLOAD = "auto_download";

    private ConnectionChecker() {
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // False both when there is no active network and when it is not connected yet.
        return network != null && network.isConnected();
    }

    /** Whether downloaded tracks are kept for playing again. */
    public static boolean isCacheAllowed() {
        return setting(KEY_KEEP_CACHE);
    }

    /** Whether queued tracks are downloaded now: allowed in the settings, and online. */
    public static boolean isDownloadAllowed() {
        return setting(KEY_AUTO_DOWNLOAD) && isConnected();
    }

    /**
     * Each setting counts as on until the user turns it off.
     */
    private static boolean setting(String key) {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getInstance()).getBoolean(key, true);
    }
}
