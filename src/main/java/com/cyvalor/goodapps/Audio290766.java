/*
 * Shows one playlist as a scrolling list under a row of player controls and drives playback
 * through a bound audio service, keeping the seek bar, title, play/pause buttons and
 * shuffle/repeat icons in step with that service. The playlist is either built straight from
 * resource arrays or, when those arrays make it expandable, loaded, expanded and saved by a
 * playlist manager service that answers through local broadcasts. Commands go to the audio service
 * as started intents, while state, position and now-playing text come back through a broadcast
 * receiver and a once-per-second progress runnable. A long press on a track offers ringtone,
 * notification and alarm sounds behind two permission steps, sharing, cache downloads and a track
 * info dialog filled by background lookups. onStart binds both services and registers the
 * receivers, onStop undoes all of it, and the activity and the service share one Playlist object
 * whenever both refer to the same playlist.
 */
package com.cyvalor.goodapps;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control buttons through onClick, and row taps and long presses from
 * AudioListAdapter through onItemClick and onItemContextMenu.
 */
public class Audio290766 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean initialized = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * Interval for progress bar updates.
     */
    private final static int PROGRESS_UPDATE_INTERVAL_MILLISECS = 1000;

    /**
     * Last text handed to setTitleText, even when the title view was not found. It is saved across
     * recreation and compared with the no_track string to decide whether the service's now-playing
     * text may overwrite the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy, so it can be null
     * at any time before connection; nearly every playback path checks it first.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop, so a non-null value means the
     * receiver is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true when the cache service connects and false on disconnect and in onStop.
     */
    private boolean cacheBound;
    /**
     * When this is null, download and delete actions start the cache service with an intent
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Follows the same register-in-onStart, unregister-in-onStop cycle as audioServiceReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set at the start of onCreate; all three receivers are registered with it, so their
     * broadcasts stay inside the app.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started anew on every cache service connection and cancelled in onStop; only the latest task
     * is kept.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text, written in onSaveInstanceState, restored in
     * onCreate and applied in onPrepareDialog; 0 opens the text at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields feed the rows of dialog 2; in onPrepareDialog a null or empty value
     * hides the heading, divider and text of its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before showDialog(3), saved as a parcelable
     * across recreation, and cleared when a lookup finishes or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running background lookup; the progress dialog's cancel listener and onDestroy cancel it,
     * and a null value means there is nothing to cancel.
     */
    InfoLoadingTask trackInfoTask;
    /**
     * Written by ShowTrackInfoCallback.onError and read by isNewUri; volatile makes a write from
     * another thread visible to later reads.
     */
    volatile String lastBadUri;

    /**
     * True when the resource arrays describe an expandable playlist. It selects the manager path
     * in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh start that did not come from a notification, and cleared once
     * autoplay has been considered.
     */
    private boolean autoPlay;
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation;

    /**
     * Set while the instance is being retained through onRetainCustomNonConfigurationInstance and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry whose action view is expanded while an expansion runs. It is null
     * before the menu exists and when the menu drops the refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was asked for while refreshItem was still null, so
     * onCreateOptionsMenu can expand the entry once it exists; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh entry. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 should show track info; the dialog's OK and cancel listeners clear it,
     * and onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the RecyclerView. It is replaced by the service's list when both are the
     * same playlist, and by the manager's list when a load or expansion arrives.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession playlistLoader;

    /**
     * The seek bar is looked up again on each updatePlayerUi and nulled in onStop. A null value
     * ends the progressUpdater chain.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. playTrack and onStop set it to null, so the next setTitleText looks it up
     * again, and updatePlayerUi then takes the now-playing text from the service.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * String resource id of the app name, used in share text when a track yields no text; looked
     * up once in onCreate while still -1.
     */
    int appNameResId = -1;

    /**
     * -1 means no sound request is waiting. Otherwise it holds the sound type 1, 2 or 3 while a
     * permission dialog or the system settings screen is open.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position for the waiting sound request, -1 when none.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the text of one still showing instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * Colour for enabled controls and text. It starts as translucent white from the constructor
     * until applyThemeColors derives it from the toolbar.
     */
    private int activeColor;
    /**
     * Colour for shuffle and repeat when they are off, derived from activeColor in
     * applyThemeColors.
     */
    private int inactiveColor;
    private int toolbarColor;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * True from a bindService call until onStop. Together with serviceBound it keeps onStart and
     * playTrack from binding twice, and it tells onStop to unbind.
     */
    private boolean serviceBinding;
    /**
     * The four menu flags are all set true by the constructor and gate which context menu entries
     * are added and acted on.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * When true, onCreateOptionsMenu shows the share entry in the action bar with an icon; when
     * false, it removes that entry.
     */
    private boolean shareInActionBar;
    /**
     * Flipped on every blinker tick, so currentTimeView alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible;

    /**
     * A Handler built without a Looper uses the looper of the thread that creates the activity, so
     * showTrackInfo and the lookup error runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Auto play state
    private int autoPlayTrackIndex = -1;

	/**
	 * Runs when the audio service binds, either from onStart or from playTrack when no binding
	 * existed yet.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a LocalBinder holding a reference to the service; the reference can
            // yield null, so audioService is checked before use.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Set 'Now playing' text
            updatePlayerUi();
            // A service already paused on this same playlist makes the current time blink, as the
            // Paused broadcast does.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Merge the service playlist and this activity playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service's list is adopted only when it is non-empty and is the same
                // playlist, so both sides then share one object and its current index. A null or
                // empty service list is replaced by this screen's list. A non-empty list of
                // another playlist is left as it is on both sides.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service keeps playing nothing new here; it only receives the list so
                    // that later play intents can refer to track indexes in it.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay is consumed once, by whichever of this callback and refreshPlaylistView
                // first sees both a playlist and a service. Both play only when the service is
                // stopped, or paused on another playlist.
                boolean playerIdle = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // The explicit index from the "AutoPlayTrack" extra wins over plain autoplay. For
                // example, an index of 3 with a stopped service plays track 3, and autoPlay is
                // cleared too, so track 0 will not start afterwards.
                if (autoPlayTrackIndex >= 0) {
                    if (playerIdle) playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlay = false;
                } else if (autoPlay ) {
                    if (playerIdle) playTrack(0);
                    autoPlay = false;
                }
            }
            // The icons are redrawn from the stored preferences now that the service is available
            // to the mode getters.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Runs each time the cache service binds in onStart.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder localBinder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) localBinder.serviceReference.get();
            cacheBound = true;

            // switchFile is called before mergeAndDelete, and both run before the sync task
            // starts, so the task sees the cache state these two calls leave behind.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio290766_cache.dat");
            // The task reads the activity's playlist and both services directly, so its activity
            // field must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio290766.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Cleared together with the flag when the cache service disconnects.
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the current time between visible and invisible; stopBlinking stops the
     * controller and leaves the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every PROGRESS_UPDATE_INTERVAL_MILLISECS while the service plays. The chain
     * stops once the service is null, the seek bar is null (as after onStop) or playback is no
     * longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (progressBar != null) {
                // The service reports -1 when it has no position; the time text then shows "0:00"
                // instead of a formatted value.
                int position = audioService.getPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_MILLISECS);
                }
            }
        }
    };

	/**
	 * All context menu actions start enabled and share sits in the action bar. Both colours start
	 * as white with an alpha of 0xDF until the theme is applied, and displayRotation stays -1
	 * until onCreate records the display.
	 */
	public Audio290766() {
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareInActionBar = true;
        activeColor = 0xDFFFFFFF;
        inactiveColor = 0xDFFFFFFF;
        displayRotation = -1;
    }

    /**
     * Builds the text for sharing what is playing.
     *
     * @param track the audio item
     * @return text about what track is playing
     */
    private String buildNowPlayingText(AudioItem track) {
        // Parts are added only when they are non-empty. For example, title "Song", artist "A", no
        // album and year "1999" give "Song (A, 1999)"; album "B" with no artist or year gives
        // "Song (B)". A shareable uri u is then appended after a space, giving "Song (A, 1999) u".
        String text = "";
        if (track != null && track.title != null && track.title.length() > 0) {
            text = track.title;

            String artist = track.artist;
            String album = track.album;
            String year = track.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }

            if (track.hasShareableUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += track.uri;
            }
        } else if (track != null && track.uri != null && track.uri.length() > 0) {
            // An item without a title shares just its uri, and an item with neither yields "", so
            // callers can fall back to the app name.
            text = track.uri;
        }
        // The text is wrapped in the listening_to format only when something was collected; empty
        // text stays empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second permission step for setting a sound; onContextItemSelected calls it once writing
     * system settings is allowed. Type 1 is ringtone, 2 notification and 3 alarm.
     */
    private void setSoundWithPermission(int type, int index) {
        // pendingRequestCode keeps the sound type (1–3), which is also the permission request
        // code, and pendingTrackIndex keeps the track index. onRequestPermissionsResult and
        // onActivityResult read them in that order.
        pendingRequestCode = type;
        // These fields must be set before any dialog or permission request starts, because the
        // callbacks that finish the request read them rather than the arguments.
        pendingTrackIndex = index;

        // Without WRITE_EXTERNAL_STORAGE granted, the sound is set later from
        // onRequestPermissionsResult; with it granted, the sound is set immediately below.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is reused as the permission request
                                        // code, so onRequestPermissionsResult can tell which sound
                                        // to set from the code alone.
                                        ActivityCompat.requestPermissions(Audio290766.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A refusal clears the waiting request, so nothing is set
                                        // later.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the menu type to the RingtoneManager constant; any other type sets nothing but
            // still clears the waiting request.
            switch (type) {
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request has been handled directly, so nothing stays waiting for a callback.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the max age
     * value. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver. Callers pass 86400000 ms, which is 24 hours, or 0 from onCreate
     * while track info is shown or being fetched.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.cyvalor.goodapps.Audio290766.PlaylistManager.action.LOAD",
                null,
                this,
                Audio290766_PlaylistManager.class);
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", "Audio290766_playlist.json");
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Finishes a live-stream info lookup. The task and pending item are cleared at once so the
     * progress dialog's cancel listener finds nothing to cancel. The UI work is posted to the
     * handler so it runs on the UI thread, whichever thread the callback came from.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 rather than dismissing it means the next showDialog(3)
                    // builds a fresh progress dialog and runs onPrepareDialog again.
                    removeDialog(3);
                    String otherInfo = "";
                    // Info equal by reference to TrackInfo2.empty(), as passed when lastBadUri
                    // matches, is treated like null and shows only the track title and
                    // description.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) {
                            // The song title goes under the title after a blank line. For
                            // example, title "T" and song title "D" give "T\n\nD" with the
                            // platform's line separator.
                            trackInfoTitle = item.title + newline + newline + info.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows the offline string and any other value shows online.
                        // The listener counts, peak, maximum and bitrate follow, one per line.
                        otherInfo = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        otherInfo += newline;
                        otherInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        otherInfo += newline;
                        otherInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        otherInfo += newline;
                        otherInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
                        otherInfo += newline;
                        otherInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Stream statistics fill the row shown under trackInfoShoutcast. Artist, album
                    // and year are blanked so those rows are hidden for streams.
                    trackInfoShoutcast = otherInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) reaches onPrepareDialog, which copies these fields into the
                    // dialog views, so every field has to be set before this call.
                    showDialog(2);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Marks the lookup as finished, as showTrackInfo does, so no pending item is saved and the
     * progress dialog's cancel listener finds no task to cancel.
     */
    void clearTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * New info always opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Refills the info dialog from the trackInfo fields while it is showing; otherwise the next
     * showDialog(2) fills it in onPrepareDialog.
     */
    void refreshTrackInfoDialog() {
        if (showingTrackInfo && trackInfoView != null) {
            showDialog(2);
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, then redraws the icon,
     * stores the mode under "PLAYLIST_MODE" and optionally shows a toast. Choosing SHUFFLE
     * reshuffles the activity's list every time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list is reshuffled only when there is no activity list or the two hold
        // different tracks. When both sides share the same tracks, the list is not shuffled a
        // second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = false;
                if (playlist == null) {
                    shuffle = true;
                } else if (!servicePlaylist.hasSameTracks(playlist)) {
                    shuffle = true;
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon is redrawn even when neither list exists, so the button still reflects the
        // choice that is stored next.
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode, which reads the preference, sees
                // the new value at once.
                editor.commit();
            }
        }
        // Menu callers pass null and stay silent; the shuffle button passes on/off text.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Recolours the shuffle button for the mode: SEQUENTIAL uses the normal icon in the inactive
     * colour, and SHUFFLE keeps the current icon and takes the active colour. Nothing happens when
     * the layout has no shuffle button.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        int color = activeColor;
        switch (newMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Recolours the repeat button for the mode: OFF uses the plain icon in the inactive colour,
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both ending in the active
     * colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }
        int color = activeColor;
        switch (newMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;

            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                break;

            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service is told first, then the activity's list, then the icon, and finally the mode is
     * stored under "REPEAT_MODE". getRepeatMode reads that preference, so the stored value is what
     * later clicks cycle from.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder aBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        aBuilder.setMessage(title)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The show argument means "playing": when true the pause button is visible and play is gone.
     * It is forced to false unless the service plays this playlist, so another playlist's playback
     * never shows pause here.
     */
    private void updatePlayPauseButtons(boolean show) {
        show = show && isPlayingThisPlaylist();
        // The buttons are looked up lazily and kept, so a layout without them simply skips these
        // steps.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewUri(String uri) {
        // False for null and for the uri last recorded in lastBadUri.
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Show a toast.
     *
     * @param message the text to show
     */
    private void showToast(String message) {
        // Null or empty messages are ignored. The toast is created once with empty text and then
        // reused with new text.
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * First permission step, used when writing system settings is not yet allowed. The user is
     * sent to the system's write-settings screen for this package with request code 50, and
     * onActivityResult picks the request up from there.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cyvalor.goodapps"));
                                // 50 is the request code onActivityResult checks before resuming
                                // the waiting sound request.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the waiting request, so returning from anywhere
                                // later sets nothing.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The total time view is looked up on first use and cached.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Colours the player controls. Passing -1 means no preferred colour, so the contrast colour of
     * the toolbar theme is used; onCreate passes -1 and onToolbarSwatchReady passes the swatch
     * colour.
     */
    private void applyThemeColors(int preferredActiveColor) {
        // Get the norm color
        if (preferredActiveColor == -1) {
            // Get the color from the toolbar theme
            int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            // A missing toolbar theme attribute (0) leaves activeColor unchanged.
            if (theme != 0) {
                activeColor = ThemeAttributes.getContrastColor(ThemeAttributes.getThemedContext(this, theme));
            }
        } else {
            activeColor = preferredActiveColor;
        }

        // Get a themed color for no active features
        inactiveColor = activeColor;
        // inactiveColor starts equal to activeColor and is replaced by the theme's inactive colour
        // only when the toolbar theme exists.
        int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, theme), activeColor);
        }

        // Play, pause, prev, next, the title and both time texts take the active colour.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // recolour them once the modes are known.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Final step of setting a sound. Each failed check shows a long toast and returns, and the
     * first failure wins: storage not mounted, no playlist, no item at the position, a live
     * stream, or a ringtone on a device without telephony.
     */
    private void setSound(int position, int type) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null and ends in the "could not get
                // selected item" toast rather than an exception.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String sound = getSoundTypeName(type);
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, sound), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set ringtone without telephony
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    // The work is done by SetRingtoneService. The item and the playlist folder
                    // travel as extras so the service can find the audio, and its result comes
                    // back as RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyvalor.goodapps.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cyvalor.goodapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cyvalor.goodapps.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String sound = getSoundTypeName(type);
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, sound), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes index the current track of the activity's list, then has the service play it. Nothing
     * starts when the adapter has no item at that index or the service is not connected, although
     * the current index has already been set.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, so the index must be valid for the list the
        // adapter currently shows.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Start service
            audioService.setPlaylist(playlist);
            // The service gets this screen's list before the play intent, so TRACK_INDEX refers to
            // positions in this list.
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            // The play action and class come from the service itself, so the intent reaches the
            // same service that is bound.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.cyvalor.goodapps.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes updatePlayerUi replace the title with the
            // service's now-playing text.
            titleView = null;

            // With no binding yet, the UI is updated from onServiceConnected once the binding
            // completes; otherwise it is updated right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Returns "audio_event", the lowercased type name followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager sound type to its display name for toasts. Any other type throws
     * IllegalArgumentException; callers pass only the three types listed here.
     */
    private String getSoundTypeName(int type) {
        int typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;

            // Reaching this branch means a caller passed a type other than the three
            // RingtoneManager types above.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeName);
    }

    private void setTitleText(String text) {
        // statusText is stored before the view lookup, so the text is remembered even when the
        // layout has no title view.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The playlist for the manager is handed over through the static setCurrentPlaylist before the
     * service is started. Its storageKey and id match the ones onCreate builds.
     */
    private void expandPlaylist() {
        // The intent targets the application context, so the expansion is not tied to this
        // activity instance.
        Intent intent = new Intent("com.cyvalor.goodapps.Audio290766.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio290766_PlaylistManager.class);
        // The builder gets no tracks here; the manager reads the four resource arrays passed
        // below. Shuffle and repeat come from the stored preferences.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio290766/playlist_773625_712673_290766";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio290766_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio290766_track_files);
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio290766_track_titles);
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio290766_track_descriptions);
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio290766_track_types);
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", "Audio290766_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager saves the expanded list itself, so onStop's later
        // save is skipped while the manager reports it is saving or expanding.
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives and
        // hideRefreshItem collapses it.
        updateRefreshItem();
    }

    /**
     * Puts the current playlist into the list, restores the scroll position, and may consume
     * autoplay. It returns early when the layout has no RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created only once; later calls only swap in the new playlist, so the
        // adapter's listeners stay in place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio290766));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" lives in the activity's own preferences, written by savePlaybackState, not
        // in the shared preference file that holds the modes; a missing value scrolls to the top.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay here starts only when the service is stopped, or paused on a different
            // playlist. autoPlayTrackIndex and autoPlay are still cleared when nothing plays, so
            // autoplay is never retried later.
            if (autoPlayTrackIndex >= 0)
            {
                boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlay) {
                boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
                    playTrack(0);
                }
            }
            // autoPlay is cleared only when both a playlist and the service exist; otherwise it
            // stays set for onServiceConnected.
            autoPlay = false;
        }
    }

    /**
     * One private preference file holds "PLAYLIST_MODE" and "REPEAT_MODE" for every audio screen
     * that uses this name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cyvalor.goodapps.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, and OFF is the default when nothing is stored. The playlist, service
     * and OFF fallbacks apply only if the preferences object is null. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored name first with SEQUENTIAL as default, then the
     * playlist, then the service; valueOf throws on a name that is not a constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the list position and, when a playlist exists, its playback state name and current
     * index. It is called from onPause and before a refresh expands the list.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, for example on an empty list, and is stored as 0 so
        // the restore scrolls to the top.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the refresh or the
                // pause continues.
                editor.commit();
            }
        }
    }

    /**
     * Central test for whether this screen may show and control playback: the service is bound, a
     * playlist exists, and the service's list is the same playlist as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Runtime control of writing system settings exists only from API 23 (M); earlier versions
     * always report true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh entry's action view when it exists; otherwise progressPending stays true
     * so onCreateOptionsMenu can expand it later.
     */
    private void updateRefreshItem() {
        progressPending = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the refresh action view and drops any waiting request to show progress.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Brings the whole control bar in line with the service. The seek bar is looked up on every
     * call because onStop nulls it, and a layout without one makes the call do nothing.
     */
    private void updatePlayerUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar == null) {
            return;
        }
        // Playing this playlist enables the seek bar and shows real position and times; anything
        // else resets the bar to a disabled, empty "no track" state.
        if (audioService != null && isPlayingThisPlaylist()) {
            progressBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // Show playback progress
                progressBar.setMax(audioService.getDuration());
                // The title is taken from the service only when no title view is cached, nothing
                // has been shown yet, or the no_track text is showing, so an error message set by
                // a broadcast is not overwritten.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                if (pos != -1) {
                    progressBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    progressBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // -1 from the service means the duration is unknown and the total shows "0:00".
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts a progress chain only while playing; paused or preparing playback leaves
                // the bar still.
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_MILLISECS);
                }
            } else {
                progressBar.setProgress(0);
            }

            // A new listener is set on each update. Only user drags seek, and only when the
            // service still plays this playlist; programmatic progress changes are ignored.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // When another playlist plays, the rows are redrawn as well so none of them keeps a
            // playing marker.
            progressBar.setEnabled(false);
            progressBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the playlist from its static holder, so setCurrentPlaylist must run before
     * startService. The PLAYLIST_SAVED reply changes nothing here.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.cyvalor.goodapps.Audio290766.PlaylistManager.action.SAVE",
                null,
                this,
                Audio290766_PlaylistManager.class);
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", "Audio290766_playlist.json");
        Audio290766_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the current time view has been looked up; it leaves the view visible
     * because a stop can land in the invisible half of a blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio290766_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent screens are listed in a string array resource rather than in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker about the "material" parent.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * RecyclerView reports -1 when a tapped row has no adapter position, so negative positions are
     * ignored.
     */
    @Override
    public void onItemClick(int newPosition) {
        if (newPosition < 0) {
            return;
        }
        playTrack(newPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission uses; the result code is not checked
        // because canWriteSettings asks the system directly.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With writing allowed, the waiting request moves on to the storage permission
                // step, which sets the sound or asks again.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service this screen's list and resumes at its current index, or
                // at 0 with no playlist, as player type 0.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cyvalor.goodapps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cyvalor.goodapps.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, prev and next go to the service. Otherwise
            // they only move the activity's current index and redraw the rows, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between the two shuffle modes, based on the stored mode rather
            // than the icon's state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position that onItemContextMenu passes to menu.add, and the
        // group id selects the action. An id of -1 is not a track.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        // Groups 1 to 3 set sounds, 4 shares and 6 shows track info; the AudioListAdapter
        // constants and 15 cover playback and cache actions. Most groups return true even when
        // they do nothing, so the click is consumed.
        int groupId = item.getGroupId();
        switch (groupId) {
            // Writing system settings is checked first. If it is allowed, the storage permission
            // step runs at once; if not, the settings dialog runs first and onActivityResult
            // resumes the request.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;

            // Shares the long-pressed track rather than the one playing; an item that yields no
            // text falls back to the app name.
            case 4:
                if (shareMenuEnabled) {
                    if (playlist == null) {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                        return true;
                    }
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        Toast toast = Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG);
                        toast.show();
                        return true;
                    }
                    String text = buildNowPlayingText(audioItem);
                    String nowPlaying = text.length() != 0 ? text : getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameResId));
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Only marks the item and shows the progress dialog; onPrepareDialog for dialog 3
            // starts the actual lookup.
            case 6: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
                return true;
            }

            // Downloads a track and arranges for it to play. Live streams and items that are not
            // cacheable are skipped, but the click is still consumed.
            case AudioListAdapter.GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A new request code is taken for each call. PendingIntent matching
                        // ignores extras, so the request code is what keeps two such intents with
                        // different track indexes apart.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.cyvalor.goodapps.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cyvalor.goodapps.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.cyvalor.goodapps.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.cyvalor.goodapps.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The manager's action prefix and a separate pending intent that reloads
                        // the playlist file travel with the play intent, so the service can get
                        // the list back when this screen is gone.
                        playIntent.putExtra("com.cyvalor.goodapps.extra.PLAYLIST_MANAGER_PREFIX", Audio290766_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cyvalor.goodapps.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio290766_PlaylistManager.createLoadIntent(this, "Audio290766_playlist.json");
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.cyvalor.goodapps.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                        // The play request is wrapped as a pending intent for the audio service; a
                        // null result shows the service error toast instead of queueing anything.
                        PendingIntent notificationIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (notificationIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent carries the same uri and pending intent with
                            // autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri, false, true, notificationIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.cyvalor.goodapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cyvalor.goodapps.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.cyvalor.goodapps.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cyvalor.goodapps.extra.AUTOPLAY_INTENT", notificationIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        return true;
                    }
                }
                return true;

            // Plain download with no playback, again skipping live streams and items that are not
            // cacheable.
            case AudioListAdapter.GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.cyvalor.goodapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyvalor.goodapps.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.cyvalor.goodapps.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;

            // Cancelling needs a bound cache service; unlike download there is no intent fallback,
            // so the click does nothing while the service is unbound.
            case AudioListAdapter.GROUP_CANCEL_DOWNLOAD: {
                if (playlist == null || audioCacheService == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    return true;
                }
                audioCacheService.cancelDownload(audioItem.uri);
                return true;
            }

            // Group 15 takes the same path as GROUP_PLAY.
            case AudioListAdapter.GROUP_PLAY:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case AudioListAdapter.GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    // Pause applies only when the service plays this same playlist and the index
                    // is the current track. Otherwise the click is consumed without effect.
                    boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (sameTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            // Stop applies only to the track the service plays from this playlist; any other row
            // consumes the click without effect.
            case AudioListAdapter.GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (sameTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            // For the service's current track this playlist seeks to 0 and, with the cache bound,
            // resets the saved progress. For any other track only the cached progress is reset,
            // which needs the cache service.
            case AudioListAdapter.GROUP_PLAY_FROM_START: {
                boolean reset = false;
                String uri;
                if (audioService == null || playlist == null) {
                    return true;
                }
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (sameTrack) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        uri = playlist.getUri(index);
                        audioCacheService.setProgress(uri, 0);
                    }
                    reset = true;
                } else if (audioCacheService != null) {
                    uri = playlist.getUri(index);
                    audioCacheService.setProgress(uri, 0);
                    reset = true;
                }
                // With nothing reset, the rows are not redrawn.
                if (!reset) {
                    return true;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return true;
            }

            // A bound cache service deletes the file directly; otherwise a DELETE intent to the
            // cache service carries the uri.
            case AudioListAdapter.GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.cyvalor.goodapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyvalor.goodapps.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;

            // Any other group id goes to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        // Reached when the chosen action's menu flag is off; the click is still reported as
        // handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ensure the local broadcast manager is present
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Sets up views, restores saved state, decides on autoplay and obtains the playlist.
        // recyclerView and layoutManager must exist before any refreshPlaylistView call below.
        setToolbarTitle(R.string.Audio290766_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated player layout keep its own root
            // id.
            musicControlsStub.setInflatedId(-1);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfoHelper.getAppLabelId(this);
        }

        boolean gettingInfo = false;

        // Restores the info dialog state, any lookup that was running, the title text and the
        // refresh flags. The "LastBad7Html" key must match the one written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launching intent may ask for a track to autoplay and may say it came from a
        // notification.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay runs only on a fresh start that did not come from a notification; a recreated
        // screen never replays it.
        autoPlay = savedInstanceState == null && !fromNotification;
        // While the manager is idle, the playlist is either loaded from the manager's file or
        // built here from the resource arrays. While it is loading or expanding, its current list
        // is shown until its broadcast arrives.
        if (!Audio290766_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio290766_track_types, R.array.Audio290766_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A shown or pending info dialog loads with max age 0; otherwise a file up to
                // 86400000 ms (one day) old is accepted.
                loadPlaylist(showingTrackInfo || gettingInfo ? 0 : 86400000L);
            } else {
                // A list that cannot expand is built synchronously from the four resource arrays
                // with the same storage key and id that expandPlaylist uses, so isSamePlaylist can
                // match it against the service's list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio290766/playlist_773625_712673_290766";
                builder = builder.fromResources(this,
                        R.array.Audio290766_track_files, R.array.Audio290766_track_titles,
                        R.array.Audio290766_track_descriptions, R.array.Audio290766_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Until the running request reports, the list the manager already holds is shown.
            playlist = Audio290766_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
            // On first creation the flags are worked out here; a recreated screen keeps the values
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio290766_track_types, R.array.Audio290766_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Only an expansion shows refresh progress; a plain load does not.
            if (Audio290766_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 is the track info dialog. Its inflated view is kept in trackInfoView so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder aBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = aBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Dialog 3 is the indeterminate progress shown during a lookup; onPrepareDialog starts
            // the lookup each time it is shown.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the background task and removes the dialog, so the next
                        // lookup gets a new dialog and a new onPrepareDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareInActionBar set, the share entry is always shown in the action bar with the
        // share icon; otherwise it is removed.
        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable playlists. A progress request that arrived
        // before the menu existed is replayed now that refreshItem is set.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds a track's context menu. Each entry's item id is the track position and its group id
     * the action, which onContextItemSelected decodes. Invalid positions or a missing playlist add
     * nothing.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The track info entry is added only when the item exists, next to its title in the
            // header.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with telephony, matching the check in setSound.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The content ad is loaded again into the same layout after the superclass has handled the
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled before the activity goes away, and the service reference
        // is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The shuffle entries set the mode without a toast and then still pass the item to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Repeat entries need a playlist; without one the item goes to the superclass and the
            // mode is unchanged.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // The list position is saved before expansion, so refreshPlaylistView can scroll back
            // to it when the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG);
                toast.show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Shares what is playing. The service's now-playing text is used unless it is the
            // no_track string, followed by the current item's shareable uri. For example, text
            // "Song" and uri u give listening_to("Song") + " u".
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += track.uri;
                    }
                } else if (playlist != null) {
                    // Without a service track, the activity's current item is used, if any; the
                    // app name is the last fallback.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(track);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }
        // Items not handled here return whatever the superclass returns.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }
            return false;
        }
        return true;
	}

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved whenever the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, copies the trackInfo fields into the dialog views. For dialog 3, starts the
     * lookup for pendingTrackInfoItem, which ends in dialog 2 or an error message.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless info is meant to be showing and the dialog's view
                // exists.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title string.
                        String title = trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle;
                        titleView.setText(title);
                    }
                }
                {
                    // Each block below shows its heading, divider and text only when the value is
                    // non-empty and hides all three otherwise. For streams, artist, album and year
                    // are blank, so only the statistics and description rows can appear.
                    View area = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (area != null) {
                            area.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (area != null) {
                            area.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View area = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (area != null) {
                            area.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (area != null) {
                            area.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View area = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (area != null) {
                            area.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (area != null) {
                            area.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View area = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (area != null) {
                            area.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (area != null) {
                            area.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View area = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (area != null) {
                            area.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier could be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (area != null) {
                            area.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                // Live streams fetch stream metadata from the network. Other items read tags from
                // a bundled asset or over HTTP, and the result reaches TrackInfoLoadCallback.
                AudioItem infoItem = pendingTrackInfoItem;
                if (infoItem != null) {
                    if (infoItem.type.isLiveStream()) {
                        if (!isNewUri(infoItem.uri)) {
                            // A live item whose uri matches lastBadUri skips the network request
                            // and shows the dialog with empty info.
                            showTrackInfo(infoItem, TrackInfo2.empty());
                            break;
                        }
                        // The callback routes the result to showTrackInfo, and records the uri in
                        // lastBadUri on the two error codes it checks.
                        ShowTrackInfoCallback callback = new ShowTrackInfoCallback(this, infoItem);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{infoItem.uri});
                    } else {
                        // Asset and HTTP lookups both report through
                        // TrackInfoLoadCallback.onLoaded, which fills the artist, album and year
                        // rows.
                        TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, infoItem);
                        if (infoItem.isAsset()) {
                            // Assets are opened relative to the playlist folder when it has one.
                            // For example, folder "f" and uri "a.mp3" give "f/a.mp3". A dialog restored
                            // before the list has loaded again takes the folder of its storage key.
                            String path, uri = infoItem.uri;
                            String folder = playlist != null ? playlist.folder : "Audio290766";
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + uri;
                            } else {
                                path = uri;
                            }
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetMetadataTask;
                            try {
                                assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                // When the asset cannot be opened, the lookup is cleared and a
                                // runnable for this item is posted instead, and the method returns
                                // without reaching the break.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoRunnable(this, infoItem));
                                }
                                return;
                            }
                        } else {
                            // Anything that is not a live stream or an asset is looked up by its
                            // uri over HTTP.
                            HttpInfoTask httpInfoTask = new HttpInfoTask(callback);
                            trackInfoTask = httpInfoTask;
                            httpInfoTask.execute(new String[]{infoItem.uri});
                        }
                    }
                } else {
                    // A prepare with no pending item removes the progress dialog and says no info
                    // could be got, instead of leaving the dialog up.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = submenu.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
                // OFF entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatModeItem = submenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // requestCode here is the sound type (1 ringtone, 2 notification, 3 alarm) that
        // setSoundWithPermission passed as the request code. pendingTrackIndex holds the track
        // index, not a sound type, because setSoundWithPermission stores its index argument there.
        switch (requestCode) {
            case 1:
                // An empty result array, as on an interrupted request, or a denial sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The waiting request is cleared whatever the outcome, including for codes passed on to
        // the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status expands again,
        // SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio290766_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onResume() {
        super.onResume();
	}

	/**
	 * Marks that the instance is being retained; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A lookup still running is saved so onCreate knows info is being fetched and loads the
        // playlist with max age 0.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise it is not
        // written and onCreate's restore defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three receivers and redraws the player. Until the audio
     * service connects, updatePlayerUi shows the no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();

		// Bind to service
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding keeps a bind already requested, for example from playTrack, from being
        // repeated before it connects.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.cyvalor.goodapps.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyvalor.goodapps.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent("com.cyvalor.goodapps.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Install audio service receiver
        if (audioServiceReceiver == null) {
            // The audio service's broadcasts for state, now-playing text, position, track change
            // and errors are handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.cyvalor.goodapps.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyvalor.goodapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyvalor.goodapps.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyvalor.goodapps.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyvalor.goodapps.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // SetRingtoneService's results arrive as RINGTONE_SET or ERROR broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyvalor.goodapps.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyvalor.goodapps.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // The manager's load, not-loaded, save, expand and error broadcasts arrive here.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyvalor.goodapps.Audio290766.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyvalor.goodapps.Audio290766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyvalor.goodapps.Audio290766.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyvalor.goodapps.Audio290766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyvalor.goodapps.Audio290766.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves the playlist, stops the cache sync, unbinds both services, unregisters all receivers
     * and drops cached views, undoing onStart.
     */
    @Override
	protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, since
        // expandPlaylist asks it to save after expanding.
        if (playlistExpandable && !Audio290766_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBinding) {
            // Unbinding is done when a bind was only requested as well, and both flags are reset
            // so onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;

        // Remove audio service receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the seek bar ends the progressUpdater chain at its next run; the title view is
        // looked up again on the next start.
        titleView = null;
        progressBar = null;

        hideRefreshItem();
	}

    @Override
    protected void onToolbarSwatchReady(int darkColor, int normColor) {
        // Apply theme to player
        if (darkColor != -1) {
            // -1 means the swatch has no dark colour, and the control bar keeps its background.
            toolbarColor = darkColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The swatch's normal colour becomes the preferred active colour.
        applyThemeColors(normColor);
    }

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyvalor.goodapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyvalor.goodapps.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receiver for PlaylistManager events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Replaces the playlist with the one the manager now holds and merges it with the
         * service's list, so playback keeps its current track.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playingSamePlaylist;
            int trackIndex;
            String action = intent.getAction();
            if ("com.cyvalor.goodapps.Audio290766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // list shown until now; a service with no list counts as the same.
                playingSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistMgrPlaylist = Audio290766_PlaylistManager.getCurrentPlaylist();
                if (playlistMgrPlaylist != null) {
                    playlist = playlistMgrPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copy previous play states to the new playlist
                    if (audioService != null && playlistMgrPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean updateService = true;
                        if (servicePlaylist != null) {
                            Playlist.prepareMerge();

                            // Equivalent lists need no index fix. If the lists differ but are the
                            // same playlist, the current track is located in the new list. A
                            // service playing another playlist is left untouched.
                            if (!servicePlaylist.isEquivalent(playlist)) {
                                if (servicePlaylist.isSamePlaylist(playlistMgrPlaylist)) {
                                    trackIndex = servicePlaylist.getCurrentIndex();
                                    // The service's index is kept only if it still points at the
                                    // item the service is playing. Otherwise the item is searched
                                    // in the new list by identity, then by uri. For example, if
                                    // index 2 holds X while the service plays Y and Y sits at 5 in
                                    // the new list, index 5 is used.
                                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        trackIndex = currentItem != null ? playlistMgrPlaylist.indexOf(currentItem) : -1;
                                        if (trackIndex == -1 && currentItem != null) {
                                            trackIndex = playlistMgrPlaylist.indexOfUri(currentItem.uri);
                                        }
                                    }
                                    // An index not found (-1) leaves the new list's current index
                                    // as the manager set it.
                                    if (playlistMgrPlaylist.isValidIndex(trackIndex)) {
                                        playlistMgrPlaylist.setCurrentIndex(trackIndex);
                                    }
                                } else {
                                    // The service plays another playlist; leave it alone
                                    updateService = false;
                                }
                            }

                            // The service's playback state is copied into the new list, so its
                            // rows show the right play marker.
                            if (updateService) {
                                playlistMgrPlaylist.playbackState = audioService.getState();
                            }
                        }
                        if (updateService) {
                            audioService.setPlaylist(playlistMgrPlaylist);
                            audioService.errorCount = 0;
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged list, now carrying the service's position, is written back to the
                    // manager's file.
                    savePlaylistState();
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // The player UI is redrawn and, as in onServiceConnected, a paused service on
                    // this playlist starts the blink.
                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.cyvalor.goodapps.Audio290766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built by expansion instead.
                expandPlaylist();
            } else if ("com.cyvalor.goodapps.Audio290766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion merges exactly as a load does, but does not save, since the manager
                // saves after expanding, and it ends by hiding the refresh progress.
                playingSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistMgrPlaylist = Audio290766_PlaylistManager.getCurrentPlaylist();
                if (playlistMgrPlaylist != null) {
                    playlist = playlistMgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copy previous play states to the new playlist
                    if (audioService != null && playlistMgrPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean updateService = true;
                        if (servicePlaylist != null) {
                            Playlist.prepareMerge();

                            if (!servicePlaylist.isEquivalent(playlist)) {
                                if (servicePlaylist.isSamePlaylist(playlistMgrPlaylist)) {
                                    trackIndex = servicePlaylist.getCurrentIndex();
                                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        trackIndex = currentItem != null ? playlistMgrPlaylist.indexOf(currentItem) : -1;
                                        if (trackIndex == -1 && currentItem != null) {
                                            trackIndex = playlistMgrPlaylist.indexOfUri(currentItem.uri);
                                        }
                                    }
                                    if (playlistMgrPlaylist.isValidIndex(trackIndex)) {
                                        playlistMgrPlaylist.setCurrentIndex(trackIndex);
                                    }
                                } else {
                                    // The service plays another playlist; leave it alone
                                    updateService = false;
                                }
                            }

                            if (updateService) {
                                playlistMgrPlaylist.playbackState = audioService.getState();
                            }
                        }
                        if (updateService) {
                            audioService.setPlaylist(playlistMgrPlaylist);
                            audioService.errorCount = 0;
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.cyvalor.goodapps.Audio290766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyvalor.goodapps.Audio290766.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; only ERROR_EXPANDING changes anything here,
                // by collapsing refresh progress.
                String statusName = intent.getStringExtra("com.cyvalor.goodapps.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for audio cache events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service plays this screen's playlist, so another
            // playlist's state never reaches this player.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.cyvalor.goodapps.broadcast.STATE_CHANGED".equals(action)) {
                // Show player state
                String state = intent.getStringExtra("com.cyvalor.goodapps.extra.STATE");
                intent.getIntExtra("com.cyvalor.goodapps.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState constant name. After the switch the rows
                // are redrawn so each one's play marker follows the new state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Playing runs a full updatePlayerUi, which also starts the progress chain,
                    // and stops any blink.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // The seek bar is looked up if needed so Stopped can reset it. The title is
                    // cleared unless it already shows no_track.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // While preparing, the now-playing text shows and the pause button is visible,
                    // with the time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyvalor.goodapps.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only while the seek bar is cached, that is after
                // updatePlayerUi and before onStop.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.cyvalor.goodapps.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.cyvalor.goodapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.cyvalor.goodapps.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A stopped service with some other status showing
                // clears the title instead of showing the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // The service is stopped and some other status is shown, so clear the text.
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            } else if ("com.cyvalor.goodapps.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyvalor.goodapps.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.cyvalor.goodapps.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Connects a live-stream metadata lookup to its screen and item; a static class keeps the
     * callback from holding a hidden reference besides owner.
     */
    static final class ShowTrackInfoCallback implements TrackInfoFetcher.AudioCallback {
        final Audio290766 owner;
        final AudioItem item;
        ShowTrackInfoCallback(Audio290766 audio, AudioItem item) {
            owner = audio;
            this.item = item;
        }
        @Override
        public final void onTrackInfo(TrackInfo2 info) {
            owner.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String uri, int error) {
            // only the responses of ERROR_UNREADABLE and ERROR_NOT_STATUS_PAGE are kept
            if (error == TrackInfoFetcher.ERROR_UNREADABLE || error == TrackInfoFetcher.ERROR_NOT_STATUS_PAGE) {
                owner.lastBadUri = uri;
            }
        }
    }

    /**
     * Receives the result of an asset or HTTP tag lookup and turns it into dialog 2 for the
     * remembered item.
     */
    static final class TrackInfoLoadCallback implements LoadCallback {
        final Audio290766 owner;
        final AudioItem item;
        TrackInfoLoadCallback(Audio290766 audio, AudioItem item) {
            owner = audio;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackInfo info) {
            // The progress dialog is removed and the lookup cleared before the dialog fields are
            // replaced.
            owner.removeDialog(3);
            owner.clearTrackInfoLookup();

            owner.trackInfoTitle = item.title;
            // A null result blanks artist, album and year, so only the title and description rows
            // remain.
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            // Refreshing runs before showingTrackInfo is set, so it only redraws an info dialog
            // that was already open.
            owner.refreshTrackInfoDialog();

            owner.showingTrackInfo = true;
            owner.resetTrackInfoScroll();
            owner.showDialog(2);
        }
    }

    /**
     * Reconciles the cache records of every track in the playlist with the files on disk and with
     * what the service plays, off the UI thread. onPostExecute redraws the rows when any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio290766 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Becomes true whenever any cache record is written, and tells onPostExecute to redraw
            // the rows.
            boolean reset = false;
            // Without a playlist or a bound cache service, nothing is checked and the task returns
            // false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audiocacheservice = activity.audioCacheService;
                }
            } else {
                String uri;
                // Both settings are read once per run. With caching off, every record marked
                // cached is cleared, and every downloaded record is set back to NONE.
                boolean doStream = CachePreferences.isCachingEnabled();
                boolean doDownload = CachePreferences.isAutoDownloadEnabled();
                // With the service bound, play states are also reconciled; without it, only the
                // file checks in the second loop run.
                if (activity.audioService != null) {
                    AudioItem currentAudioItem;
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (samePlaylist) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        // For another playlist an empty item is compared instead, and the
                        // current-track steps also require samePlaylist.
                        currentAudioItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on every iteration, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameItem(currentAudioItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked cached stays so only while caching is enabled
                                // and its file exists under the cache path; otherwise the flag is
                                // cleared.
                                if (cacheItem.cached) {
                                    boolean validCache = false;
                                    if (doStream && activity.audioCacheService != null) {
                                        String cacheFilename = cacheItem.fileName;
                                        if (!(cacheFilename == null || cacheFilename.length() <= 0)) {
                                            cacheFilename = activity.audioCacheService.getCacheFilePath(cacheFilename);
                                            File cacheFile = new File(cacheFilename);
                                            if (cacheFile.exists()) {
                                                validCache = true;
                                            }
                                        }
                                    }
                                    if (!validCache) {
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                        reset = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in the DOWNLOADED state becomes cached when its
                                    // file exists and is reset to NONE when it does not; either
                                    // way it counts as a change.
                                    boolean validCache = false;
                                    if (doStream && activity.audioCacheService != null) {
                                        String cacheFilename = cacheItem.fileName;
                                        if (!(cacheFilename == null || cacheFilename.length() <= 0)) {
                                            cacheFilename = activity.audioCacheService.getCacheFilePath(cacheFilename);
                                            File cacheFile = new File(cacheFilename);
                                            if (cacheFile.exists()) {
                                                validCache = true;
                                            }
                                        }
                                    }
                                    if (validCache) {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    reset = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued download is started again for
                                // cacheable, non-live items.
                                if (doDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Restart a queued download
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track of this playlist is set to STOPPED, clearing
                                    // play state left over from earlier playback.
                                    if (!samePlaylist || !currentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        reset = true;
                                    }
                                }
                            }
                            // The current track gets its state from the service: STREAMING or
                            // PLAYING while playing, and PAUSED when paused.
                            if (samePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    reset = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    reset = true;
                                }
                            }
                        }
                    }
                } else {
                    String cacheFilename;
                    int itemCount = activity.playlist.size();
                    // Without the audio service, the same file checks run but no play states are
                    // touched.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean isValidCache;
                                    if (!doStream || activity.audioCacheService == null) {
                                        isValidCache = false;
                                    } else {
                                        cacheFilename = cacheItem.fileName;
                                        if (cacheFilename == null || cacheFilename.length() <= 0) {
                                            isValidCache = false;
                                        } else {
                                            cacheFilename = activity.audioCacheService.getCacheFilePath(cacheFilename);
                                            isValidCache = new File(cacheFilename).exists();
                                        }
                                    }
                                    if (!isValidCache) {
                                        activity.audioCacheService.setCachedFlag(itemUri, false);
                                        reset = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCache = false;
                                    if (doStream && activity.audioCacheService != null) {
                                        cacheFilename = cacheItem.fileName;
                                        if (!(cacheFilename == null || cacheFilename.length() <= 0)) {
                                            cacheFilename = activity.audioCacheService.getCacheFilePath(cacheFilename);
                                            File file = new File(cacheFilename);
                                            if (file.exists()) {
                                                isCache = true;
                                            }
                                        }
                                    }
                                    if (isCache) {
                                        activity.audioCacheService.setCachedFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    reset = true;
                                }
                            }
                        }
                    }
                }
            }
            // The value is handed to onPostExecute as its changed argument.
            return reset;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The rows are redrawn only if the task was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
