/*
 * Callback that, once TrackInfo arrives, replaces the getting-track-info dialog with the track
 * info dialog, taking title and description from the AudioItem and artist, album and year from the
 * result.
 */
package com.pelvitix.mckekeloffline;

final class Audio469591_TrackInfoCallback
		implements InfoCallback {
	final Audio469591 audio;
	final AudioItem item;

	Audio469591_TrackInfoCallback(Audio469591 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		audio.removeDialog(Audio469591.DIALOG_GETTING_TRACK_INFO);
		audio.clearTrackInfo();

		audio.trackInfoTitle = item.title;
		// With a null result, artist, album and year become empty strings so stale values are not
		// shown.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoViews();

		audio.showingTrackInfo = true;
		// prepareTrackInfo runs after the views are updated here, the reverse of the basic
		// Runnable's order.
		audio.prepareTrackInfo();
		audio.showDialog(Audio469591.DIALOG_TRACK_INFO);

	}
}
