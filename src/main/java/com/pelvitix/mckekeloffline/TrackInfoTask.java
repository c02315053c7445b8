package com.pelvitix.mckekeloffline;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks, so one field can hold any of them and cancel it. A
 * cancelled task calls nothing back.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
