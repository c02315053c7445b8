/*
 * Reads the tags in doInBackground, off the main thread, and hands the TrackInfo, or null on
 * failure, to the callback in onPostExecute on the main thread. AsyncTask skips onPostExecute for
 * a cancelled task.
 */
package com.pelvitix.mckekeloffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a URL or a file path. A failure gives a null TrackInfo.
 */
class StreamMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    StreamMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network URLs go through the overload that takes request headers, here an empty map;
            // other strings are passed as local paths.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource reports an unreadable source with a RuntimeException such as
            // IllegalArgumentException, and it becomes the null result.
            e.printStackTrace();
            return null;
        } finally {
            // Release runs on success and on failure alike, so the native retriever is freed
            // either way.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoReady(info);
    }
}
