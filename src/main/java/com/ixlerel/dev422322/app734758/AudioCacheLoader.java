package com.ixlerel.dev422322.app734758;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file of the request into a new map and registers it with
 * {@link AudioCacheService#registerCacheMap} under the file's name, then broadcasts LOADED, or
 * FILE_NOT_FOUND, or ERROR, with the request's file name and merge flag.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev422322.app734758.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // A file in the app's private files directory; the name must have no path separator.
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(file));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The result is the last part of the action, so a receiver registers one action per
        // outcome.
        Intent response = new Intent("com.ixlerel.dev422322.app734758.AudioCacheLoader.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        // Returned unchanged, so the receiver knows what to do with the loaded map.
        response.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
