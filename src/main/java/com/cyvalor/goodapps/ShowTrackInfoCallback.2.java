package com.cyvalor.goodapps;

final class ShowTrackInfoCallback implements MetadataFetchTask.AudioCallback {
	final Audio290767 owner;
	final AudioItem item;
	
	ShowTrackInfoCallback(Audio290767 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackInfo2 m) {
		this.owner.showTrackInfo(this.item, m);
	}

	@Override
	public final void onError(String html, int error) {
		switch (error) {
		// Only errors -3 and -1 keep the HTML on the owner. Other errors are ignored.
		case -3:
		case -1:
			this.owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
