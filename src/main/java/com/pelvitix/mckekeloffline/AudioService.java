package com.pelvitix.mckekeloffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    // Called by the playlist managers on their worker thread. The playback issue completes these.
    public static void onPlaylistLoaded(final Playlist playlist) {
    }

    public static void onPlaylistExpanded(final Playlist playlist) {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
