/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * keyed by the intent action. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can read the status through the static getters. Results
 * go out as local broadcasts, and a loaded or expanded playlist becomes the static current
 * playlist that save and expand then read. A cancel intent is handled in onStartCommand on the
 * main thread, before queueing, by setting flags that the worker checks after each long step.
 */
package com.cyvalor.goodapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.cyvalor.goodapps.Playlist.PlaylistExpander;
import com.cyvalor.goodapps.Playlist.PlaylistLoader;
import com.cyvalor.goodapps.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio290762_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared with callers in the same process; it is replaced only after a load
	 * or expand succeeds, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private static final String PREFS_NAME = "com.cyvalor.goodapps.Audio290762.PlaylistManager";

	// IntentService can perform, e.g. ACTION_LOAD
	private static final String ACTION_PREFIX = "com.cyvalor.goodapps.Audio290762.PlaylistManager.";
	/**
	 * Broadcast actions are sent as ACTION_PREFIX plus this plus a name, for example
	 * "com.cyvalor.goodapps.Audio290762.PlaylistManager.broadcast.PLAYLIST_LOADED".
	 */
	private static final String ACTION_BROADCAST = "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST
			+ "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST
			+ "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST
			+ "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST
			+ "PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_BROADCAST + "ERROR";
	private static final String EXTRA_PREFIX = "com.cyvalor.goodapps.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Audio290762_PlaylistManager() {
		super("Audio290762_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a service instance;
	 * with no stored value it gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = cw.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (sp == null) {
			return result;
		} else {
			if (sp.contains(PREF_STATUS)) {
				return PlaylistStatus
						.valueOf(sp.getString(PREF_STATUS,
								PlaylistStatus.UNKNOWN.name()));
			} else {
				return result;
			}
		}
	}

	/**
	 * Each of these helpers reads the status once through getStatus and tests it against the
	 * listed states.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel takes effect while an earlier intent is still being worked on. The cancel
			// intent itself is still queued by super, but no branch in onHandleIntent matches it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis;
			maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			final Playlist loadedPlaylist;
			// With a null or empty filename, no load is tried; the status becomes ERROR_LOADING
			// and an error broadcast is sent.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load returns, because a cancel can arrive while it runs; a
				// cancel overrides any result.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (loadedPlaylist != null) {
						final Intent result = new Intent();
						result.setAction(ACTION_PREFIX + ACTION_PLAYLIST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so a receiver that calls getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = loadedPlaylist;
						result.putExtra(EXTRA_FILENAME, filename);
						result.putExtra(EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
						localBroadcastManager.sendBroadcast(result);
					} else {
						final Intent result = new Intent();
						result.setAction(ACTION_PREFIX + ACTION_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(result);
					}
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist or a missing filename ends in ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			final Playlist sourcePlaylist = getCurrentPlaylist();
			String playlistId = null;
			if (sourcePlaylist != null) {
				playlistId = sourcePlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check, so with the flag set, savePlaylist is
				// still called and reports ERROR_SAVING after the expanded broadcast.
				final boolean saveExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// This cancel check runs before any resource arrays are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// do the actual expansion
							expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source playlist's metadata; only
								// the tracks come from the resource arrays.
								expander.description = sourcePlaylist.description;
								expander.artwork = sourcePlaylist.artwork;
								expander.author = sourcePlaylist.author;
								expander.genre = sourcePlaylist.genre;
								expandedPlaylist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancel during addTracks or build wins over a built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				} else {
					if (expandedPlaylist != null) {
						// The order is status EXPANDED, then AudioService, then the broadcast,
						// then an optional save, which moves the status on to SAVING and then
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent result = new Intent();
							result.setAction(ACTION_PREFIX + ACTION_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							result.putExtra(
									EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(result);
						}
						if (saveExpanded) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else {
				// With no current playlist, the error broadcast carries neither a filename nor a
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the save, so it is not marked cancelled; an expander that
		// is running or pending is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();

	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		// A new loader for each load, kept in the field so a cancel can set its state.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// load data from file
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// On a cancel, the status stays LOADING here; onHandleIntent then sees
				// loader.isCancelled() and sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// This is the file's age at load start. With the default max age of one day, a
				// timestamp 10 hours old gives 36,000,000 ms and passes. A timestamp later than
				// the start gives a negative age, which also counts as stale. A max age of zero or
				// less skips the check.
				final long elapsedTime = startTime - loader.timestamp;
				if (maxAgeMillis > 0
						&& (elapsedTime < 0 || elapsedTime > maxAgeMillis)) {
					// file too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// parse data
				result = loader.getPlaylist(this);
				// FRESH is set before AudioService is told, so a status read during that call
				// already shows the loaded state.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (final FileNotFoundException e) {
				// unable to find file
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				// Any other I/O failure during load or parse returns null with ERROR_LOADING.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the same loader field as loading; the SAVING status keeps onDestroy from
			// cancelling it.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent result = new Intent();
					result.setAction(ACTION_PREFIX + ACTION_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(result);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call from elsewhere sees the new value once this
	 * returns. Broadcasts read the field set here, so setStatus must come before broadcastError.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sp = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A max age of 0 turns off the staleness check, so a file of any age is loaded.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent result = new Intent(ACTION_LOAD, null, context,
				Audio290762_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Every error broadcast carries the current status name; the filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent result = new Intent();
		result.setAction(ACTION_PREFIX + ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(result);
	}
}
