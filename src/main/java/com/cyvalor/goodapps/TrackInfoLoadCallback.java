package com.cyvalor.goodapps;

/**
 * Fills the owner's track-info fields from the item and the loaded info, then shows dialog 2.
 */
final class TrackInfoLoadCallback implements LoadCallback {
	final Audio290766 owner;
	final AudioItem item;
	TrackInfoLoadCallback(Audio290766 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.removeTrackInfoFromNowPlaying();
		
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.showTrackInfoOnNowPlaying();
		
		owner.showingTrackInfo = true;
		owner.nowPlayingTab();
		owner.showDialog(2);
	}
}
