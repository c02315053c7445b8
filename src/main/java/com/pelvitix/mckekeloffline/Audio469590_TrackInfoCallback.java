/*
 * Callback that, once TrackInfo arrives, clears the owning screen's track fields, fills title and
 * description from the AudioItem and artist, album and year from the result, then refreshes the
 * views and shows dialog 2.
 */
package com.pelvitix.mckekeloffline;

final class Audio469590_TrackInfoCallback
		implements InfoCallback {
	final Audio469590 audio;
	final AudioItem item;

	Audio469590_TrackInfoCallback(Audio469590 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();

		audio.trackTitle = item.title;
		// A null result blanks artist, album and year rather than leaving old values.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;

		audio.updateTrackInfoViews();

		audio.showingTrackInfo = true;
		audio.prepareTrackInfo();
		audio.showDialog(2);

	}
}
