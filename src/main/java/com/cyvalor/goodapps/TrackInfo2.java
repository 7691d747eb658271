/*
 * Holds an immutable snapshot of a stream server's status line. TrackInfoFetcher.parse builds it
 * from the page's comma-separated values, and empty() supplies a shared placeholder when there is
 * nothing to show.
 */
package com.cyvalor.goodapps;

/**
 * A live stream's state as its server's status page tells it: listeners, bitrate and song title.
 */
final class TrackInfo2 {
    /**
     * Holds all zeros and an empty title. It is built once, so empty() hands out the same object
     * every time.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is on the air. */
    final int status;
    /**
     * The constructor stores the counts unchecked, so whatever integers the page holds, negatives
     * included, end up here.
     */
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbps. */
    final int bitrate;
    private final String title;

    /**
     * The values in the order the status page lists them.
     */
    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        // The parameter order differs from the field order: on the page, status is the second
        // value.
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * The song now playing; "" when the page names none.
     */
    String getTitle() {
        return title;
    }

    /**
     * The one instance that stands for "no stream info"; callers compare with it by identity.
     */
    static TrackInfo2 empty() {
        return EMPTY;
    }
}
