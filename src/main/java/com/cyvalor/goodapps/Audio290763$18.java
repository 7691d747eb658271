package com.cyvalor.goodapps;

final class Audio290763$18 implements Runnable {

	final Audio290763 audio;
	final AudioItem item;

	Audio290763$18(final Audio290763 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(3);

		audio.clearTrackInfo();
		// Here the dialog is prepared before the fields are set, and only title and description
		// come from the item.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
