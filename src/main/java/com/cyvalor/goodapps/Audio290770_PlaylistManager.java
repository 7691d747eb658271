/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time. Each outcome goes out as a local broadcast, and a PlaylistStatus is kept in shared
 * preferences so other components can poll it through readStatus and the is* helpers.
 * onHandleIntent dispatches LOAD through loadPlaylist, and EXPAND builds a new playlist from
 * resource arrays and can then call savePlaylist. The static currentPlaylist is shared state: LOAD
 * and EXPAND replace it, while EXPAND and SAVE read it, so EXPAND needs an earlier successful load
 * or setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, and the worker
 * checks the flags it sets after each step.
 */
package com.cyvalor.goodapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio290770_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker. cancelRequested is never cleared in this
     * class.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last status persisted by setStatus; broadcastError copies it into the STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio290770_PlaylistManager() {
        super("Audio290770_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent("com.cyvalor.goodapps.Audio290770.PlaylistManager.action.LOAD", null, context,
                Audio290770_PlaylistManager.class);
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra gets the one-day default of 86400000 ms instead.
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or an exception; every path except cancel sets a
     * status before returning. The caller tells a cancel apart by checking loader.isCancelled
     * afterwards.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;

        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel a
        // load in progress.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the load, so the age is measured against when loading began.
                long start = System.currentTimeMillis();
                loader.load(this, filename);

                // Skip the result if the loader was cancelled or interrupted
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancel's status is set by the caller.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result; }

                // Example: start 1,000,000 and timestamp 900,000 give an age of 100,000 ms, which
                // is accepted under the default 86,400,000. A negative age, meaning the timestamp
                // is after start, is treated as stale.
                long fileAge = start - loader.timestamp;

                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null; }

                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A missing key yields UNKNOWN. A stored name must match a PlaylistStatus constant, or valueOf
     * throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.cyvalor.goodapps.Audio290770.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            String name = PlaylistStatus.UNKNOWN.name();
            if (sharedPreferences.contains("STATUS"))
                name = sharedPreferences.getString("STATUS", name);
            result = PlaylistStatus.valueOf(name);
        }

        return result;
    }

    /**
     * Action and broadcast strings start with this prefix, but the extra keys use a different one.
     */
    public static String getActionPrefix() {
        return "com.cyvalor.goodapps.Audio290770.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename falls straight through to ERROR_SAVING and an
     * error broadcast, as does an IOException. Only success sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field. onDestroy leaves a loader alone while status is SAVING,
            // but a CANCEL still marks it cancelled.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.cyvalor.goodapps.Audio290770.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Status must be set first, because broadcastError reads the field for the STATUS extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus issued after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.cyvalor.goodapps.Audio290770.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must handle either extra
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cyvalor.goodapps.Audio290770.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", filename);
        if (playlistId!= null)
            intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading here.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING also counts as saving, since an expand can end in a save.
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any onHandleIntent call uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy; a pending or running load is, and so is
        // any active expander.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            if ("com.cyvalor.goodapps.Audio290770.PlaylistManager.action.LOAD".equals(action)) {
                // Written before the filename is checked, so readers briefly see LOADING even when
                // an empty filename leads straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra(
                        "com.cyvalor.goodapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after the load returns. A cancel overrides whatever status
                    // loadPlaylist set and is reported as an ERROR broadcast with
                    // CANCELLED_LOADING.
                    if (cancelRequested ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {

                            Intent bIntent = new Intent();
                            bIntent.setAction("com.cyvalor.goodapps.Audio290770.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so receivers calling
                            // getCurrentPlaylist already see the new playlist.
                            currentPlaylist = playlist;
                            bIntent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", filename);
                            bIntent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(bIntent);
                        }
                        return;
                    }
                    Intent nfIntent = new Intent();
                    nfIntent.setAction("com.cyvalor.goodapps.Audio290770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    nfIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    nfIntent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.STATUS", status.name());
                    nfIntent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(nfIntent);
                    return;
                }
                // Reached only for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else if ("com.cyvalor.goodapps.Audio290770.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands a snapshot of the shared playlist taken at the start of handling.
                Playlist playlist = currentPlaylist;
                Playlist expanded = null;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Ids default to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that does not resolve.
                    int filesId = intent.getIntExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.cyvalor.goodapps.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra(
                            "com.cyvalor.goodapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra(
                            "com.cyvalor.goodapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME");
                    // An empty filename forces save off. A null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean save =
                            "".equals(filename) ? false
                                    : intent.getBooleanExtra(
                                            "com.cyvalor.goodapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Resources resources;

                    // Checked before building, so a CANCEL that arrived earlier skips the
                    // expansion entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null && (resources = getResources()) != null) {

                        // Stored in the field so CANCEL and onDestroy can cancel it. The new
                        // playlist keeps the source's id, name, description, artwork, author and
                        // genre.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);

                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.genre = playlist.genre;

                            expanded = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // Checked again after build, because a cancel can land while tracks are being
                    // added.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Order matters: EXPANDED is set, AudioService is notified, currentPlaylist is
                    // replaced and the broadcast is sent. An optional save then moves status on to
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {

                            Intent bIntent = new Intent();
                            bIntent.setAction("com.cyvalor.goodapps.Audio290770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            bIntent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

                            broadcastManager.sendBroadcast(bIntent);
                        }

                        if (save)
                            savePlaylist(expanded, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }

                // Reached when there is no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else if ("com.cyvalor.goodapps.Audio290770.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself and handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist, intent.getStringExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.cyvalor.goodapps.Audio290770.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect while another
     * intent is still being handled. The CANCEL intent is still passed to super and queued, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null
                && "com.cyvalor.goodapps.Audio290770.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Asks the service to stop, which leads to onDestroy cancelling any loader or expander
            // that is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
