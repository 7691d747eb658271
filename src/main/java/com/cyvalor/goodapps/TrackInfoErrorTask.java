package com.cyvalor.goodapps;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio290770 context;

	TrackInfoErrorTask(Audio290770 audio) {
		this.context = audio;
	}

	/**
	 * Closes dialog 3 and then reports the failure in a long toast.
	 */
	@Override
	public final void run() {
		context.removeDialog(3);
		Toast.makeText(
				context,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
