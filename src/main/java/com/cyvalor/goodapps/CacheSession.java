/*
 * The contract between bound clients and the download cache. Clients queue, cancel and delete
 * downloads by source URI and read entries back, and state changes reach them through
 * StatusListener.
 */
package com.cyvalor.goodapps;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the download cache (AudioCacheService), keyed by source URI.
 */
public interface CacheSession {

    /**
     * Receives the entry's source-URI key and the state it has just entered.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newStatus);
    }

    void mergeAndDelete(String filename);

    void switchFile(String filename);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String key);

    boolean isCached(String key);

    String getCachePath(String key);

    boolean hasEntry(String key);

    void setProgress(String key, int progress);
}
