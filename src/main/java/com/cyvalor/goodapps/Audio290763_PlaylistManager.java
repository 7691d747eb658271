/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. The intent action picks a branch in
 * onHandleIntent. Cancel intents are caught earlier, in onStartCommand on the main thread, which
 * flags the active loader or expander while a request is still running. Progress is kept as a
 * PlaylistStatus in a volatile field and mirrored into private shared preferences, so static
 * helpers such as readStatus can query it from any Context. The last loaded or expanded playlist
 * lives in a static field that expand and save requests read.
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
public class Audio290763_PlaylistManager extends IntentService {

	// intentActions
	private final static String INTENT_ACTION_PREFIX =
			"com.cyvalor.goodapps.Audio290763.PlaylistManager.";

	/**
	 * Actions are matched with equals in onHandleIntent and onStartCommand, so a caller must
	 * reproduce these exact strings; getActionPrefix exposes their common prefix.
	 */
	private final static String ACTION_EXPAND =
			INTENT_ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_LOAD =
			INTENT_ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_SAVE =
			INTENT_ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL =
			INTENT_ACTION_PREFIX + "action.CANCEL";

	// intentExtras
	private final static String INTENT_EXTRA_PREFIX =
			"com.cyvalor.goodapps.PlaylistManager.";

	/**
	 * Extras use their own prefix, distinct from the action prefix, so receivers must read results
	 * with these constants rather than with action-derived names.
	 */
	public final static String EXTRA_FILENAME =
			INTENT_EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID =
			INTENT_EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID =
			INTENT_EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
			INTENT_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID =
			INTENT_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
			INTENT_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * createLoadIntent sets this to 0, which turns off the staleness check in loadPlaylist; an
	 * intent without it gets 86400000 ms (24 × 60 × 60 × 1000) from onHandleIntent.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS =
			INTENT_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID =
			INTENT_EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Carries status.name() in error and not-loaded broadcasts; PlaylistStatus.valueOf turns it
	 * back into the enum.
	 */
	private final static String EXTRA_STATUS =
			INTENT_EXTRA_PREFIX + "extra.STATUS";

	// broadcast intent actions
	private final static String BROADCAST_INTENT_ACTION_PREFIX =
			"com.cyvalor.goodapps.Audio290763.PlaylistManager.broadcast.";

	/**
	 * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * registered in this process for the matching action get them.
	 */
	public final static String BROADCAST_INTENT_ACTION_PLAYLIST_LOADED =
			BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_INTENT_ACTION_PLAYLIST_NOT_LOADED =
			BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_INTENT_ACTION_PLAYLIST_EXPANDED =
			BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_INTENT_ACTION_PLAYLIST_SAVED =
			BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_INTENT_ACTION_ERROR =
			BROADCAST_INTENT_ACTION_PREFIX + "ERROR";

	// preference constants
	private final static String PREFERENCES_NAME =
			INTENT_ACTION_PREFIX.substring(0, INTENT_ACTION_PREFIX.length() - 1);
	/**
	 * Status is stored under this key as the enum constant's name, in a preferences file named
	 * after the action prefix without its trailing dot.
	 */
	private final static String PREF_STATUS = "STATUS";

	// current playlist
	private static Playlist currentPlaylist;

	// async loader
	private volatile Playlist.PlaylistLoader loader;

	// async expander
	private volatile Playlist.PlaylistExpander expander;

	// status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// cancellation
	private volatile boolean cancelled;

	// broadcasting
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name given to super names the IntentService worker thread that runs onHandleIntent.
	 */
	public Audio290763_PlaylistManager() {
		super("Audio290763_PlaylistManager");
	}


	// construction helpers
	static Intent createLoadIntent(final Context context,
								   final String filename) {
		// load intent
		final Intent loadIntent =
				new Intent(ACTION_LOAD, null, context,
						Audio290763_PlaylistManager.class);

		// add extras
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, so loads built here accept a saved playlist of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	// returns null if cancelled
	private Playlist loadPlaylist(final String filename,
								  final long maxAgeMilliseconds) {
		// Returns null when cancelled, failed, stale or on an I/O error. A failure stores
		// ERROR_LOADING; a cancel writes no status, and its caller stores CANCELLED_LOADING.
		Playlist playlist = null;
		// Exception outcomes are held here and written once after the try, instead of inside each
		// catch.
		PlaylistStatus errorStatus = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// load and check cancellation
				final long startWhen = System.currentTimeMillis();
				// The cancel check follows load, so a cancel from onStartCommand that sets
				// loader.state to CANCELLED returns null without writing an error status.
				loader.load(this, filename);
				if (loader.isCancelled()) {
					// cancelled - exit now instead of setting error status
					return playlist;
				}
				if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// check playlist age
				final long datePlaylistSaved = loader.timestamp;
				// Example: with maxAge 86400000 and a file saved 25 hours before startWhen, age is
				// 90000000 > maxAge, so the result is STALE. A negative age, where the saved time
				// is after the start time, is also treated as stale.
				final long ageInMilliseconds = startWhen - datePlaylistSaved;
				if (maxAgeMilliseconds > 0L && (ageInMilliseconds < 0L
						|| ageInMilliseconds > maxAgeMilliseconds)) {
					// playlist is stale
					updateStatus(PlaylistStatus.STALE);
					// A stale result returns null, and onHandleIntent then broadcasts
					// PLAYLIST_NOT_LOADED carrying STALE.
					playlist = null;
				} else {
					// fetch playlist
					playlist = loader.getPlaylist(this);

					// freshly parsed
					updateStatus(PlaylistStatus.FRESH);

					// set playlist in service
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
		}

		if (errorStatus != null) {
			updateStatus(errorStatus);
		}
		return playlist;
	}


	// public helpers
	static PlaylistStatus readStatus(final ContextWrapper activity) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs =
				activity.getSharedPreferences(PREFERENCES_NAME,
						Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String statusString =
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a name that isn't a constant;
			// updateStatus writes only status.name().
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}


	/**
	 * Reads the persisted status rather than the service field, so callers need no reference to a
	 * running service instance.
	 */
	static boolean isExpanding(final ContextWrapper activity) {
		final PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.EXPANDING;
	}


	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}
	/**
	 * Expand requests and save requests read this static value, so it must be set, here or by a
	 * successful load, before they arrive.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and falls through to
	 * ERROR_SAVING. This call replaces the loader field, so a cancel that arrives during the save
	 * targets the saving loader.
	 */
	private void savePlaylist(final Playlist playlistToSave,
							  final String filename) {
		if (playlistToSave != null && filename != null
				&& !"".equals(filename)) {
			// While SAVING is set, onDestroy leaves the loader alone, so destroying the service
			// does not cancel an ongoing save.
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);

				// broadcast
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// invalid arguments or save failed
		updateStatus(PlaylistStatus.ERROR_SAVING);
		// The filename may be null here; broadcastError then leaves that extra out.
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, and commit writes synchronously before returning. As a result, the
	 * volatile status and the stored preference agree once this method returns.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		final SharedPreferences prefs =
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString(PREF_STATUS, status.name());
				prefsEd.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so callers set the error status with
	 * updateStatus before calling this.
	 */
	private void broadcastError(final String filename,
								final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_INTENT_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper activity) {
		final PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper activity) {
		final PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every send in this class uses this manager; the service lifecycle runs onCreate before
		// any onStartCommand or onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 * @see Service#onDestroy()
	 * @see Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public void onDestroy() {
		// Loader cancellation is skipped during a save, but a pending or running expander is
		// always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
					(loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// update status
				updateStatus(PlaylistStatus.LOADING);

				// get parameters; default maximum age is one day
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename,
							maxAge);
					// Cancellation is detected from the flag set in onStartCommand or from the
					// loader or expander state. A cancel that lands after loading finished still
					// yields CANCELLED_LOADING: AudioService has already received the playlist,
					// but currentPlaylist is not replaced.
					final boolean cancelledLoading =
							cancelled || (loader != null && loader.isCancelled()) ||
									(expander != null && expander.isCancelled());

					if (cancelledLoading) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							// send result
							if (loadedPlaylist != null) {
								// broadcast
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful, uncancelled load,
								// so later expand and save requests use the last good playlist.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										loadedPlaylist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// broadcast playlist not loaded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status is STALE, NOT_FOUND or ERROR_LOADING here.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A missing or empty filename is reported as a load error without touching any
					// file.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// update status
				updateStatus(PlaylistStatus.EXPANDING);

				// get basic playlist
				final Playlist basicPlaylist = currentPlaylist;

				// expand
				Playlist playlistToSave = null;
				// Expansion needs currentPlaylist from an earlier load or from setCurrentPlaylist.
				// Without it, the error broadcast carries neither filename nor playlist ID.
				if (basicPlaylist != null) {
					// for sending results back
					final String playlistId = basicPlaylist.id;

					// A missing resource-ID extra becomes 0, which is never a valid resource ID,
					// and getStringArray rejects it with Resources.NotFoundException. All four
					// array extras must therefore be supplied.
					final int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename still enables saving;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// This checks for a cancel that arrived before expansion began; no expander is
					// created in that case.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, basicPlaylist.id);
						return;
					} else if (basicPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// expand playlist
							expander = new Playlist.PlaylistExpander(
									basicPlaylist.id, basicPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The basic playlist's metadata is copied onto the expander before
								// build, alongside the four resource arrays passed to addTracks.
								expander.description = basicPlaylist.description;
								expander.artwork = basicPlaylist.artwork;
								expander.author = basicPlaylist.author;
								expander.genre = basicPlaylist.genre;
								playlistToSave = expander
										.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during addTracks or build shows up here. The built playlist is then
					// dropped and currentPlaylist keeps the basic version.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// save fresh playlist to service and send the expanded version to the broadcastReceiver
						if (playlistToSave != null) {
							// EXPANDED is recorded and broadcast before any save. An optional
							// savePlaylist then moves the status on to SAVING and then SAVED or
							// ERROR_SAVING.
							updateStatus(PlaylistStatus.EXPANDED);

							// save fresh playlist in service
							AudioService.onPlaylistExpanded(playlistToSave);
							if (playlistToSave != null) {
								// broadcast
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlistToSave;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlistToSave.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// save playlist if requested
							if (saveAfterExpanding) {
								savePlaylist(playlistToSave, filename);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again if its arguments are valid; otherwise it
				// overwrites this with ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
							  final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so a cancel can reach a
			// request still inside onHandleIntent. stopSelf also leads to onDestroy, which cancels
			// whatever is still running.
			if (ACTION_CANCEL.equals(action)) {
				// mark as cancelled
				cancelled = true;

				// cancel alive loader and/or expander
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stop the service
				stopSelf();
			}
		}
		// The super call queues every intent for the worker thread, including cancel intents,
		// which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
