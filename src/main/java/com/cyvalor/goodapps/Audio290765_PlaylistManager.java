/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the status
 * field and under "STATUS" in private shared preferences, so the static isLoading, isExpanding and
 * isSaving can read progress from any context. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so one of those must be set before they can
 * succeed. CANCEL is handled in onStartCommand on the main thread, setting flags that
 * onHandleIntent checks once its work returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio290765_PlaylistManager extends IntentService {
	/**
	 * Assigned on the worker thread by both loading and saving but read on the main thread by
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Last status set; error and not-loaded broadcasts copy this field into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only CANCEL sets this, and nothing here resets it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Action and broadcast names are this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR.
	 */
	public static String getActionPrefix() { return "com.cyvalor.goodapps.Audio290765.PlaylistManager."; }
	
	public Audio290765_PlaylistManager() {
		super("Audio290765_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Builds a LOAD request for this service. A maximum age of 0 accepts a saved
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio290765_PlaylistManager.class);
		intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", filename);
		// Without this extra, onHandleIntent would fall back to its one-day default.
		intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when it loads and is fresh enough, and sets the status for every
	 * outcome except cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading so the age is measured from when the request started.
				long currTime = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				// On cancel the result stays null and the caller sets the status.
				if (playlistLoader.isCancelled()) {
					// cancelled
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// With the one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
					// stale; a timestamp in the future gives a negative age and is also stale.
					long fileAge = currTime - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						// the saved playlist is considered stale
						result = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnf) {
				// Must come before the IOException clause, its supertype, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.cyvalor.goodapps.Audio290765.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.cyvalor.goodapps.Audio290765.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus right after this call sees the new
				// value.
				edit.commit();
			}
		}
	}
	
	/**
	 * Callers set the status first because the broadcast carries the current field; filename and
	 * ID are added only when non-null.
	 */
	private void broadcastErrorOnAction(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			i.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		
		broadcastManager.sendBroadcast(i);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading and, in isSaving, as saving too, so during an expansion all
		// three checks return true.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so it must exist before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is skipped while saving because savePlaylist reuses the same field for the
		// write.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			// Do nothing
		} else {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Set before the filename is checked so isLoading is true as soon as the request
				// starts.
				setStatus(PlaylistStatus.LOADING);
				// Find the file name and the maximum age in milliseconds for the new playlist collection
				final String filename = intent.getStringExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME");
				// don't return a playlist if it is more than 1 day old
				final long maxAgeMillisecs = intent.getLongExtra("com.cyvalor.goodapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastErrorOnAction(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading because a CANCEL can arrive while load runs; an
					// expander cancelled by an earlier request also counts.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastErrorOnAction(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							setCurrentPlaylist(playlist);
							i.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING, as left by
						// loadPlaylist.
						i.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", filename);
						
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist nextPlaylist = null;
				Playlist playlist = getCurrentPlaylist();
				
				if (playlist != null) {
					boolean saveAfterExpanding = false;
					String filename = null;
					String playlistID = playlist.id;
					int filenamesResourceId = intent.getIntExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.cyvalor.goodapps.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.cyvalor.goodapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.cyvalor.goodapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME");
					// Saves only when requested and the filename is not empty; a null filename
					// passes this check, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra("com.cyvalor.goodapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastErrorOnAction(null, playlist.id);
						nextPlaylist = null;
						// Returns from onHandleIntent, skipping the expansion and all later steps.
						return;
					} else if (playlist == null) {
						// do nothing
					} else {
						Resources res = getResources();
						if (res != null) {
							// The expander keeps the current playlist's ID, name and metadata and
							// appends tracks from four string arrays passed in matching order.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] filenames = res.getStringArray(filenamesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);
								playlistExpander.description = playlist.description;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.author = playlist.author;
								playlistExpander.genre = playlist.genre;
								nextPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building because onStartCommand may cancel the expander while
					// addTracks or build runs.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastErrorOnAction(null, playlistID);
					} else if (nextPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(nextPlaylist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(nextPlaylist);
							i.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.PLAYLIST_ID", nextPlaylist.id);
							
							broadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a
							// save the final status is the save outcome, not EXPANDED.
							savePlaylist(nextPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastErrorOnAction(null, playlistID);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastErrorOnAction(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME");
				// Saves whatever is current; a null playlist or an empty filename ends in
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			} else {
				// do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect at once instead of waiting behind queued work.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping runs onDestroy, which cancels a loader or expander that is still
				// running or pending.
				stopSelf();
			}
		}
		// The super call still queues every intent, CANCEL included, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Checks its inputs, writes the playlist through a new loader and broadcasts either
	 * PLAYLIST_SAVED or an error.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(
				PlaylistStatus.ERROR_SAVING
			);
			broadcastErrorOnAction(
				filename, null
			);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the save loader in this field, with status SAVING, lets onDestroy avoid
			// cancelling a write in progress.
			playlistLoader
			 = new Playlist.PlaylistLoader(
				playlistToSave
			);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent i = new Intent();
					i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", filename);
					
					broadcastManager.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastErrorOnAction(filename, null);
				}
			}
		}
	}
	
	
	
}
