/*
 * Reads one asset descriptor's tags with MediaMetadataRetriever in doInBackground and hands the
 * resulting TrackInfo, or null when the data cannot be read, to the callback in onPostExecute.
 */
package com.cyvalor.goodapps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags (artist, album, year) in the background and hands them to its LoadCallback.
 */
final class AssetMetadataTask extends InfoLoadingTask<AssetFileDescriptor, TrackInfo> {
    private final LoadCallback callback;

    AssetMetadataTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; the task closes it, so the caller must not reuse it.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot read has no tags to show.
            return null;
        } finally {
            try {
                // Runs on success and failure alike, so the retriever is always released and the
                // descriptor closed.
                retriever.release();
                descriptor.close();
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
