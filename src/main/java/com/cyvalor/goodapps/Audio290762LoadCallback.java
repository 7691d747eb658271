package com.cyvalor.goodapps;

final class Audio290762LoadCallback implements LoadCallback {
	final Audio290762 owner;
	final AudioItem item;

	Audio290762LoadCallback(final Audio290762 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Title and description always come from the item. Artist, album and year come from trackInfo
	 * and are blank when it is null. Dialog 3 is removed before dialog 2 is shown.
	 */
	@Override
	public final void onLoaded(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoView();
		owner.showingTrackInfo = true;
		owner.updateShowInfoActions();
		owner.showDialog(2);
	}
}
