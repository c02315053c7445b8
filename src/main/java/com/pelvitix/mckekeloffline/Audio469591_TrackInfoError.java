/*
 * Removes the DIALOG_GETTING_TRACK_INFO dialog of Audio469591, then shows the
 * unable_to_get_track_info text in a long toast, without opening DIALOG_TRACK_INFO.
 */
package com.pelvitix.mckekeloffline;

import android.widget.Toast;

final class Audio469591_TrackInfoError
		implements Runnable {
	final Audio469591 audio;

	Audio469591_TrackInfoError(Audio469591 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio469591.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
