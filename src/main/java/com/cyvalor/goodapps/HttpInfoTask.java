/*
 * Looks up a remote file's tags in the background. MediaMetadataRetriever reads the URL and
 * TrackInfo.read builds a TrackInfo from it. onPostExecute then passes that result, or null on
 * failure, to the callback on the main thread.
 */
package com.cyvalor.goodapps;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags (artist, album, year) from its URL in the background and hands them to
 * its LoadCallback.
 */
final class HttpInfoTask extends InfoLoadingTask<String, TrackInfo> {
    private final LoadCallback callback;

    HttpInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map sends the request with no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A file that cannot be fetched or read has no tags to show.
            return null;
        } finally {
            try {
                // Released on every path, so the retriever's native resources are freed even after
                // a failed read.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onLoaded(info);
    }
}
