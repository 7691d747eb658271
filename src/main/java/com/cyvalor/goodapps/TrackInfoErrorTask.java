package com.cyvalor.goodapps;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio290770 context;

	TrackInfoErrorTask(Audio290770 audio) {
		this.context = audio;
	}

	/**
	 * Closes the preparing dialog and then reports the failure in a long toast.
	 */
	@Override
	public final void run() {
		context.removeDialog(Audio290770.DIALOG_TRACK_INFO_PREPARING);
		Toast.makeText(
				context,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
