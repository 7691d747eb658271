/*
 * A plain mutable record for one cache entry, looked up by source URI; its fields are public and
 * are set directly.
 */
package com.cyvalor.goodapps;

/**
 * One entry of the download cache: the downloaded file's name in the cache directory, whether it
 * is downloaded, its download or playback state and the resume position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * Gives a fresh item: not cached, an empty file name rather than null, state NONE and progress
     * 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
