/*
 * Keeps the in-memory map of downloaded audio files for the current cache file and runs the helper
 * services that download, save, load and update it. Callers reach it through the CacheSession
 * methods or start intents. It starts FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater, and learns their outcomes through four local-broadcast receivers registered
 * in onCreate. Each outcome updates cacheMap, the pending-download set and the active-download
 * counter, and is broadcast again under this service's own actions. A save starts when the last
 * counted download ends and changes are newer than the last save. Maps reach the saver through a
 * static registry keyed by file name.
 */
package com.cyvalor.goodapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through the LocalBinder returned by onBind, and call the
 * CacheSession methods on it directly. All fields are read and written from receivers, binder
 * calls and onStartCommand without locking.
 */
public class AudioCacheService extends Service implements CacheSession {

    /**
     * Source URIs of downloads this service is tracking and that have not yet ended. Null stands
     * for an empty set: it is created lazily by addPendingDownload and set back to null whenever
     * the last key is removed, so every reader must null-check it, as isPendingDownload does.
     */
    private Set<String> pendingDownloads;

    /**
     * Static, so registrations outlive any one service instance. Created lazily by registerCache
     * as a ConcurrentHashMap. startSaver registers the map under the file name before starting the
     * saver, whose intent carries only that name.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Set in onCreate. Every broadcast this service sends or listens for goes through it, so they
     * stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the cache file whose entries cacheMap holds. It is empty until the first switchFile.
     * Downloads are tagged with it so that FileDownloaderReceiver can tell whether a result
     * belongs to the current file.
     */
    private String currentFilename = "";

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Wall-clock millis of the last status change or load. Compared with lastSaveTime by
     * hasChangedSinceSave.
     */
    private long lastChangeTime;

    /**
     * Set only when a save result matching savingFilename arrives. A cancelled or failed save
     * leaves it unchanged, so the change still counts as unsaved.
     */
    private long lastSaveTime;

    /**
     * File that an AudioCacheSaver is writing right now, or empty. startSaver skips a second save
     * of the same name, and saver results for other names are ignored.
     */
    private String savingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File that a normal AudioCacheLoader run is reading, or empty. Merge-and-delete loads do not
     * set it.
     */
    private String loadingFilename;

    /**
     * File queued to be loaded once the running save reports back. Cleared whenever that file's
     * loader is started.
     */
    private String pendingFilename = "";

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Gets delete results from whichever map is current and reports them as a DELETED broadcast or
     * as an ERROR broadcast with a localized message. Both setCurrentFile and mergeCacheFile
     * attach it to each map that becomes current.
     */
    private AudioCacheMap.Listener cacheListener = new AudioCacheMap.Listener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String error = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, error);
            }
        }
    };

    /**
     * Optional listener that is told about each status change after the broadcast. Null means
     * nothing is forwarded.
     */
    private CacheSession.StatusListener statusListener;

    /**
     * Attached to the current map as its statusListener. Each status change stamps lastChangeTime
     * first, so that a later saveCacheIfChanged sees unsaved work, then sends STATUS_CHANGE and
     * forwards the change to statusListener.
     */
    private CacheSession.StatusListener cacheStatusListener = new CacheSession.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState newStatus) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, newStatus);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * The field initializer builds a map before onCreate runs. onCreate replaces it only if it is
     * null or the DEFAULT instance, and then attaches cacheStatusListener to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

    /**
     * Handles AudioCacheSaver results. All three outcomes act only when the file name equals
     * savingFilename, so late results from older saves are dropped. Each outcome clears
     * savingFilename, which lets a new save of any file start, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyvalor.goodapps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime. After a cancel or an error,
                    // hasChangedSinceSave stays true and the next saveCacheIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSave(filename);
                    savingFilename = "";

                    // if there's a pendingFilename, load it
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // startLoader also clears pendingFilename when the names match. Clearing
                        // it here as well covers the case where the loader was skipped because the
                        // same file is already loading.
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.cyvalor.goodapps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // if there's a pendingFilename, load it
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("com.cyvalor.goodapps.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    // if there's a pendingFilename, load it
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A load started by mergeAndDelete carries
     * EXTRA_MERGE_AND_DELETE and folds another file's map into the current one. A normal load is
     * applied only if its file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyvalor.goodapps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // mergeCacheFile returns false if the name is the current file or if no
                        // map is registered under it. No LOADED broadcast and no change stamp
                        // follow in that case.
                        boolean merged = mergeCacheFile(filename);
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else {
                        // A normal load result counts only while its file is still the current
                        // one. A result for a file the user has since switched away from changes
                        // nothing.
                        if (filename.equals(currentFilename)) {
                            // keepEntries is true, so the map registered under this name takes
                            // over the entries gathered while loading. If the registered map is
                            // still the one setCurrentFile made when the switch began, it equals
                            // cacheMap and simply stays current without a merge.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // Counts the load as a change, so the next saveCacheIfChanged writes
                            // the combined entries back.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
                return;
            } else if ("com.cyvalor.goodapps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service is tracking is reported as cancelled. Merge loads
                // never set loadingFilename, so their cancellations are ignored.
                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            } else if ("com.cyvalor.goodapps.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are not broadcast. Only the tracked normal load reports
                // a generic error and clears loadingFilename.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            } else if ("com.cyvalor.goodapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing merge source is remembered in preferences, so mergeAndDelete does not
                // start a loader for it again. markNotFound ignores a null or empty name.
                if (mergeAndDelete) markNotFound(AudioCacheService.this, filename);

                else if (filename != null && filename.equals(loadingFilename)) {

                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast is applied when its AUDIO_CACHE_FILENAME tag
     * equals currentFilename or when its URI already has an entry in cacheMap. The action tests
     * are separate ifs, but an action can equal only one string, so at most one block runs. The
     * DOWNLOADED, CANCELLED and ERROR blocks end a counted download: they lower activeDownloads
     * and save when it reaches zero.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String broadcastFilename = intent.getStringExtra("com.cyvalor.goodapps.extra.AUDIO_CACHE_FILENAME");
            // A missing tag makes currentFile false. Such a broadcast is then handled only if its
            // URI is known to cacheMap.
            boolean currentFile = broadcastFilename != null && broadcastFilename.equals(currentFilename);

            if ("com.cyvalor.goodapps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile ||  cacheMap.contains(fromUri)) {

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URI as pending, so that its ending broadcast is treated as the
                        // end of a counted download. The set ignores a duplicate add.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.cyvalor.goodapps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {

                    if (currentFile || cacheMap.contains(fromUri)) {

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.cyvalor.goodapps.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The caller's PendingIntent is fired once the file is on disk. If it
                            // was cancelled, the exception is dropped and playback simply does not
                            // start.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvalor.goodapps.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be computed before the removal below, which would otherwise make
                        // isPendingDownload return false.
                        boolean was_pending = currentFile || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (was_pending) {
                            // The counter is clamped at zero. When the last download ends, unsaved
                            // changes are written and stopForeground(true) leaves the foreground
                            // state and removes the download notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file goes to AudioCacheUpdater so that
                    // file records it. This also runs when the URI has an entry in the current
                    // map, after the block above has handled it.
                    if (!currentFile) {
                        // the download belongs to another cache file; let AudioCacheUpdater record it there
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // These returns leave onReceive entirely. No later action test could match
                        // a DOWNLOADED intent anyway.
                        if (broadcastFilename == null || broadcastFilename.isEmpty()) return;
                        if (fromUri == null || fromUri.isEmpty()) return;
                        if (toPath == null || toPath.isEmpty()) return;

                        Intent serviceIntent = new Intent("com.cyvalor.goodapps.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // All of the downloader's extras are copied, including the autoplay
                        // settings, and then filename, key and path are set under the names the
                        // updater reads. ContextCompat.startForegroundService uses
                        // startForegroundService on API 26 and later and startService on older
                        // releases.
                        if (intent != null) serviceIntent.putExtras(intent.getExtras());
                        serviceIntent.putExtra("com.cyvalor.goodapps.extra.AUDIO_CACHE_FILENAME", broadcastFilename);
                        serviceIntent.putExtra("com.cyvalor.goodapps.extra.KEY", fromUri);
                        serviceIntent.putExtra("com.cyvalor.goodapps.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }

                }
            }

            if ("com.cyvalor.goodapps.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.contains(fromUri)) {

                        long progressBytes = intent.getLongExtra("com.cyvalor.goodapps.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.cyvalor.goodapps.extra.TOTAL_BYTES", 0);
                        String filename = "";
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Only the last path segment is shown in the notification, as produced by
                        // getFileName.
                        if (toPath != null) filename = getFileName(toPath);
                        // The shared builder keeps this text and progress, so later builds that do
                        // not reset them show the last values.
                        Notification notification = getDownloadNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same notification id as startForeground in queueDownload, so
                        // progress updates the foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.cyvalor.goodapps.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.contains(fromUri)) {

                        // A cancel sends no item broadcast of its own. Listeners learn of it
                        // through the status change.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        // Unlike DOWNLOADED, the pending set is touched only inside this branch.
                        // The was_pending value is still computed before the removal.
                        boolean was_pending = currentFile || isPendingDownload(fromUri);
                        if (was_pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.cyvalor.goodapps.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                        // ERROR broadcasts the error instead of the filename
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A missing or empty message falls back to broadcastError, whose
                        // EXTRA_FILE is empty.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Ends the counted download in the same way as CANCELLED: remove it from
                        // the pending set, lower the counter, and save and leave the foreground at
                        // zero.
                        boolean was_pending = currentFile || isPendingDownload(fromUri);
                        if (was_pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Incremented only in queueDownload, right before startForeground. Each end path decrements it
     * and clamps it at zero. While it is above zero the service stays in the foreground.
     */
    private int activeDownloads;
    /**
     * Built once by getDownloadNotificationBuilder and reused for the foreground and progress
     * notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    public AudioCacheService() {
    }

    /**
     * Register an audio cache.
     * @param name The cache name.
     * @param map The AudioCacheMap instance; null removes the registration
     */
    public static void registerCache(String name, AudioCacheMap map) {
        // A null or empty name is ignored. A null map removes the registration. The map is created
        // on first use, so getCache returns null until something has been registered.
        if (name != null && name.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null) {
                if (map != null) {
                    cachesByName.put(name, map);
                } else  {
                    cachesByName.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String name) {
        if (name != null && name.length() > 0 && cachesByName != null) {
            return cachesByName.get(name);
        }
        return null;
    }

    /**
     * Saves the current map under currentFilename only if something changed since the last save.
     * startSaver ignores an empty currentFilename and a file that is already being saved.
     */
    private void saveCacheIfChanged() {
        if (hasChangedSinceSave()) {

            // start an AudioCacheSaver
            // it will notify us when the save is complete
            startSaver(currentFilename, cacheMap);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this instance, so bound clients call the CacheSession methods directly
        // in the same process.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets the directory used by all maps to an audio_cache folder in app-private storage.
        // queueDownload creates that folder when needed and builds file paths inside it.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Must match the channel id used in getDownloadNotificationBuilder. Channels exist only on
        // API 26 and later, so older releases skip this block.
        String AUDIO_CACHE_ID = "audio_cache";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_CACHE_ID, name, NotificationManager.IMPORTANCE_LOW);
            // A low-importance channel that is hidden on the lock screen and has no badge, lights
            // or vibration, so download progress stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        // The field initializer passes only cacheListener, so the status listener is attached
        // here.
        cacheMap.statusListener = cacheStatusListener;

        IntentFilter intentFilter;

        // register the FileDownloader receiver
        if (downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.cyvalor.goodapps.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyvalor.goodapps.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyvalor.goodapps.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cyvalor.goodapps.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyvalor.goodapps.FileDownloader.broadcast.ERROR");
            // The broadcasts carry CATEGORY_DEFAULT. An intent matches a filter only if the filter
            // holds all of the intent's categories, so the category must be added here.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // register the saver receiver
        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.cyvalor.goodapps.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cyvalor.goodapps.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cyvalor.goodapps.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A fresh registration starts with no save being tracked. The loader block below
                // does the same for loads.
                savingFilename = "";
            }
        }

        // register the loader receiver
        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.cyvalor.goodapps.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cyvalor.goodapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cyvalor.goodapps.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyvalor.goodapps.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        // register the AudioCacheUpdater receiver
        if (updaterReceiver == null) {
            intentFilter = new IntentFilter("com.cyvalor.goodapps.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cyvalor.goodapps.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cyvalor.goodapps.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded to other cache files. Unlike the
     * downloader receiver it does not check the file or the map. It ends a counted download only
     * when the key is in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyvalor.goodapps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cyvalor.goodapps.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cyvalor.goodapps.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.cyvalor.goodapps.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvalor.goodapps.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A pending key ends a counted download: remove it, lower the counter, and
                    // save and leave the foreground at zero.
                    boolean was_pending = isPendingDownload(key);
                    if (was_pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending is still reported as downloaded, but the
                        // counter is not touched.
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.cyvalor.goodapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyvalor.goodapps.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancels and errors send no broadcast. They only end a counted download when
                    // the key is pending.
                    boolean was_pending = isPendingDownload(key);
                    if (was_pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.cyvalor.goodapps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyvalor.goodapps.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean was_pending = isPendingDownload(key);
                    if (was_pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receivers are unregistered first, so no results arrive during teardown. The final save
     * starts before cacheMap is nulled, because startSaver reads it and registers it for the
     * saver. Detaching the listeners stops the map from calling back into this instance, while the
     * map itself stays in the static registry.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cacheMap is still set. The saver gets the map through the registry, not
        // through this instance.
        saveCacheIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches commands sent by intent. START_NOT_STICKY means the system does not restart the
     * service after killing it, so no null intent is redelivered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing file name falls back to currentFilename. If both are empty, startSaver
            // ignores the request.
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED the save runs only when lastChangeTime is newer than
            // lastSaveTime. Otherwise it runs every time.
            boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
            if (onlyIfChanged) {
                if (hasChangedSinceSave()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Uses the same fallback as saving. A request for the file that is already loading is
            // skipped by startLoader.
            startLoader(filename);

        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.cyvalor.goodapps.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyvalor.goodapps.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvalor.goodapps.extra.AUTOPLAY_INTENT");
            // Reads the caller's overwrite and autoplay settings and queues the download through
            // the same path as the CacheSession method.
            queueDownload(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves without checking for changes. startSaver still skips the request if the same file is
     * already being saved.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Example: a change at 5000 and a save at 4000 gives true; equal stamps give false. Both start
     * at 0, so nothing counts as changed before the first change.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true makes the framework call onRebind, not onBind, when clients bind again
        // after all of them had unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM lead to no further work there.
     */
    public static final String ACTION_START = "com.cyvalor.goodapps.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.cyvalor.goodapps.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.cyvalor.goodapps.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.cyvalor.goodapps.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.cyvalor.goodapps.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.cyvalor.goodapps.AudioCache.action.DELETE";

    public static final String EXTRA_ONLY_IF_CHANGED = "com.cyvalor.goodapps.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FILENAME = "com.cyvalor.goodapps.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.cyvalor.goodapps.extra.FROM_URI";


    /**
     * Sent for each status change of the current map, with the state as the enum constant's name
     * and the key under EXTRA_FILE.
     */
    public static final String ACTION_STATUS_CHANGE = "com.cyvalor.goodapps.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS = "com.cyvalor.goodapps.extra.STATUS";


    /**
     * Built once and then mutated by its callers. Content text and progress set by one caller stay
     * for the next build unless reset, which is why queueDownload clears the text.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            String AUDIO_CACHE_ID = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String key) {
        // An ArraySet ignores duplicates, so a URI added both at queue time and on DOWNLOADING
        // counts once.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Takes the part after the last '/', or after the last '\' if there is no '/'. Example:
     * "a/b/c.mp3" gives "c.mp3", "c.mp3" comes back unchanged, and "x/" gives an empty string.
     */
    private static String getFileName(String path) {
        if (path == null) return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) return path.substring(pos + 1);
        return path;
    }

    // set the cached flag for this key
    public final void setCachedFlag(String key, boolean cached) {
        // Does nothing once onDestroy has nulled cacheMap. setStatus below behaves the same way.
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    // set the cache state of this key
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setState(key, status);
    }


    public static final String ACTION_CACHE_ITEM_DOWNLOADED = "com.cyvalor.goodapps.AudioCache.broadcast.DOWNLOADED";
    public static final String EXTRA_TO_PATH = "com.cyvalor.goodapps.extra.TO_PATH";

    // broadcast the fact that this file has been downloaded
    final void broadcastDownloaded(String fromUri, String path) {
        // Used by both the downloader and the updater receivers. Every broadcast helper adds
        // CATEGORY_DEFAULT, so listeners must include that category in their filters to match.
        Intent intent = new Intent();
        intent.setAction(ACTION_CACHE_ITEM_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // broadcast the event
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }


    public static final String ACTION_CACHE_ITEM_DELETED = "com.cyvalor.goodapps.AudioCache.broadcast.DELETED";

    // broadcast the fact that this file has been deleted from the cache
    final void broadcastDeleted(String fromUri, String path) {
        // Sent by cacheListener and by the delete callback in deleteCachedFile, with the source
        // URI and the removed path.
        Intent intent = new Intent();
        intent.setAction(ACTION_CACHE_ITEM_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // broadcast the event
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }



    public static final String ACTION_CACHE_ITEM_DOWNLOADING = "com.cyvalor.goodapps.AudioCache.broadcast.DOWNLOADING";

    // broadcast the fact that this file has started downloading
    private void broadcastDownloading(String fromUri, String path) {
        // Sent only from the DOWNLOADING handler, for a URI handled by the current file.
        Intent intent = new Intent();
        intent.setAction(ACTION_CACHE_ITEM_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // broadcast the event
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }


    public static final String ACTION_CACHE_ITEM_CANCELLED = "com.cyvalor.goodapps.AudioCache.broadcast.CANCELLED";

    // broadcast that loading or saving this file has been cancelled
    final void broadcastCancelled(String filename) {
        // Shared by load and save cancels. Listeners get only the file name and cannot tell which
        // of the two was cancelled.
        Intent intent = new Intent();
        intent.setAction(ACTION_CACHE_ITEM_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // broadcast the event
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    public static final String ACTION_CACHE_ITEM_LOADED = "com.cyvalor.goodapps.AudioCache.broadcast.LOADED";

    // broadcast that this file has been loaded
    final void broadcastLoaded(String filename) {
        // Sent after a normal load of the current file and after a successful merge, with the file
        // name that was loaded.
        Intent intent = new Intent();
        intent.setAction(ACTION_CACHE_ITEM_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // broadcast the event
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    public static final String ACTION_CACHE_ITEM_SAVED = "com.cyvalor.goodapps.AudioCache.broadcast.SAVED";

    // broadcast that this file has been saved
    private void broadcastSave(String filename) {
        // Sent only from the saver receiver's SAVED branch, after lastSaveTime has been stamped.
        Intent intent = new Intent();
        intent.setAction(ACTION_CACHE_ITEM_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // broadcast the event
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    public static final String ACTION_ERROR = "com.cyvalor.goodapps.AudioCache.broadcast.ERROR";
    public static final String EXTRA_FILE = "com.cyvalor.goodapps.extra.FILE";

    // broadcast generic error
    final void broadcastError() {
        // Carries an empty EXTRA_FILE and no message, so listeners learn only that something
        // failed.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // broadcast the event
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    // broadcast error message
    final void broadcastErrorMessage(String key, String message) {

        // Uses the same action as broadcastError but puts the item key under EXTRA_FILE and the
        // text under EXTRA_ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // broadcast the event
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // broadcast the event
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    private void startSaver(String filename, AudioCacheMap data) {
        // Needs a non-empty name and a map. A save of the file already being saved is skipped, but
        // a save of a different file replaces savingFilename, so only the newest save's result is
        // matched.
        if (filename != null && filename.length() > 0) {
            if (data != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // Registered before the service starts, because the saver's intent carries
                    // only the file name.
                    registerCache(filename, data);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, intent);
                }

            }
        }
    }

    /**
     * A repeat request for the file already loading is skipped. The loader is started with plain
     * startService, not as a foreground service.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                // Set before the loader starts, so a result that arrives quickly can already be
                // matched against it.
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }


    public static final String EXTRA_MERGE_AND_DELETE = "com.cyvalor.goodapps.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ERROR_MESSAGE = "com.cyvalor.goodapps.extra.ERROR_MESSAGE";


    private static void markNotFound(Context context, String filename) {
        // mark as not found in the shared preferences
        if (filename != null && filename.length() > 0) {
            // Flags live in the private preferences file under a "notfound_" prefix plus the file
            // name. apply writes them asynchronously. mergeAndDelete reads them back.
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns true only when a map is registered under the name. That map takes the current
     * listeners, absorbs the current map's entries, becomes current and is registered under
     * currentFilename. The merged file's own registration, its stored file and its future loads
     * are then dropped. Example: with current "a" and merge "b", map b gains a's entries, the
     * registry maps "a" to map b, and "b" is removed.
     */
    private boolean mergeCacheFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
            return false;
        }
        AudioCacheMap newCacheMap = getCache(filename);
        if (newCacheMap != null) {
            if (newCacheMap != null) {
                newCacheMap.listener = cacheListener;
                newCacheMap.statusListener = cacheStatusListener;
                if (newCacheMap != cacheMap && cacheMap != null) {
                    newCacheMap.mergeFrom(cacheMap);
                }
                cacheMap = newCacheMap;
                registerCache(currentFilename, cacheMap);
            }
            // delete cached file
            File file = getFileStreamPath(filename);
            String path = file.getAbsolutePath();
            if (file.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleted(boolean deleted) {
                    }
                });
                deleteTask.execute(path);  // regardless, mark file as not found
            }
            // Marked even when the file was already gone, so mergeAndDelete will not try this name
            // again.
            markNotFound(this, filename);

            if (filename != null && filename.length() > 0 && cachesByName != null) {
                cachesByName.remove(filename);
            }
            return true;
        }
        return false;
    }



    ///// CacheSession interface //////////////////////////////

    @Override
    public final void mergeAndDelete(String filename) {
        // Starts a merge load unless the name was marked not found or is the current file. The
        // intent carries EXTRA_MERGE_AND_DELETE and loadingFilename is left alone, so the loader
        // receiver handles the result through its merge branch.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_"+filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Switching to the current file does nothing. From an empty current name, the new file keeps
     * the entries gathered so far. Otherwise the old map is registered and saved under its old
     * name, and the new file starts without those entries. If cacheMap is null, the new file is
     * set directly without keeping entries.
     */
    @Override
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {

                    // associate the existing cache map with the current filename
                    // so it can be reloaded later
                    registerCache(currentFilename, cacheMap);

                    // save the current cache before switching to another
                    // (the saver receiver is notified of the result)
                    saveCache(currentFilename);
                } else {
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Safe for a null key and for the null empty-set state.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public final boolean download(String fromUri) {
        // A plain download: no overwrite and no autoplay.
        return queueDownload(fromUri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The state change then arrives through
     * FileDownloader's CANCELLED broadcast, which ends the counted download.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null &&
                fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getState(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // ask FileDownloader to cancel

                Intent serviceIntent = new Intent("com.cyvalor.goodapps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra(EXTRA_FROM_URI, fromUri);
                serviceIntent.putExtra("com.cyvalor.goodapps.extra.TIMESTAMP",
                        System.currentTimeMillis());
                serviceIntent.putExtra("com.cyvalor.goodapps.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Returns true when the URI is already pending, when its cached file still exists, or when a
     * download was started. Returns false when there is no map, the URI is empty, or
     * CachePreferences.canDownload() is false.
     */
    @Override
    public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay,
                                 PendingIntent autoplayIntent) {
        boolean started = false;
        if (isPendingDownload(fromUri)) {
            started = true;
        } else {
            if (cacheMap != null) {
                if (fromUri != null && fromUri.length() > 0) {
                    // Both the cached flag and the file on disk are checked. A flagged item whose
                    // file has gone falls through and is downloaded again.
                    if (!overwrite &&
                            (cacheMap.isFileCached(fromUri))) {
                        String toFilePath = cacheMap.getPath(fromUri);
                        if ((new File(toFilePath)).exists()) {
                            // set already cached status
                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                            // broadcast the fact that this file is already in the cache
                            Intent intent = new Intent();
                            intent.setAction("com.cyvalor.goodapps.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            intent.putExtra(EXTRA_FROM_URI, fromUri);
                            intent.putExtra(EXTRA_TO_PATH, toFilePath);
                            broadcastManager.sendBroadcast(intent);
                            if (autoplay && autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }

                            started = true;

                        }
                    }
                    if (!started) {
                        if (CachePreferences.canDownload()) {
                            Notification notification = getDownloadNotificationBuilder()
                                    .setContentText("")
                                    .build();

                            // The counter rises and the service enters the foreground only for a
                            // download that is queued, as only its end lowers the counter again.
                            activeDownloads++;
                            // Enters the foreground for every queued download. The same id is
                            // reused, so several downloads share one notification.
                            startForeground(R.id.audio_download_notification, notification);

                            cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                            // OK to download
                            File cacheDir = new File(cacheMap.getDirectory());
                            cacheDir.mkdirs();

                            // The path is stored before FileDownloader starts, so the TO_PATH
                            // extra below reads it back from the map.
                            String filePath = cacheMap.createPath(fromUri);
                            cacheMap.setPath(fromUri, filePath);

                            Intent serviceIntent = new Intent(this, FileDownloader.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI, fromUri);
                            serviceIntent.putExtra(EXTRA_TO_PATH,
                                    cacheMap.getPath(fromUri));
                            serviceIntent.putExtra("com.cyvalor.goodapps.extra.ACCEPT_HEADER", "audio/*");
                            serviceIntent.putExtra("com.cyvalor.goodapps.extra.AUTOPLAY", autoplay);
                            // This tag lets FileDownloaderReceiver tell whether the result belongs
                            // to the current file or must be forwarded to AudioCacheUpdater.
                            serviceIntent.putExtra("com.cyvalor.goodapps.extra.AUDIO_CACHE_FILENAME",
                                    currentFilename);
                            serviceIntent.putExtra("com.cyvalor.goodapps.extra.TIMESTAMP",
                                    System.currentTimeMillis());

                            if (autoplayIntent != null) {
                                serviceIntent.putExtra("com.cyvalor.goodapps.extra.AUTOPLAY_INTENT", autoplayIntent);
                            }

                            serviceIntent.putExtra("com.cyvalor.goodapps.extra.OVERWRITE", false);

                            // refuse HTML pages
                            ArrayList<String> badTypes = new ArrayList<>();
                            badTypes.add("text/html");
                            serviceIntent
                                    .putStringArrayListExtra("com.cyvalor.goodapps.extra.UNACCEPTABLE_MIME_TYPES",
                                            badTypes);

                            startService(serviceIntent);
                            // Added after the service start. The DOWNLOADING broadcast adds the
                            // same key again, which the set ignores.
                            addPendingDownload(fromUri);
                            started = true;
                        }
                    }

                }
            }
        }
        return started;
    }

    /**
     * Returns true whenever the item is flagged cached, even when its path is empty or its file is
     * already gone. In that case the item is just marked not cached. Returns false when there is
     * no map, the URI is empty, downloads are not allowed, or the item is not cached.
     */
    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        boolean started = false;
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (CachePreferences.canDownload()) {
                    if (cacheMap.isFileCached(fromUri)) {
                        final String path = cacheMap.getPath(fromUri);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // launch FileDeleteTask to do the deletion
                                // the callback broadcasts success or failure
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean deleted) {
                                        // The callback runs after the background delete. It clears
                                        // the flag and resets the state only on success; on
                                        // failure it broadcasts a localized error naming the path.
                                        if (deleted) {
                                            cacheMap.setCached(fromUri, false);
                                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                            // broadcast success
                                            broadcastDeleted(fromUri, path);

                                        } else {
                                            String error = getString(R.string.unable_to_delete_file, path);
                                            broadcastErrorMessage(fromUri, error);
                                        }
                                    }
                                });
                                task.execute(path);

                            } else {
                                // just make sure the item is marked as not cached
                                if (cacheMap != null) {
                                    // No file to delete, so only the map is updated and no DELETED
                                    // broadcast is sent.
                                    cacheMap.setCached(fromUri, false);
                                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                }
                            }
                        }
                        started = true;
                    }
                }
            }
        }
        return started;
    }




    @Override
    public final CacheItem getCacheItem(String key) {
        // Without a map, as after onDestroy, an empty item is returned.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }


    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isFileCached(key);
        }
        return false;
    }

    // full path of a cached file from its CacheItem file name
    public final String getCacheFilePath(String fileName) {
        // Joins the current map's directory with a file name taken from a CacheItem. Unlike the
        // other accessors here, it does not check cacheMap for null.
        return new File(cacheMap.getDirectory(), fileName).getPath();
    }

    @Override
    public final String getCachePath(String key) {
        // Returns an empty string once the map is gone.
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }



    @Override
    public final boolean hasEntry(String key) {
        // Returns false once the map is gone, which also makes FileDownloaderReceiver rely only on
        // the file tag.
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    @Override
    public final void setProgress(String key, int progress) {
        // Forwards progress to the current map. It does nothing once the map is gone.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }



    //////// End CacheSession ////////////////////////////////

    private void setCurrentFile(String filename, boolean keepEntries) {
        // With a registered map, that map becomes current, optionally merging in the current
        // entries. Without one, a new map with any kept entries is registered and the loader is
        // started. Its LOADED result calls back here with keepEntries true.
        AudioCacheMap data = getCache(filename);

        if (data == null) {

            AudioCacheMap current = cacheMap;
            // initialize an empty AudioCacheMap to use right now
            cacheMap = new AudioCacheMap(cacheListener);
            // With keepEntries the previous map's entries are copied into the fresh one, so items
            // added before the load finishes are not lost.
            if (keepEntries && current != null) cacheMap.mergeFrom(current);
            cacheMap.statusListener = cacheStatusListener;
            // Registered before the loader starts, so the LOADED result finds this map through
            // getCache.
            registerCache(filename, cacheMap);
            startLoader(filename);
        } else {
            data.listener = cacheListener;
            data.statusListener = cacheStatusListener;
            // The LOADED path in AudioCacheLoaderReceiver always passes true, so entries gathered
            // during the load are merged into the loaded map.
            if (keepEntries) {
                // the new cache map takes on any entries from the current cacheMap
                if (cacheMap != null && data != cacheMap) {
                    data.mergeFrom(cacheMap);
                }
            }
            cacheMap = data;
        }
        // Set after the map swap. The loader receiver applies a LOADED result only when its file
        // name equals this value.
        currentFilename = filename;
    }

}
