package com.pelvitix.mckekeloffline;

/**
 * Opens the same track-info dialog with only the title and description; every other field is set
 * to an empty string.
 */
final class Audio469590$18
		implements Runnable {
	final Audio469590 audio;
	final AudioItem item;

	Audio469590$18(Audio469590 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio469590.access$5300(audio);
		Audio469590.access$5500(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio469590.access$5100(audio);

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
