/*
 * Handles each save request on the IntentService worker thread: it takes the map registered in
 * AudioCacheService, writes it through a temporary file and broadcasts SAVED or ERROR locally with
 * the file name. The foreground notification lasts only for one request.
 */
package com.pelvitix.mckekeloffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the in-memory cache registered under FILENAME (AudioCacheService.getCache) to that file in
 * the app's files directory.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 46959001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        String fileName = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        // A file name with no registered cache writes nothing and is reported as ERROR.
        if (cache != null) {
            try {
                writeFile(this, fileName, cache);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent intent = new Intent("com.pelvitix.mckekeloffline.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mckekeloffline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Passing true also removes the notification once the broadcast has gone out.
        stopForeground(true);
    }

    static Notification buildNotification(Context pContext) {
        // Uses the channel id audio_cache; setOngoing keeps the notification from being dismissed
        // while the write runs.
        return new NotificationCompat.Builder(pContext, "audio_cache")
            .setContentTitle(pContext.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build();
    }

    /**
     * Writes the cache to a temporary file and renames it over the named file.
     */
    static void writeFile(Context pContext, String pFileName, AudioCacheMap pCache) throws IOException {
        // The temporary file sits beside the target in the same files directory, so a name of
        // items is first written as items.tmp.
        File temp = pContext.getFileStreamPath(pFileName + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            pCache.write(out);
        } finally {
            // Closed in finally so the stream is released even when write throws.
            out.close();
        }
        // When the rename fails the temporary file is deleted and any earlier file keeps its old
        // contents; a write that throws earlier also leaves the named file untouched.
        if (!temp.renameTo(pContext.getFileStreamPath(pFileName))) {
            temp.delete();
            throw new IOException("Unable to write " + pFileName);
        }
    }
}
