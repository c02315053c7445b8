/*
 * Handles one intent at a time on the IntentService worker thread: the file name comes in as an
 * extra, the parsed map goes into AudioCacheService, and the outcome leaves as a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.pelvitix.mckekeloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files directory into a new map and registers it
 * with AudioCacheService.putCache under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {
        String fileName = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.FILENAME");
        String result;
        try {
            // putCache runs only after readFile returns, so on any failure nothing is registered.
            AudioCacheService.putCache(fileName, readFile(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.pelvitix.mckekeloffline.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mckekeloffline.extra.FILENAME", fileName);
        // The merge flag is echoed back unchanged, and is false when the starting intent lacked
        // it.
        intent.putExtra("com.pelvitix.mckekeloffline.extra.MERGE_AND_DELETE", 
            pIntent.getBooleanExtra("com.pelvitix.mckekeloffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads the named cache file from the app's files directory.
     */
    static AudioCacheMap readFile(Context pContext, String pFileName) throws IOException {
        InputStream in = pContext.openFileInput(pFileName);
        try {
            // If the file holds more items than this capacity, put evicts the oldest while reading
            // and deletes their downloaded files.
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCapacity());
        } finally {
            in.close();
        }
    }
}
