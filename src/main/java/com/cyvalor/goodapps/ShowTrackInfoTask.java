package com.cyvalor.goodapps;

final class ShowTrackInfoTask implements Runnable {
	final Audio290770 context;
	final AudioItem item;

	ShowTrackInfoTask(Audio290770 audio, AudioItem selectedItem) {
		this.context = audio;
		this.item = selectedItem;
	}

	/**
	 * Shows the track-info dialog with only the item's own title and description. Unlike the load
	 * callback, prepareTrackInfoDialog runs before the fields are filled.
	 */
	@Override
	public final void run() {
		context.removeDialog(Audio290770.DIALOG_TRACK_INFO_PREPARING);
		Audio290770.resetTrackInfoState(context);
		Audio290770.prepareTrackInfoDialog(context);
		context.trackInfoTitle = item.title;
		context.trackInfoArtist = ""; 
		context.trackInfoAlbum = "";
		context.trackInfoYear = "";
		context.trackInfoShoutcast = ""; 
		context.trackInfoDescription = item.description;
		Audio290770.updateTrackInfoViews(context);
		context.showingTrackInfo = true;
		context.showDialog(Audio290770.DIALOG_TRACK_INFO);
	}
}
