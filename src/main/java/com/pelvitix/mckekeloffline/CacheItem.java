package com.pelvitix.mckekeloffline;

/**
 * Cache entry of one audio file. The key is the online URI, held by AudioCacheMap.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    /**
     * Name of the downloaded file, relative to AudioCacheMap.getDirectory().
     */
    public String fileName = "";

    public boolean downloaded;

    public CacheStatus status = CacheStatus.NONE;

    /**
     * Saved playback position.
     */
    public int progress;

    public static CacheItem createDefault() {
        return new CacheItem();
    }
}
