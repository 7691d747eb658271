/*
 * Closes dialog 3 on the owning Audio290766 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.cyvalor.goodapps;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio290766 owner;
	TrackInfoErrorRunnable(Audio290766 audio) {
		owner = audio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
