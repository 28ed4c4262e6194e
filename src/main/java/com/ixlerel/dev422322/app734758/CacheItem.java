package com.ixlerel.dev422322.app734758;

/**
 * One entry of an {@link AudioCacheMap}: the local copy of a remote audio file and where it stands.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    public String uri = "";
    /** The path of the local file, "" when there is none. */
    public String fileName = "";
    /** Set while the local file is a complete copy that is kept. */
    public boolean keep;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public int statusCode;

    /**
     * A fresh item: status NONE, keep false, progress and statusCode 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
