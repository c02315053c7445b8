/*
 * Runnable that swaps the getting-track-info dialog for the track info dialog, filling title and
 * description from the AudioItem and setting artist, album, year and stream fields to empty
 * strings.
 */
package com.pelvitix.mckekeloffline;

final class Audio469591_BasicTrackInfo
		implements Runnable {
	final Audio469591 audio;
	final AudioItem item;

	Audio469591_BasicTrackInfo(Audio469591 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio469591.DIALOG_GETTING_TRACK_INFO);
		audio.clearTrackInfo();
		// prepareTrackInfo runs before the fields are set here, whereas the TrackInfo callback
		// calls it after updateTrackInfoViews.
		audio.prepareTrackInfo();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoViews();

		audio.showingTrackInfo = true;
		audio.showDialog(Audio469591.DIALOG_TRACK_INFO);
	}
}
