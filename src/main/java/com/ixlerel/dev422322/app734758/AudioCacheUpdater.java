/*
 * Records a download in a cache file from a queued service kept in the foreground with the saver's
 * notification. It prefers the map already registered for that file name, else reads the file,
 * else starts an empty map of the default size. After the one item is changed the whole map is
 * written back, so a registered map is changed in memory as well as on disk.
 */
package com.ixlerel.dev422322.app734758;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the item KEY gets the
 * file PATH, kept and DOWNLOADED. Then broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A missing file is not an error: the item becomes the only entry of a new map. A
                // file that exists but fails to parse makes readFrom throw, and the broadcast says
                // ERROR.
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Each setter creates the item when the key is new. A map read from the file has no
            // service callback, so setStatus notifies no one in that case.
            map.setFilePath(key, intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Written even when the map came from the registry, so file and live map agree
            // afterwards.
            map.writeTo(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent response = new Intent("com.ixlerel.dev422322.app734758.AudioCacheUpdater.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are echoed back so a listener can tell which key, path and file
        // were recorded.
        response.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
