/*
 * Shows track info for an AudioItem: closes dialog 3, clears the lookup and scroll, copies the
 * item's title and description while blanking the other fields, refreshes the dialog, then marks
 * it shown and opens dialog 2.
 */
package com.cyvalor.goodapps;

final class TrackInfoRunnable implements Runnable {
	final Audio290766 owner;
	final AudioItem item;
	TrackInfoRunnable(Audio290766 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoLookup();
		// Resets the scroll before the fields are filled, unlike TrackInfoLoadCallback.
		owner.resetTrackInfoScroll();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.refreshTrackInfoDialog();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
