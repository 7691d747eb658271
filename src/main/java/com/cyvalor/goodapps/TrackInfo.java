/*
 * Holds an audio file's artist, album and year tags, copied by read from a retriever whose data
 * source is already set, as an immutable value.
 */
package com.cyvalor.goodapps;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: artist, album and year.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The tags the retriever reports for its data source, or null when the file has none of them.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A single present tag is enough to return an instance, so each field may still be null on
        // its own. The year keeps the retriever's raw string.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }
}
