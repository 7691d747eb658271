package com.cyvalor.goodapps;

final class Audio290763$17 implements LoadCallback {

	final Audio290763 audio;
	final AudioItem item;

	Audio290763$17(final Audio290763 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onLoaded(final TrackInfo info) {
		audio.removeDialog(3);

		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null TrackInfo still opens dialog 2. Artist, album and year are blanked so no values
		// from an earlier track remain.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum  = "";
			audio.trackInfoYear   = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
