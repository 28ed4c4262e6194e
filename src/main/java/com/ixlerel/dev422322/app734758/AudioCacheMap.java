package com.ixlerel.dev422322.app734758;

import android.net.Uri;
import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio files by their remote URI, at most cacheSize of them: when a new item goes
 * past that, the least recently used one is dropped and its file deleted. Status changes go to
 * {@link #cacheServiceCallback}, the results of those deletes to {@link #cacheMapListener}.
 */
public class AudioCacheMap {

    public interface CacheMapListener {
        void onFileDeleteResult(@NonNull String link, @NonNull String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The cache file that both audio players select. */
    static final String SHARED_CACHE_FILE = "audio_cache.dat";

    public CacheServiceListener cacheServiceCallback;
    public CacheMapListener cacheMapListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int cacheSize, CacheMapListener cacheMapListener) {
        this.cacheMapListener = cacheMapListener;
        // Access order: get and put move an entry to the end, so the eldest is the least recently
        // used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after every put. With a size of 0, as in EMPTY, each new item evicts
                // itself at once, so setters on EMPTY leave no trace.
                if (size() <= cacheSize) {
                    return false;
                }
                // The file is deleted in the background; the entry is gone before the result
                // arrives.
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final CacheItem item) {
        // Nothing is deleted, and no result reported, when the item has no file name or its file
        // is missing.
        if (item.fileName.length() > 0 && new File(item.fileName).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    // Read when the result arrives, so a listener set after the delete started
                    // still hears of it.
                    if (cacheMapListener != null) {
                        cacheMapListener.onFileDeleteResult(item.uri, item.fileName, success);
                    }
                }
            }).execute(item.fileName);
        }
    }

    /**
     * Inserting may evict the least recently used item and delete its file.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
        }
        return item;
    }

    /** Takes the items that this map lacks, and the kept copies of those it has without one. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // The other map's items are copied under its own lock and then added under this one; the
        // two locks are never held together.
        for (CacheItem item : other.snapshot()) {
            CacheItem own = items.get(item.uri);
            // The same item objects then belong to both maps. Adding past cacheSize evicts as
            // usual.
            if (own == null || (item.keep && !own.keep)) {
                items.put(item.uri, item);
            }
        }
    }

    /**
     * Callers loop over the copy outside the lock.
     */
    private synchronized CacheItem[] snapshot() {
        return items.values().toArray(new CacheItem[0]);
    }

    public synchronized void setProgress(String uri, int percentage) {
        obtain(uri).progress = percentage;
    }

    public synchronized void setStatusCode(String uri, int code, CacheItem.CacheStatus status) {
        obtain(uri).statusCode = code;
        setStatus(uri, status);
    }

    public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = obtain(uri);
        // The callback fires only on a real change, so setting the same status twice stays silent.
        if (item.status != status) {
            item.status = status;
            if (cacheServiceCallback != null) {
                cacheServiceCallback.onItemStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setFlag(String uri, boolean flag) {
        obtain(uri).keep = flag;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // keep marks a complete local copy; an item that is downloading has it false.
        return item != null && item.keep;
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? "" : item.fileName;
    }

    public synchronized void setFilePath(String uri, String path) {
        obtain(uri).fileName = path;
    }

    /** The item of the URI in the shared cache, empty when that cache is not loaded. */
    static CacheItem findSharedItem(String uri) {
        AudioCacheMap map = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
        return map == null ? CacheItem.empty() : map.getItem(uri);
    }

    /** The complete local copy of the URI in the shared cache, or null. */
    static String findCachedFile(String uri) {
        CacheItem item = findSharedItem(uri);
        // Both keep and the file on disk are needed; a kept item whose file was removed plays from
        // the network.
        return item.keep && new File(item.fileName).exists() ? item.fileName : null;
    }

    public String getDirectory() {
        return new File(AndromoApplication.getInstance().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A new file in the cache directory for a download of the URI; one per attempt. */
    public String getTempPath(String uri) {
        // The millisecond time keeps attempts apart: at time 12345, a URI ending in song.mp3 gives
        // 12345-song.mp3. Two attempts within the same millisecond get the same name.
        return new File(getDirectory(), System.currentTimeMillis() + "-" + getItemName(uri)).getAbsolutePath();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.CacheStatus.NONE : item.status;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** The file name that the URI ends in. */
    public String getItemName(String uri) {
        // A URI whose path ends in /a/b.mp3 gives b.mp3; a URI with no path gives "".
        String name = Uri.parse(uri).getLastPathSegment();
        return name == null ? "" : name;
    }

    /** Writes every item to the file as a JSON array. */
    public void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Not synchronized: the item list is a copy, but each item's fields are read without
            // the lock.
            for (CacheItem item : snapshot()) {
                array.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("fileName", item.fileName)
                        .put("keep", item.keep)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("statusCode", item.statusCode));
            }
        } catch (JSONException e) {
            // JSON errors surface as IOException, so callers handle one type.
            throw new IOException(e);
        }
        TextFiles.write(file, array.toString());
    }

    /** Reads a file that {@link #writeTo} wrote into a new map of the default size. */
    public static AudioCacheMap readFrom(File file) throws IOException {
        // The map has no listeners. A file with more items than the default size evicts its
        // earliest entries while they are read, and their files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(TextFiles.read(file));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // A URI listed twice ends with the values of its last entry.
                CacheItem item = map.obtain(object.getString("uri"));
                item.fileName = object.getString("fileName");
                item.keep = object.getBoolean("keep");
                // An unknown status name throws IllegalArgumentException, caught below.
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.statusCode = object.getInt("statusCode");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
