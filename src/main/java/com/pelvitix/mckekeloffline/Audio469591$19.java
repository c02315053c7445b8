package com.pelvitix.mckekeloffline;

import android.widget.Toast;

final class Audio469591$19
		implements Runnable {
	final Audio469591 audio;

	Audio469591$19(Audio469591 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// The duration argument 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
