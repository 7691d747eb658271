package com.cyvalor.goodapps;

import com.cyvalor.goodapps.TrackInfoFetcher.AudioCallback;

/**
 * Relays track-info fetch results for one item to its Audio290762.
 */
final class Audio290762TrackInfoCallback implements AudioCallback {
	final Audio290762 owner;
	final AudioItem item;
	
	Audio290762TrackInfoCallback(final Audio290762 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String lastHtml, final int errorId) {
		// Only errors -3 and -1 record the page text on the owner; other codes are ignored.
		switch (errorId) {
		case -3:
		case -1:
			owner.lastBadHtml = lastHtml;
			break;
		}
	}
}
