package com.pelvitix.mckekeloffline;

/**
 * Receives the tags read by LocalMetadataTask or StreamMetadataTask, on the main thread. The
 * argument is null when the tags could not be read.
 */
interface InfoCallback {
    void onTrackInfoReady(TrackInfo info);
}
