/*
 * Looks up a status page in the background: doInBackground calls TrackInfoFetcher.fetch and
 * records an error code. onPostExecute, on the main thread, reports any error and always delivers
 * a TrackInfo2.
 */
package com.cyvalor.goodapps;

import java.io.IOException;

/**
 * Looks up a live stream's status page in the background; a failed lookup reports its error, then
 * TrackInfo2.empty(), so the screen shows the item's own fields.
 */
final class MetadataFetchTask extends InfoLoadingTask<String, TrackInfo2> {
    private final TrackInfoFetcher.AudioCallback callback;
    private String uri;
    private int error;

    MetadataFetchTask(TrackInfoFetcher.AudioCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo2 doInBackground(String... uris) {
        // Kept in a field because onPostExecute needs it for onError.
        uri = uris[0];
        try {
            TrackInfo2 info = TrackInfoFetcher.fetch(uri);
            if (info == null) {
                // A null result without an exception gets ERROR_NOT_STATUS_PAGE, and an
                // IOException gets ERROR_UNREADABLE.
                error = TrackInfoFetcher.ERROR_NOT_STATUS_PAGE;
            }
            return info;
        } catch (IOException e) {
            error = TrackInfoFetcher.ERROR_UNREADABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (info == null) {
            callback.onError(uri, error);
            info = TrackInfo2.empty();
        }
        callback.onTrackInfo(info);
    }
}
