/*
 * Runnable that fills the owning screen's track info fields from the AudioItem alone, with artist,
 * album, year and stream fields left empty, then refreshes the views and shows dialog 2.
 */
package com.pelvitix.mckekeloffline;

final class Audio469590_BasicTrackInfo
		implements Runnable {
	final Audio469590 audio;
	final AudioItem item;

	Audio469590_BasicTrackInfo(Audio469590 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// prepareTrackInfo runs before the fields are filled here, while the TrackInfo callback
		// calls it after updateTrackInfoViews.
		audio.prepareTrackInfo();

		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;

		audio.updateTrackInfoViews();

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
