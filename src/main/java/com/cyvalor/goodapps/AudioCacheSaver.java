/*
 * Saves one in-memory index per intent. onCreate puts the service in the foreground with a
 * notification. onHandleIntent looks up the map AudioCacheService holds under the requested file
 * name, writes it to the app file of that name, and then broadcasts the outcome with the file
 * name.
 */
package com.cyvalor.goodapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache index registered with AudioCacheService under a file name to that file in the
 * app's files, and reports SAVED, CANCELLED (nothing registered) or ERROR by local broadcast.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Receivers match this prefix plus SAVED, CANCELLED or ERROR.
     */
    private static final String BROADCAST = "com.cyvalor.goodapps.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must be in the foreground while it works.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        // When no map is registered under that name, nothing is written and the file on disk stays
        // as it was.
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.write(this, filename);
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is the only extra, so receivers tell concurrent saves apart by it.
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
