package com.cyvalor.goodapps;

/**
 * Passes track info fetched for one item back to the Audio290770 instance.
 */
final class TrackInfoFetchCallback implements TrackInfoFetcher.AudioCallback {
	/**
	 * The audio item that is being loaded.
	 */
	final AudioItem item;	
	final Audio290770 context;

	TrackInfoFetchCallback(Audio290770 activity,AudioItem audioItem){
		context = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Audio290770.showTrackInfo(context,item, trackInfo);
	}

	@Override
	public final void onError(String uri, int response) {
		// Only these response codes mark the stream as having no status page.
		if (response != TrackInfoFetcher.ERROR_UNREADABLE && response != TrackInfoFetcher.ERROR_NOT_STATUS_PAGE) {
			return;
		}
		// Each matching response overwrites the previously stored stream.
		context.lastBadUri = uri;
	}
}
