package com.cyvalor.goodapps;

final class TrackInfoLoadCallback implements LoadCallback {
	
	final Audio290767 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(final Audio290767 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {

		// The owner's fields are filled before updateTrackInfoViews and showDialog(2), so the
		// dialog shows this item's values.
		this.owner.removeDialog(3);
		this.owner.hideProgressDialog();

		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			// These are cleared so values from an earlier item are not shown.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		this.owner.updateTrackInfoViews();

		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
