/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action. Loading reads a file
 * through a PlaylistLoader and checks its age. Expanding rebuilds the static currentPlaylist from
 * string-array resources through a PlaylistExpander, and may then save it. Saving writes
 * currentPlaylist through a PlaylistLoader. Each step records its PlaylistStatus in a volatile
 * field and in shared preferences, so other components can query progress through readStatus,
 * while cancel intents are caught in onStartCommand and stop the loader or expander in use.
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

/**
 * Processes requests to load, expand or save a Playlist.
 */
public class Audio290766_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names are built by appending to this prefix; the extra keys use a
	 * different literal prefix, so the two kinds of name never coincide.
	 */
	public static String getActionPrefix() {
		return "com.cyvalor.goodapps.Audio290766.PlaylistManager.";
	}

	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		 "com.cyvalor.goodapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME =
		 "com.cyvalor.goodapps.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
		 "com.cyvalor.goodapps.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		 "com.cyvalor.goodapps.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		 "com.cyvalor.goodapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		 "com.cyvalor.goodapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS =
		 "com.cyvalor.goodapps.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		 "com.cyvalor.goodapps.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Shared preferences file holding the last status under PREF_STATUS; setStatus writes it and
	 * readStatus reads it.
	 */
	public static final String PREF_NAME = 
			"com.cyvalor.goodapps.Audio290766.PlaylistManager";
	
	public static final String PREF_STATUS = 
			"STATUS";
	
	public static final String BROADCAST_PLAYLIST_SAVED =
		 getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
		 getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
		 getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		 getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_ERROR =
		getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.cyvalor.goodapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Obtained in onCreate; every broadcast in this class goes through it, so the broadcasts reach
	 * only receivers registered inside this app.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read in onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status passed to setStatus; error and NOT_LOADED broadcasts
	 * report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can cancel
	 * the loader or expander the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Static, so it outlives each service instance; successful loads and expansions replace it,
	 * and ACTION_SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	
	
	public Audio290766_PlaylistManager() {
		super("Audio290766_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist based on the default parameters.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// The explicit component class routes the intent to this service.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio290766_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		/* A maximum age of 0 disables the staleness check */
		long maxAgeMilliseconds = 0L;
		// Stored as a long so that getLongExtra in onHandleIntent finds it; an int extra would not
		// match, and the 24-hour default would apply instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
		return intent;
	}

	/**
	 * Loads the playlist from a local file.
	 * 
	 * @param filename
	 *            Local file
	 * @param maxAgeMillisecs
	 *            Maximum age, after which the playlist will be considered stale
	 * @return The playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			/*
			 * To check the playlist's age, compare it with the system's time
			 * when the playlist is loaded
			 */
			try {
				// The time is taken before loading, and the age is later computed as loadTime
				// minus the loader's timestamp.
				long loadTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled load returns null without touching the status; onHandleIntent then
				// sees loader.isCancelled() and reports CANCELLED_LOADING.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					/* Cancelled or not loaded */
					if (this.loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = loadTime - this.loader.timestamp;
				// With a limit of 0, any age is accepted. With a limit of 86,400,000 and an age of
				// 90,000,000, the playlist is STALE and null is returned, and a timestamp later
				// than loadTime (negative age) is also treated as stale.
				if ((maxAgeMillisecs > 0L)
						&&
						((age < 0L) || (age > maxAgeMillisecs))) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told about the new playlist before onHandleIntent sends the
				// LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, or this
				// clause would not compile.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status persisted by setStatus, or UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so callers outside
	 * the service can ask whether work is in progress.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING)
				||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
				||
				(status == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio290766_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to a local file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING, and the
		// error broadcast carries the filename when it is not null.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		
		// Saving reuses the loader field, and onDestroy leaves this loader alone while the status
		// is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell failures apart by EXTRA_STATUS, so callers set the status before calling
	 * this; the filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);		
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio290766_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any onHandleIntent call, and every broadcast depends on it.
		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish. A load or expansion that is running or pending
		// is marked cancelled when the service is destroyed.
		if ((PlaylistStatus.SAVING != this.status)
				&&
				(this.loader != null)
				&&
				(this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null)
				&&
				(this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so it is ignored.
		if (intent == null) return;
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// The status is set before validation, so isLoadingOrExpanding reports true while the
			// request is handled.
			this.setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default applies only when the extra is missing; createLoadIntent always
			// supplies 0.
			long defaultMaxAgeMilliseconds = 86400000L; // 24 hours
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					defaultMaxAgeMilliseconds);

			if ((filename == null) || ("".equals(filename))) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// loadPlaylist returns null both for cancellation and for stale, missing or unreadable
			// files, so the cancellation check below must come before the null test.
			Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);

			/*
			 * Check if the process has been cancelled.
			 */
			if (this.cancelled
					||
					((this.loader != null) && this.loader.isCancelled())
					||
					((this.expander != null) && this.expander.isCancelled())) {
				/* Cancelled */
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			/* Broadcast the outcome of the operation. */
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced only on success, so a failed or cancelled load
				// leaves the previous playlist in place.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {

			this.setStatus(PlaylistStatus.EXPANDING);

			// Expansion starts from currentPlaylist; without an earlier successful load or
			// expansion it fails immediately with ERROR_EXPANDING.
			Playlist originalPlayList = currentPlaylist;
			Playlist expandedPlayList = null;
			String playlistId = null;
	
			if (originalPlayList != null) {
				playlistId = originalPlayList.id;
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;				
			}

			// Each id names a string-array resource, read below, that gives the tracks' filenames,
			// titles, descriptions and types.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename 
				= intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a non-empty filename. A null filename passes the first
			// test, because !"".equals(null) is true, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename))
				&&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			/*
			 * Check if the process has been cancelled.
			 */
			if (this.cancelled) {
				/* Cancelled */
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, originalPlayList.id);
				return;
			} else if (originalPlayList != null) {

				/* Load the new trackList */
				Resources resources = this.getResources();
				if (resources != null) {
					
					// The expander takes the original id and name, and the metadata copied below
					// keeps the original description, artwork, author and genre, while the tracks
					// come from the resource arrays.
					this.expander = new Playlist.PlaylistExpander(originalPlayList.id,
							originalPlayList.name);

					if (this.expander != null) {

						String[] filenames = resources
								.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);

						this.expander.description = originalPlayList.description;
						this.expander.artwork = originalPlayList.artwork;
						this.expander.author = originalPlayList.author;
						this.expander.genre = originalPlayList.genre;
						
						expandedPlayList = this.expander.addTracks(filenames, titles,
								descriptions, trackTypes).build();
					}
				}
			}
			
			/*
			 * Check if the process has been cancelled.
			 */
			if ((this.expander != null) && this.expander.isCancelled()) {
				/* Cancelled */
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			/* Broadcast the outcome of the operation. */
			if (expandedPlayList != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is notified before the EXPANDED broadcast and before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(expandedPlayList);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlayList;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
						expandedPlayList.id);
				this.broadcastManager.sendBroadcast(broadcastIntent);
 				// The save runs after the EXPANDED broadcast, so receivers get that broadcast
 				// first and then a separate SAVED or error broadcast.
 				if (saveAfterExpanding) {				
					this.savePlaylist(expandedPlayList, filename);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;				
			}

		} else if (ACTION_SAVE.equals(action)) {
			
			this.setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Writes whatever the last successful load or expansion left; a null currentPlaylist
			// yields ERROR_SAVING.
			this.savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			/* Cancellation is handled in onStartCommand */
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent processes queued
		// intents one at a time, and a queued cancel would otherwise arrive only after the work it
		// should stop. The intent still reaches onHandleIntent, where it does nothing.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
