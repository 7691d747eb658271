/*
 * Marks one key as downloaded in a named index file without switching the cache service to that
 * file. The map comes from AudioCacheService if it still holds that name, else from disk, else it
 * starts empty. The key gets the path's file name, cached set to true and the DOWNLOADED state,
 * and the whole map is written back. A local broadcast then reports SAVED or ERROR with the key
 * and path and, on success, the autoplay request copied from the incoming intent.
 */
package com.cyvalor.goodapps;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in a cache index file other than the current one that a key was downloaded to a path
 * (SET_DOWNLOADED), saves that file and reports SAVED or ERROR by local broadcast.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.cyvalor.goodapps.AudioCacheUpdater.broadcast.";
    /**
     * Extras in and out share this prefix: AUDIO_CACHE_FILENAME, KEY, PATH, AUTOPLAY and
     * AUTOPLAY_INTENT.
     */
    private static final String EXTRA = "com.cyvalor.goodapps.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // The broadcast is built as SAVED up front and switched to ERROR by setAction in the
        // catch, which keeps the extras already added.
        Intent broadcast = new Intent(BROADCAST + "SAVED");
        try {
            // The index as the service left it when it switched away, else as saved on disk.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A file that does not exist yet starts as an empty index, so the first
                    // download recorded for it creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // When the map came from the service, these changes land in the live in-memory index
            // too, not only in the file.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            if (intent.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
                broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            broadcast.setAction(BROADCAST + "ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
