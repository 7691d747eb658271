package com.cyvalor.goodapps;

final class Audio290763$16 implements TrackInfoFetcher.AudioCallback {

	final Audio290763 audio;
	final AudioItem item;

	Audio290763$16(final Audio290763 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfoReceived(final TrackInfo2 info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public void onTrackInfoError(final String html, final int trackInfoError) {
		// Only error codes -3 and -1 keep the returned html in lastBadHtml. Any other code leaves
		// the previous value untouched.
		switch (trackInfoError) {
			case -3: {
				// no need for special handling -
				// just store the html
				audio.lastBadHtml = html;
				break;
			}
			case -1: {
				// no need for special handling -
				// just store the html
				audio.lastBadHtml = html;
				break;
			}
		}
	}
}
