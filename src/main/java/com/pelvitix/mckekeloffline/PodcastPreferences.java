package com.pelvitix.mckekeloffline;

import android.content.Context;

/**
 * Player preferences. Only streaming is offered.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}
