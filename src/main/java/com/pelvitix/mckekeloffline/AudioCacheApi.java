/*
 * Downloads, cancellations and deletions name their audio by its source URI, while mergeAndDelete
 * and setCurrentFile name a cache file instead.
 */
package com.pelvitix.mckekeloffline;

import android.app.PendingIntent;

/**
 * Cache operations that AudioCacheService offers to its clients.
 */
public interface AudioCacheApi {

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteAudio(String fromUri);

    String getDirectory();

    void mergeAndDelete(String fileName);

    void setCurrentFile(String fileName);

    /**
     * AudioCacheMap calls this after every status, progress, downloaded or file-name change,
     * passing the item's current status.
     */
    interface AudioCacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
