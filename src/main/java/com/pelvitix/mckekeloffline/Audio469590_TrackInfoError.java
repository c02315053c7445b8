/*
 * Removes dialog 3 and shows the unable_to_get_track_info text in a long toast; no track-info
 * dialog opens.
 */
package com.pelvitix.mckekeloffline;

import android.widget.Toast;

final class Audio469590_TrackInfoError
		implements Runnable {
	final Audio469590 audio;

	Audio469590_TrackInfoError(Audio469590 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
