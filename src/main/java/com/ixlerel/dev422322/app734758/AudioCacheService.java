/*
 * Keeps a table of audio downloads (AudioCacheMap) for each named cache file and drives four
 * helper services through intents. FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write a named cache file, and AudioCacheUpdater records downloads that
 * finished for a cache that is no longer selected. Their results come back as local broadcasts to
 * inner receivers, which update currentMap and re-broadcast AudioCache events to the app. Status
 * changes on the current map go through mapCallback into lastChangeTime, and a save runs when that
 * is newer than lastSaveTime. A foreground notification stays up while foregroundCount is above
 * zero, and the static cacheMaps registry lets maps outlive a service instance.
 */
package com.ixlerel.dev422322.app734758;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * complex object IS stored in static variable, others are reconstructed in onCreate method
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheRequest {
    /**
     * Channel id used both by the channel created in onCreate on Android 8.0+ and by the
     * notification builder, so the two must use the same string or notifications would target a
     * channel that does not exist.
     */
    private static final String CHANNEL_ID_AUDIO_CACHE = "audio_cache";

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager: onCreate registers one only when its field is null, and onDestroy
     * unregisters it and sets the field back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate and used by the PROGRESS handler to re-post the download notification in
     * place under the foreground id.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so every update changes this one
     * builder, and text or progress set for one download remain until a later call overwrites
     * them.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented once per download that enqueueing starts, and decremented when a
     * queued download finishes, is cancelled or fails. It is clamped at zero, and the foreground
     * notification is removed only when it reaches zero.
     */
    private int foregroundCount;

    /**
     * Names the cache file whose map is currentMap. Empty means nothing is selected yet, which
     * makes switchToCache keep the current items in the newly chosen cache. It also tags each
     * download request so the receivers can tell whether a result belongs to the selected cache.
     */
    private String currentFileName = "";             // currently selected
    /**
     * Non-empty while a save of that name is running. startSaving refuses a second save of the
     * same name, and the saver receiver ignores broadcasts for any other name, then clears this on
     * SAVED, CANCELLED or ERROR. onCreate and onDestroy reset it to empty.
     */
    private String savingFileName;                 // currently saving
    /**
     * Works the same way as savingFileName, for loads: loadCache skips a name that is already
     * loading, and loader CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are acted on only for
     * this name.
     */
    private String loadingFileName;                // currently loading
    /**
     * When non-empty, whichever saver broadcast ends the current save starts loading this name,
     * and loadCache clears it once that load starts.
     */
    private String pendingFileName = "";             // pending, will be loaded after current saving

    /**
     * Wall-clock time of the last change to the current map. mapCallback sets it on every status
     * change, and the loader receiver sets it after a load or a merge.
     */
    private long lastChangeTime;
    /**
     * Compared with lastChangeTime by hasUnsavedChanges. Only a SAVED broadcast for savingFileName
     * moves it forward, and then only to savingStartTime.
     */
    private long lastSaveTime;
    /** When the current save started; a SAVED result counts the changes before it as saved. */
    private long savingStartTime;

    /**
     * URIs whose download this service started, or saw begin, and whose outcome has not yet
     * arrived. The set is created on first add and set back to null when it empties, so every
     * reader checks for null first. Membership decides whether a finished, cancelled or failed
     * download lowers foregroundCount.
     */
    private Set<String> pendingDownloads;

    /**
     * Static registry from cache file name to map, so maps outlive one service instance.
     * startSaving registers the map under its name before sending only that name to the saver.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Receives the outcome of file deletes done by the map and turns it into a DELETED broadcast,
     * or into an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public void onFileDeleteResult(@NonNull String link, @NonNull String path, boolean success) {
            if (success) {
                broadcastDeleted(link, path);
            } else {
                broadcastErrorMessage(link, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts as an empty map so the public methods work before any cache file is selected.
     * onCreate replaces it when it is null or AudioCacheMap.EMPTY, and onDestroy sets it to null,
     * after which the public methods that read it return their empty or false result.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Attached as cacheServiceCallback to whichever map becomes current. Every status change
     * stamps lastChangeTime, which is what makes hasUnsavedChanges true and leads to a later save.
     * It then re-broadcasts STATUS_CHANGE with the status name and URI and forwards the change to
     * listener when one is set.
     */
    private CacheServiceListener mapCallback = new CacheServiceListener() {
        @Override
        public void onItemStatusChanged(@NonNull String fromUri, @NonNull CacheItem.CacheStatus status) {

            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev422322.app734758.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev422322.app734758.extra.STATUS", status.name());
            intent.putExtra("com.ixlerel.dev422322.app734758.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);

            if (null != listener) {
                listener.onItemStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Optional extra receiver of status changes, called after the STATUS_CHANGE broadcast when
     * non-null.
     */
    private CacheServiceListener listener;

    /**
     * Size passed to every AudioCacheMap constructor in this service, so maps built in different
     * places agree.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call raises foregroundCount by one, but startForeground with the same id replaces the
     * one notification instead of adding another. Every call must be matched by exactly one
     * decrement in a receiver, or the notification is never removed.
     */
    private void showForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A non-null map replaces any entry for the name and a null
     * map removes the entry, and the registry is created on first use.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Records in the private preferences file that this cache file is gone, either deleted after a
     * merge or reported missing by the loader. mergeAndDeleteCache reads this flag and will not
     * start another merge for the name. apply writes in the background.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for a non-empty name and a non-null map, unless that same name is
     * already saving. The start time is taken before the saver runs, so changes made during the
     * save stay newer than lastSaveTime after SAVED arrives. startForegroundService is used, so on
     * Android 8.0+ the saver has to enter the foreground itself.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (null != filename && filename.length() > 0 && null != cacheMap && !filename.equals(savingFileName)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            serviceIntent.putExtra("com.ixlerel.dev422322.app734758.extra.FILENAME", filename);
            savingFileName = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Uses an already registered map if there is one, optionally merging the current items into
     * it. Otherwise it registers a fresh map, holding the current items when merging, and starts an
     * asynchronous load for the file, and the LOADED broadcast later selects the filled map.
     */
    private void selectCacheFile(String filename, boolean mergeWithCurrent) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (null == cacheMap) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            // Copies the previous map's items into the new one only when asked, as switchToCache
            // does when no file was selected before.
            if (mergeWithCurrent && null != currentMap) {
                cacheMap.mergeFrom(currentMap);
            }
            currentMap = cacheMap;

            // Without this callback, status changes on the new map would neither update
            // lastChangeTime nor reach the broadcast listeners.
            currentMap.cacheServiceCallback = mapCallback;
            registerCacheMap(filename, currentMap);
            // The map is registered before loading so it can be found by name. loadCache returns
            // at once, and the file's contents arrive later with the loader's LOADED broadcast.
            loadCache(filename);
        } else {
            // A registered map may have had its listener and callback cleared by onDestroy of an
            // earlier instance, so both are attached again here.
            cacheMap.cacheMapListener = mapListener;
            cacheMap.cacheServiceCallback = mapCallback;
            // The identity check stops a map from merging into itself when it is already the
            // current one.
            if (mergeWithCurrent && null != currentMap && cacheMap != currentMap) {
                cacheMap.mergeFrom(currentMap);
            }
            currentMap = cacheMap;
        }

        currentFileName = filename;
    }

    /**
     * Saves under currentFileName only when there are changes. With nothing selected, the empty
     * name makes startSaving do nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentMap);
        }
    }

    /**
     * Sent when enqueueDownload finds the file already on disk; it reports the existing path
     * instead of starting a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev422322.app734758.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev422322.app734758.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev422322.app734758.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The test is strictly newer. With a change at 5000 ms and a save started at 4000 ms, SAVED
     * sets lastSaveTime to 4000, and 5000 > 4000 keeps the change unsaved; a change at exactly
     * 4000 counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Ongoing download notification that alerts only once and shows no timestamp; the progress
     * handler later sets its text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_AUDIO_CACHE)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which a SAVE_CACHE request may set to a file
     * other than currentFileName.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentMap);
    }

    /**
     * The set ignores duplicates, so a DOWNLOADING broadcast for a URI that is already queued
     * changes nothing.
     */
    private void addPendingDownload(@NonNull String fromUri) {
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading, and clears
     * pendingFileName if it held this name. Unlike saving, this uses a plain startService.
     */
    final void loadCache(String filename) {

        if (null != filename && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.ixlerel.dev422322.app734758.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(serviceIntent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Each setItem call forwards to the current map, whose status changes reach mapCallback. After
     * onDestroy these calls do nothing.
     */
    public final void setItemProgress(@NonNull String fromUri, int percentage) {
        if (null != currentMap) {
            currentMap.setProgress(fromUri, percentage);
        }
    }

    public final void setItemStatusCode(@NonNull String fromUri, int code, CacheItem.CacheStatus status) {
        if (null != currentMap) {
            currentMap.setStatusCode(fromUri, code, status);
        }
    }

    public final void setItemStatus(@NonNull String fromUri, CacheItem.CacheStatus status) {
        if (null != currentMap) {
            currentMap.setStatus(fromUri, status);
        }
    }

    /**
     * Tells the app that fromUri is now stored at toFile. It is sent for downloads into the
     * current cache, and again after AudioCacheUpdater records a download in another cache.
     */
    final void broadcastDownloaded(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev422322.app734758.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev422322.app734758.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev422322.app734758.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(@NonNull String fromUri, boolean flag) {
        if (null != currentMap) {
            currentMap.setFlag(fromUri, flag);
        }
    }

    /**
     * Returns true if the item is already queued, already cached on disk, or a download was
     * started. It returns false when offline or when the URI or current map is missing. Only a
     * started download raises the foreground count.
     */
    public final boolean enqueueDownload(final String fromUri, boolean overwrite, boolean playCompleted, PendingIntent autoplayIntent) {
        boolean result = false;
        // A URI that is already pending returns true with no new notification, intent or count
        // change.
        if (isQueued(fromUri)) {
            result = true;
        } else {
            if (null != currentMap && null != fromUri && fromUri.length() > 0) {

                // A cache hit counts only when overwrite is off and the recorded file still
                // exists. If the entry says cached but the file is gone, the code falls through
                // and downloads it again.
                if (!overwrite && currentMap.isCached(fromUri)) {
                    String toFile = currentMap.getFilePath(fromUri);
                    File file = new File(toFile);
                    if (file.exists()) {
                        currentMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, toFile);
                        result = true;
                    }
                }
                // When offline and there is no cache hit, the method returns false and changes
                // nothing.
                if (!result && ConnectionChecker.isConnected()) {

                    // The count is raised and the notification shown before the downloader starts,
                    // with any text left from an earlier progress update cleared.
                    showForegroundNotification(getNotificationBuilder()
                            .setContentText("").build());
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                    String dirPath = currentMap.getDirectory();
                    File dir = new File(dirPath);
                    // Creates the cache directory, and any missing parents, before the downloader
                    // writes into it.
                    dir.mkdirs();
                    // While downloading, the item's path points at a temp path, and that path is
                    // what the downloader receives as TO_PATH.
                    String tempfile = currentMap.getTempPath(fromUri);
                    currentMap.setFilePath(fromUri, tempfile);

                    Intent serviceIntent = new Intent(this, FileDownloader.class);
                    serviceIntent.putExtra("com.ixlerel.dev422322.app734758.extra.FROM_URI", fromUri);
                    serviceIntent.putExtra("com.ixlerel.dev422322.app734758.extra.TO_PATH", currentMap.getFilePath(fromUri));
                    serviceIntent.putExtra("com.ixlerel.dev422322.app734758.extra.ACCEPT_HEADER", "audio/*");
                    serviceIntent.putExtra("com.ixlerel.dev422322.app734758.extra.AUTOPLAY", playCompleted);
                    // Tagging the request with the current cache name lets the receivers compute
                    // forCurrent when the result arrives, even after a switch to another cache.
                    serviceIntent.putExtra("com.ixlerel.dev422322.app734758.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    serviceIntent.putExtra("com.ixlerel.dev422322.app734758.extra.TIMESTAMP", System.currentTimeMillis());
                    if (null != autoplayIntent) {
                        serviceIntent.putExtra("com.ixlerel.dev422322.app734758.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    serviceIntent.putExtra("com.ixlerel.dev422322.app734758.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");

                    serviceIntent.putStringArrayListExtra("com.ixlerel.dev422322.app734758.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(serviceIntent);
                    result = true;
                    // The URI is recorded as pending after the start, so its matching DOWNLOADED,
                    // CANCELLED or ERROR broadcast lowers foregroundCount.
                    addPendingDownload(fromUri);
                }
            }
        }
        return result;
    }

    /**
     * Returns an empty string once the service has no map.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (null != currentMap) {
            result = currentMap.getDirectory();
        }
        return result;
    }

    /**
     * Sent both by the map's delete listener and by deleteCacheFile's callback after a successful
     * delete.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev422322.app734758.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev422322.app734758.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev422322.app734758.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic ERROR broadcast with an empty FILE extra, used when no URI or message is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev422322.app734758.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev422322.app734758.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set, and the loader
     * receiver then folds that file into the current cache and deletes it. Nothing is started for
     * the current file or for names flagged by markFileNotFound.
     */
    public final void mergeAndDeleteCache(@NonNull String filename) {
        if (filename.length() > 0) {
            boolean foundInNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    foundInNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!foundInNotFound && !filename.equals(currentFileName)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.ixlerel.dev422322.app734758.extra.FILENAME", filename);
                serviceIntent.putExtra("com.ixlerel.dev422322.app734758.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

    /**
     * An ERROR broadcast that names the URI and carries a readable message.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev422322.app734758.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev422322.app734758.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev422322.app734758.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles three cases. The same name returns at once. With nothing selected yet, the current
     * items are merged into the new cache. Otherwise the current map is kept registered and saved
     * under its old name, and the new file is selected without merging. For example, switching
     * from a to b saves a, then either reuses a map registered as b or loads b.
     */
    public final void switchToCache(String filename) {
        if (filename.length() > 0) {
            if (null != currentMap) {

                if (filename.equals(currentFileName)) {
                    return;
                } else if (null == currentFileName || currentFileName.length() <= 0) {
                    // nothing selected yet: keep the current items in the new cache
                    selectCacheFile(filename, true);
                    return;
                } else {
                    // Kept in the registry so that switching back reuses this map instead of
                    // reloading the file.
                    registerCacheMap(currentFileName, currentMap);
                    saveCache(currentFileName);
                }
            }

            // Also reached when currentMap is null, in which case nothing is saved first.
            selectCacheFile(filename, false);
        }
    }

    /**
     * Returns false when nothing is pending or the URI is null.
     */
    final boolean isQueued(String fromUri) {
        return null != pendingDownloads && null != fromUri && pendingDownloads.contains(fromUri);
    }

    /**
     * A plain download, with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled, by sending the CANCEL action to
     * FileDownloader. The status, the pending set and the foreground count change later, when its
     * CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (null != currentMap && null != fromUri && fromUri.length() > 0) {
            CacheItem.CacheStatus status = currentMap.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.ixlerel.dev422322.app734758.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev422322.app734758.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev422322.app734758.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev422322.app734758.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the device is connected and the item is cached, even when its path is
     * empty and nothing is deleted. An existing file is deleted in the background and the callback
     * reports the outcome. A missing file clears the flag and resets the status to READY at once.
     */
    public final boolean deleteCacheFile(final String fromUri) {
        boolean result = false;
        if (null != currentMap && null != fromUri && fromUri.length() > 0) {

            if (ConnectionChecker.isConnected()) {
                if (currentMap.isCached(fromUri)) {
                    final String filePath = currentMap.getFilePath(fromUri);
                    if(null != filePath && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            final AudioCacheMap map = currentMap;
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {

                                    // Runs after the asynchronous delete finishes. It updates the
                                    // map that held the file, even if the cache was switched or
                                    // the service destroyed meanwhile.
                                    if (success) {
                                        map.setFlag(fromUri, false);
                                        map.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(fromUri, filePath);
                                    } else {
                                        broadcastErrorMessage(fromUri,
                                                getString(R.string.unable_to_delete_file, filePath));
                                    }

                                }
                            });
                            task.execute(filePath);
                        } else {
                            currentMap.setFlag(fromUri, false);
                            currentMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() instead of null once the map is gone.
     */
    public final CacheItem getCacheItem(@NonNull String fromUri) {

        CacheItem item;
        if (null != currentMap) {
            item = currentMap.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean hasItem(@NonNull String fromUri) {

        boolean result = false;
        if (null != currentMap) {
            result = currentMap.hasItem(fromUri);
        }
        return result;
    }

    public final boolean isItemCached(@NonNull String fromUri) {

        boolean result = false;
        if (null != currentMap) {
            result = currentMap.isCached(fromUri);
        }
        return result;
    }

    /**
     * This lookup and the ones around it return false or an empty string when the service has no
     * map.
     */
    public final String getItemPath(@NonNull String fromUri) {

        String path = "";
        if (null != currentMap) {
            path = currentMap.getFilePath(fromUri);
        }
        return path;
    }

    public final String getItemName(@NonNull String fromUri) {

        String name = "";
        if (null != currentMap) {
            name = currentMap.getItemName(fromUri);
        }
        return name;
    }

    /**
     * Announces that a cache file has loaded, or that another file was merged into the current
     * one.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev422322.app734758.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev422322.app734758.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations, so listeners get only the file name and not which
     * job stopped.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev422322.app734758.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev422322.app734758.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Assigned in onCreate, and every broadcast method and receiver registration depends on it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each bind gets a new binder wrapping this service, through which callers reach the public
     * methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0. Low importance, with lights,
        // vibration, the badge and lock-screen display all off, keeps the download notification
        // quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_AUDIO_CACHE, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Restores a usable map when the field was cleared or holds the shared EMPTY map, then
        // attaches the callback so that changes are timestamped.
        if (null == currentMap || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        currentMap.cacheServiceCallback = mapCallback;

        if (null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev422322.app734758.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev422322.app734758.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev422322.app734758.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev422322.app734758.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev422322.app734758.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev422322.app734758.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev422322.app734758.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev422322.app734758.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new instance has no save running, so the guard starts empty instead of null;
                // loadingFileName below is reset the same way.
                savingFileName = "";
            }
        }
        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev422322.app734758.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev422322.app734758.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev422322.app734758.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev422322.app734758.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev422322.app734758.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev422322.app734758.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev422322.app734758.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first so no late broadcast touches the map being torn down.
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentMap is set to null, because the save reads it; the map stays
        // reachable through cacheMaps afterwards.
        saveIfChanged();
        if (null != currentMap) {
            // Detaching both callbacks stops later changes on the map from reaching this destroyed
            // service.
            currentMap.cacheServiceCallback = null;
            currentMap.cacheMapListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START and SET_ITEM do no work here beyond getting the service started.
        if (action.equals("com.ixlerel.dev422322.app734758.AudioCache.action.START")) {

        } else if (action.equals("com.ixlerel.dev422322.app734758.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ixlerel.dev422322.app734758.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given, and
            // with ONLY_IF_CHANGED the save runs only if hasUnsavedChanges is true.
            if ((null == filename || filename.length() == 0) && null != currentFileName && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev422322.app734758.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ixlerel.dev422322.app734758.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.FILENAME");
            if ((null == filename || filename.length() == 0) && null != currentFileName && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);
        } else if (action.equals("com.ixlerel.dev422322.app734758.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev422322.app734758.extra.OVERWRITE", false);
            // whether to play the file instantly after downloading finished
            boolean playOnEnd = intent.getBooleanExtra("com.ixlerel.dev422322.app734758.extra.AUTOPLAY", false);
            // what intent should be executed on end of download
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev422322.app734758.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, playOnEnd, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev422322.app734758.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.FROM_URI");
            deleteCacheFile(fromUri);
        }

        // Not sticky: after killing the service, the system does not restart it to redeliver a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles FileDownloader broadcasts. forCurrent is true when the download was requested for
     * the cache that is still selected, and results for another cache are still applied when the
     * current map happens to hold the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.AUDIO_CACHE_FILENAME");
            final boolean forCurrent = null != filename && filename.equals(currentFileName);
            // A download that starts is added to the pending set, so its later outcome lowers
            // foregroundCount.
            if ("com.ixlerel.dev422322.app734758.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0
                        && (forCurrent || currentMap.hasItem(fromUri))) {
                    String toFile = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toFile);
                }
            }
            // A plain if rather than else-if; because the actions differ, at most one branch runs.
            if ("com.ixlerel.dev422322.app734758.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (forCurrent || currentMap.hasItem(fromUri)) {
                        final String toFile = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.TO_PATH");
                        // The flag and DOWNLOADED status are written to the current map, which
                        // stamps lastChangeTime, before any autoplay PendingIntent is sent.
                        currentMap.setFlag(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev422322.app734758.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev422322.app734758.extra.AUTOPLAY_INTENT");
                            if (null != pendingIntent) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // skip
                                }
                            }
                        }
                        // Read before the URI leaves the pending set, because isQueued checks that
                        // same set.
                        final boolean wasQueued = forCurrent || isQueued(fromUri);
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toFile);
                        // Clamped at zero. With two downloads the count goes 2, then 1, then 0,
                        // and the last step saves if changed and removes the notification.
                        if (wasQueued) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is recorded in that file by
                    // AudioCacheUpdater, which gets all the original extras, autoplay included,
                    // plus the file name, key and path. If the current map also holds the URI,
                    // both this branch and the one above run.
                    if (!forCurrent) {
                        // download done, but current file is not active
                        // save new download
                        final String toFile = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.TO_PATH");
                        if (null != filename && filename.length() > 0 && null != fromUri && fromUri.length() > 0
                                && null != toFile && toFile.length() > 0) {
                            Intent updateIntent = new Intent("com.ixlerel.dev422322.app734758.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.ixlerel.dev422322.app734758.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.ixlerel.dev422322.app734758.extra.KEY", fromUri);
                            updateIntent.putExtra("com.ixlerel.dev422322.app734758.extra.PATH", toFile);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.ixlerel.dev422322.app734758.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0
                        && (forCurrent || currentMap.hasItem(fromUri))) {
                    final long bytesRead = intent.getLongExtra("com.ixlerel.dev422322.app734758.extra.PROGRESS_BYTES", 0);
                    final long bytesTotal = intent.getLongExtra("com.ixlerel.dev422322.app734758.extra.TOTAL_BYTES", 0);
                    // The title is the last path segment, so /x/y/song.mp3 gives song.mp3, and a
                    // path with no separator is used whole. The byte counts are cast to int for
                    // the progress bar, and the notification is re-posted under the foreground id.
                    String title = "";
                    String toFile = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.TO_PATH");
                    if (toFile != null) {
                        int posDiv = toFile.lastIndexOf('/');
                        if(posDiv < 0) {
                            posDiv = toFile.lastIndexOf('\\');
                        }
                        if (posDiv >= 0) {
                            title = toFile.substring(posDiv + 1);
                        } else {
                            title = toFile;
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) bytesTotal, (int) bytesRead, false).build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixlerel.dev422322.app734758.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0
                        && (forCurrent || currentMap.hasItem(fromUri))) {
                    // Status goes to CANCELLED, and a pending or current-cache download gives up
                    // its share of the foreground count.
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (forCurrent || isQueued(fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev422322.app734758.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0
                        && (forCurrent || currentMap.hasItem(fromUri))) {
                    // Status goes to ERROR; a message from the downloader is forwarded in the
                    // outgoing ERROR broadcast, otherwise broadcastError sends an empty one.
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String msg = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Intent response = new Intent();
                        response.setAction("com.ixlerel.dev422322.app734758.AudioCache.broadcast.ERROR");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra("com.ixlerel.dev422322.app734758.extra.FILE", msg);
                        broadcastManager.sendBroadcast(response);
                    } else {
                        broadcastError();
                    }
                    // Releases the foreground share in the same way as the DOWNLOADED and
                    // CANCELLED branches.
                    if (forCurrent || isQueued(fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcasts that fromUri has started downloading into path.
     */
    final void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev422322.app734758.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev422322.app734758.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev422322.app734758.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheLoader results: normal loads for the selected file, and merge-and-delete
     * loads started by mergeAndDeleteCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean changed = false;
            final String action = intent.getAction();
            if ("com.ixlerel.dev422322.app734758.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.FILENAME");
                if (null != filename && filename.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev422322.app734758.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {

                        // Needs the loaded map to be registered under the name. The current items
                        // are merged into it, it becomes currentMap under currentFileName, and
                        // then the old file is deleted, flagged as not found and dropped from the
                        // registry.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            // merge and delete
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (null != cacheMap) {

                                if (null != cacheMap) {
                                    cacheMap.cacheMapListener = mapListener;
                                    cacheMap.cacheServiceCallback = mapCallback;
                                    if (cacheMap != currentMap && null != currentMap) {
                                        cacheMap.mergeFrom(currentMap);
                                    }
                                    currentMap = cacheMap;
                                    registerCacheMap(currentFileName, currentMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new CacheDeleteCallback(AudioCacheService.this, path));
                                    task.execute(path);
                                }
                                markFileNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && null != cacheMaps) {
                                    cacheMaps.remove(filename);
                                }
                                changed = true;
                            }
                        }
                        if (changed) {
                            // Stamping lastChangeTime makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it under currentFileName.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a file that is no longer selected is ignored. For the
                        // selected file, the registered map is selected again, which re-attaches
                        // the callbacks and merges if currentMap is a different object.
                        if (filename.equals(currentFileName)) {
                            selectCacheFile(filename, true);
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ixlerel.dev422322.app734758.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.FILENAME");
                // Acted on only for the file still loading, so cancellations for older loads are
                // ignored.
                if (null != filename && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev422322.app734758.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev422322.app734758.extra.MERGE_AND_DELETE", false);
                // During merge-and-delete, a missing file is flagged so that mergeAndDeleteCache
                // will not ask for it again. During a normal load it becomes an ERROR broadcast.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (null != filename && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev422322.app734758.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev422322.app734758.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors are dropped without flagging the file, so a later
                // mergeAndDeleteCache may try the same file again.
                if (!mergeAndDelete && null != filename && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache that is not selected.
     * Each outcome clears the URI from the pending set and releases the foreground count only if
     * the URI is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev422322.app734758.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.KEY");
                if (null != fromUri && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev422322.app734758.extra.AUTOPLAY", false);
                    // The autoplay intent copied into the update request fires only once the
                    // record is saved.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev422322.app734758.extra.AUTOPLAY_INTENT");
                        if (null != pendingIntent) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // The URI is still pending only if the DOWNLOADED handler did not already
                    // remove it; otherwise the code just broadcasts.
                    if (isQueued(fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.ixlerel.dev422322.app734758.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.KEY");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isQueued(fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev422322.app734758.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.KEY");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isQueued(fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save that is running. SAVED, CANCELLED and ERROR all
     * clear savingFileName and then start any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev422322.app734758.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.FILENAME");
                if (null != filename && filename.equals(savingFileName)) {
                    // Marks the changes made before the save started as saved; changes made while it
                    // ran may be missing from the file and stay unsaved.
                    lastSaveTime = savingStartTime;

                    Intent response = new Intent();
                    response.setAction("com.ixlerel.dev422322.app734758.AudioCache.broadcast.SAVED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra("com.ixlerel.dev422322.app734758.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(response);
                    // Cleared after the broadcast so a new save of the same name can start.
                    savingFileName = "";

                    // A load that was held back until this save ended starts now.
                    if (null != pendingFileName && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev422322.app734758.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.FILENAME");
                if (null != filename && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (null != pendingFileName && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev422322.app734758.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev422322.app734758.extra.FILENAME");
                if (null != filename && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (null != pendingFileName && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
}
