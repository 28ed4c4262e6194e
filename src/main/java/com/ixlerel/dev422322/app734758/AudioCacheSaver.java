/*
 * Saves one named cache map from a queued background service that stays in the foreground while it
 * works. Each request names a file; the map registered under that name in AudioCacheService is
 * written to the file of the same name in the app's private files, and a local broadcast reports
 * the outcome.
 */
package com.ixlerel.dev422322.app734758;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under the file name of the request to that file, then
 * broadcasts SAVED, or CANCELLED when no such map is registered, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Names the cache file and also keys the map in AudioCacheService; AudioCacheLoader reads the
     * same extra.
     */
    static final String EXTRA_FILENAME = "com.ixlerel.dev422322.app734758.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache services started in the foreground. */
    static Notification foregroundNotification(Context context) {
        // Shared with AudioCacheUpdater, and both post it under the same notification id on the
        // "audio_cache" channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started once per service instance, not per request; onDestroy removes it when the
        // service stops after its queue is drained.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        // With nothing registered under the name, no file is written and any existing file stays
        // as it was.
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.writeTo(getFileStreamPath(filename));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Listeners match on the suffix, e.g. ...AudioCacheSaver.broadcast.SAVED; because the
        // intent carries CATEGORY_DEFAULT, a receiver's filter must list that category to match.
        Intent response = new Intent("com.ixlerel.dev422322.app734758.AudioCacheSaver.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
