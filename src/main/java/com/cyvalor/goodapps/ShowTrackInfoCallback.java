package com.cyvalor.goodapps;

/**
 * Forwards metadata results for one fixed item to its owner.
 */
final class ShowTrackInfoCallback implements MetadataFetchTask.AudioCallback {
	final Audio290766 owner;
	final AudioItem item;
	ShowTrackInfoCallback(Audio290766 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
		@Override
		public final void onTrackInfo(TrackInfo2 info) {
			owner.showTrackInfo(item, info);
		}

		@Override
		public final void onResponse(String htmlInput, int requestCode) {
			// only the responses of result codes -3 and -1 are kept
			if (requestCode == -3 || requestCode == -1) {
				// Each matching response overwrites the previous one.
				owner.lastBadHtml = htmlInput;
			}
		}
	};
