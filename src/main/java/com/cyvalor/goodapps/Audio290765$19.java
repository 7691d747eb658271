package com.cyvalor.goodapps;

import android.widget.Toast;

final class Audio290765$19 implements Runnable {

	final Audio290765 audio;

	Audio290765$19(final Audio290765 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public void run() {
		// Dialog 3 is dismissed before the toast reports the failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
