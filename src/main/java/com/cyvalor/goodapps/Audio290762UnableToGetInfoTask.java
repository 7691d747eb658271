/*
 * Runnable that, when run, removes the owner's dialog 3 and shows a long toast saying the track
 * info could not be got.
 */
package com.cyvalor.goodapps;

import android.widget.Toast;

final class Audio290762UnableToGetInfoTask implements Runnable {
	final Audio290762 owner;
	
	Audio290762UnableToGetInfoTask(final Audio290762 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
