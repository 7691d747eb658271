package com.cyvalor.goodapps;

final class TrackInfoLoadCallback implements LoadCallback {
	final Audio290770 context;
	final AudioItem item;

	TrackInfoLoadCallback(Audio290770 audio, AudioItem selectedItem) {
		this.context = audio;
		this.item = selectedItem;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
	 * item. A null trackInfo leaves artist, album and year blank.
	 */
	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		context.removeDialog(3);
		Audio290770.resetTrackInfoState(context);
		context.trackInfoTitle = item.title;
		if (trackInfo!=null) {
			context.trackInfoArtist = trackInfo.artist; 
			context.trackInfoAlbum = trackInfo.album;
			context.trackInfoYear = trackInfo.year;
		} else {
			context.trackInfoArtist = "";
			context.trackInfoAlbum = "";
			context.trackInfoYear = "";
		}
		context.trackInfoShoutcast = ""; 
		context.trackInfoDescription = item.description;
		Audio290770.updateTrackInfoViews(context);
		context.showingTrackInfo = true;
		Audio290770.prepareTrackInfoDialog(context);
		context.showDialog(2);
	}
}
