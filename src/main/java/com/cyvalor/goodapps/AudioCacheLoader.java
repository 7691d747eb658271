/*
 * Handles one load request per intent on the IntentService worker. It reads the named index file
 * through AudioCacheMap.read, registers the result with AudioCacheService under the same name, and
 * broadcasts the outcome together with the file name and the caller's merge-and-delete flag.
 */
package com.cyvalor.goodapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file from the app's files, registers it with AudioCacheService under its
 * file name and reports LOADED, FILE_NOT_FOUND or ERROR by local broadcast.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The broadcast action is this prefix plus the result word, for example the prefix followed by
     * FILE_NOT_FOUND.
     */
    private static final String BROADCAST = "com.cyvalor.goodapps.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // FileNotFoundException is a subclass of IOException, so it is caught first.
            // IllegalArgumentException comes from an unknown state name in the file. On any
            // failure nothing is registered.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The flag is passed through unchanged, false when the request did not carry it.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
