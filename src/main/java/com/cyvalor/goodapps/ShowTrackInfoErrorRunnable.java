package com.cyvalor.goodapps;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audio290767 owner;
	
	ShowTrackInfoErrorRunnable(final Audio290767 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// The progress dialog is removed and only a toast is shown; no track info dialog opens.
		this.owner.removeDialog(Audio290767.TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText(this.owner,
                R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
