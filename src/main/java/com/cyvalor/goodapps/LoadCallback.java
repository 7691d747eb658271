/*
 * Single-method callback that HttpInfoTask calls from onPostExecute.
 */
package com.cyvalor.goodapps;

/**
 * Receives, on the main thread, the tags a file's lookup found: null when the file has none.
 */
interface LoadCallback {
    void onLoaded(TrackInfo trackInfo);
}
