package com.pelvitix.mckekeloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download (KEY, PATH) as downloaded in the cache file AUDIO_CACHE_FILENAME, which
 * is not the current one, and writes that file.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 46959002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        String fileName = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.AUDIO_CACHE_FILENAME");
        String key = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.KEY");
        String path = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.PATH");
        Intent intent = new Intent("com.pelvitix.mckekeloffline.AudioCacheUpdater.broadcast.ERROR");
        try {
            // The cache in memory if there is one, else the file, else a new cache.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.readFile(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            cache.setFilename(key, path.substring(path.lastIndexOf('/') + 1));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.writeFile(this, fileName, cache);
            intent.setAction("com.pelvitix.mckekeloffline.AudioCacheUpdater.broadcast.SAVED");
            intent.putExtras(pIntent.getExtras());
        } catch (IOException | RuntimeException e) {
            intent.putExtra("com.pelvitix.mckekeloffline.extra.KEY", key);
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        stopForeground(true);
    }
}
