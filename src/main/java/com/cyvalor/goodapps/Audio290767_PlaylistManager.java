/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load parses a file and, if the file is not too
 * old, stores the result in the static currentPlaylist. An expand takes that playlist, adds tracks
 * from string-array resources and replaces it; it can then save the result. A save writes
 * currentPlaylist to a file. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, which lets the static helpers read it from other components. Cancel requests
 * are handled on the main thread in onStartCommand by setting flags that the worker checks.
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

public class Audio290767_PlaylistManager extends IntentService {

	/**
	 * Load and parse a playlist from a file.
	 */
	private static final String ACTION_LOAD =getActionPrefix()+"action.LOAD";
	/**
	 * Expand a partial list into a complete playlist.
	 */
	private static final String ACTION_EXPAND =getActionPrefix()+"action.EXPAND";
	/**
	 * Save a playlist to a file.
	 */
	private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
	/**
	 * Interrupt any current operation.
	 */
	private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

	// Extras use a prefix without the app id.
	private static final String EXTRA_PREFIX = "com.cyvalor.goodapps.PlaylistManager.";

	/**
	 * Request extras. A missing resource-id extra reads as 0, and a missing max-age extra falls
	 * back to the default in onHandleIntent.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

	// Outgoing
	private static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";
	/**
	 * Carries the PlaylistStatus name, not the enum itself, so receivers must turn it back with
	 * valueOf.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";

	/**
	 * Name of the SharedPreferences file that setStatus writes and getStatus reads, under the key
	 * "STATUS".
	 */
	private static final String PLAYLIST_MANAGER = "com.cyvalor.goodapps.Audio290767.PlaylistManager";

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The current status of playlist activity.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * File loader and saver.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	/**
	 * Playlist expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast after that
	 * can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
	 * when maxAgeMillis is greater than 0.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audio290767_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return i;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Convenience function for checking status.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// This reads the persisted status, so it can be called from components that have no
		// reference to the service.
		return getStatus(contextWrapper)==PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience function for checking status.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand may
		// end with a save.
		PlaylistStatus status = getStatus(contextWrapper);
		return status==PlaylistStatus.LOADING ||
			   status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience function for checking status.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status==PlaylistStatus.SAVING ||
			   status==PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return "com.cyvalor.goodapps.Audio290767.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	public Audio290767_PlaylistManager() {
		super("Audio290767_PlaylistManager");
	}
	
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy() {
		// While saving, the loader (which also performs saves) is left to run, so an interrupted
		// service does not cancel a save in progress. The expander is cancelled in every case.
		if (status!=PlaylistStatus.SAVING) {
			if (fileLoader!=null && (fileLoader.isRunning() || fileLoader.isPending())) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Called for incoming requests.
	 */
	@Override protected void onHandleIntent(Intent i) {
		if (i == null)
			return;
		String action = i.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			// Handle LOAD action
			String filename = i.getStringExtra(EXTRA_FILENAME);
			// With no extra the default is 24*60*60*1000 = 86,400,000 ms, which is one day.
			// createLoadIntent always sends 0.
			long maxAgeMillis = i.getLongExtra(EXTRA_MAX_AGE_MILLIS,24*60*60*1000L);
			if (filename!=null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a cancelled request reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled || (fileLoader!=null && fileLoader.isCancelled()) ||
					(expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist!=null) {
					// Playlist has been loaded, and we return status to calling activity
					// that loading was successful.
					if (playlist!=null) {
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						intent.putExtra(EXTRA_FILENAME, filename);
						intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent);
					}
				} else {
					// We got stale, corrupted, or not existing data - either way
					// we let caller know that it wasn't loaded.
					Intent intent = new Intent();
					// The status here is the one loadPlaylist set, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status set while loading goes into an extra.
					intent.putExtra(EXTRA_STATUS, status.name());
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
			} else {
				// A null or empty filename is reported as an error without trying to load.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Handle EXPAND action
			final Playlist partialPlaylist = currentPlaylist;
			// The id is captured up front so that the later error broadcasts can name the partial
			// playlist.
			String partialId = partialPlaylist!=null?partialPlaylist.id:null;
			Playlist completePlaylist = null;
			if (partialPlaylist!=null) {
				// Each id defaults to 0 when its extra is missing.
				int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = i.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING
				// and an error broadcast.
				boolean saveAfterExpanding =
					(!"".equals(filename) &&
							i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// A cancel that arrived before this request was handled stops it before any
				// resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, partialPlaylist.id);
					return;
				} else if (partialPlaylist!=null) {
					Resources res = getResources();
					if (res!=null) {
						expander = new Playlist.PlaylistExpander(partialPlaylist.id,partialPlaylist.name);
						if (expander!=null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Carry over specific properties for the current playlist.
							expander.description = partialPlaylist.description;
							expander.artwork = partialPlaylist.artwork;
							expander.author = partialPlaylist.author;
							expander.genre = partialPlaylist.genre;
							// The four arrays go to addTracks together, and build returns the
							// complete playlist.
							completePlaylist = expander.addTracks(files,titles,descriptions,trackTypes).build();
						}
					}
				}
				// This is checked after building, because a cancel from onStartCommand can arrive
				// while addTracks is running.
				if (expander!=null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, partialId);
				} else if (completePlaylist!=null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before the broadcast goes
					// out and before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(completePlaylist);
					if (completePlaylist!=null) {
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(completePlaylist);
						intent.putExtra(EXTRA_PLAYLIST_ID, completePlaylist.id);
						broadcastManager.sendBroadcast(intent);
					}
					if (saveAfterExpanding) {
						savePlaylist(completePlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, partialId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds when this request is handled, which may come
			// from an earlier load or expand.
			setStatus(PlaylistStatus.SAVING);
			// Handle SAVE action
			savePlaylist(
					currentPlaylist,
					i.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand.
		}
	}
	
	/**
	 * This runs on the main thread as soon as the intent arrives, so a cancel can act while the
	 * worker is busy. The intent is still passed to super and queued, and onHandleIntent then does
	 * nothing for it.
	 */
	@Override public int onStartCommand(Intent i, int flags, int startId) {
		if (i != null) {
			String action = i.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled=true;
				if (fileLoader!=null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(i, flags, startId);
	}
	

	/**
	 * Load a playlist from a file.
	 * @param filename the name of the file.
	 * @param maxAgeMillis if the saved playlist is older than this, then return "null".
	 * @return the loaded playlist, or null if it wasn't loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A new loader is made for each load and kept in the field, so that onStartCommand and
		// onDestroy can cancel it.
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader!=null) {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the playlist's age.
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				// The result stays null; a cancel's status is set by the caller.
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					if (fileLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// now, the age exceeds the limit and the status is STALE. A timestamp in the
					// future gives a negative age, which is also STALE.
					long playlistAgeMillis = (now-fileLoader.timestamp);
					if (maxAgeMillis>0 && (playlistAgeMillis<0 || playlistAgeMillis>maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified only for a fresh, usable playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input is reported right away, before any file work starts.
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// Saving reuses the fileLoader field, so during a save onStartCommand can mark that loader
		// as cancelled.
		fileLoader = new Playlist.PlaylistLoader(playlist);
		if (fileLoader==null) {
			return;
		}
		try {
			fileLoader.save(this, filename);
			// SAVED is set only after save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is updated before the preference write, so broadcastError sees the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs!=null) {
		    //Create a shared editor in order to write to the shared preferences.
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("STATUS", status.name());
				//must commit shared editor work.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by its name.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
}
