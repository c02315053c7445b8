package com.pelvitix.mckekeloffline;

/**
 * Passes the metadata fetch result for one item to the owning Audio469591.
 */
final class Audio469591_StreamInfoCallback
		implements MetadataFetchTask.DownloadCallback {
	final Audio469591 audio;
	final AudioItem item;

	Audio469591_StreamInfoCallback(Audio469591 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {

		audio.showTrackInfo(item, shoutcastInfo);

	}

	@Override
	public final void onLoadError(String url, int statusCode) {

		/* Keep the URL for error codes -3 and -1 */
		if (statusCode == -3 || statusCode == -1) {
			// Other error codes leave any earlier lastBadUrl in place.
			audio.lastBadUrl = url;
		}

	}
}
