/*
 * Shows the owner's track info dialog using only the item's title and description: progress
 * dialogs are removed, and the artist, album, year and shoutcast fields are set to empty strings
 * before the views are refreshed.
 */
package com.cyvalor.goodapps;

final class TrackInfoFallbackTask implements Runnable {
	final Audio290767 owner;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio290767 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(Audio290767.TRACK_INFO_PROGRESS_DIALOG);
		this.owner.hideProgressDialog();
		this.owner.prepareTrackInfoDialog();
		
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		this.owner.updateTrackInfoViews();
		
		// Set before showDialog to mark the track info dialog as open on the owner.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio290767.TRACK_INFO_DIALOG);
	}
}
