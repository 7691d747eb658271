package com.cyvalor.goodapps;

final class Audio290762ShowTrackInfoTask implements Runnable {
	final Audio290762 owner;
	final AudioItem item;

	Audio290762ShowTrackInfoTask(final Audio290762 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows only the item's own title and description, with every fetched field left blank.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.updateShowInfoActions();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist =  "";
		owner.trackInfoAlbum =  "";
		owner.trackInfoYear =  "";
		owner.trackInfoShoutcast =  "";
		owner.trackInfoDescription =  item.description;
		owner.setTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
