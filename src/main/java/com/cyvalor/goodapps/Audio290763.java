/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, with a bound
 * AudioCacheService for downloads and cached-file state. The playlist is either built straight
 * from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio290763_PlaylistManager, whose answers come back as local broadcasts to
 * PlaylistManagerReceiver. Many controls act on the service only when isPlaybackActive finds it
 * holding the same playlist as the activity. onStart binds both services and registers the
 * broadcast receivers, and onStop undoes both. Track info is fetched when the progress dialog is
 * prepared; a background task reports to a static callback that fills the trackInfo fields and
 * shows the info dialog.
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
 * Activity containing a list of audio tracks.
 * Plays audio by starting an {@link AudioService}.
 */
public class Audio290763
    extends AndromoActivity
    implements View.OnClickListener,
               AudioListAdapter.OnItemClickListener,
               AudioListAdapter.OnItemContextMenuListener
{
    // Dialog ID for the track info dialog.
    private static final int DIALOG_TRACK_INFO = 2;

    // Dialog ID for the "getting track info" progress dialog.
    private static final int DIALOG_PROGRESS = 3;

    // Request code for the system screen granting the write settings permission.
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Bundle key under which onSaveInstanceState keeps lastBadUri and onCreate reads it back, so a
     * stream whose metadata fetch failed stays marked across re-creation.
     */
    private static final String PREF_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Bundle key for trackInfoItem. It is written only while a fetch is pending, so on restore a
     * non-null value is what tells onCreate that a fetch was in progress.
     */
    private static final String PREF_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key for showingTrackInfo, which onCreate also uses to decide whether the playlist
     * load may use the one-day maximum age.
     */
    private static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * This key and the five below hold the texts and scroll offset of the info dialog, so a
     * re-created activity can refill the dialog in onPrepareDialog without fetching again.
     */
    private static final String PREF_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PREF_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PREF_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PREF_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PREF_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PREF_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PREF_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle key for progressWhenReady, which keeps the refresh progress request alive when the
     * activity is re-created before the options menu exists.
     */
    private static final String PREF_START_PROGRESS_WHEN_READY =
        "StartProgressWhenActionReady";
    /**
     * Bundle keys for whether the refresh item stays in the menu, whether the playlist is
     * expandable, and the title text above the controls.
     */
    private static final String PREF_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PREF_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PREF_STATUS_TEXT = "StatusText";

    private static boolean debugEnabled = true;

    // Compatibility helper.
    private static AndromoActivity.ParentChecker compatHelper = new AndromoActivity.ParentChecker();

    // Color of the music controls background.
    private int toolbarColor;

    // The text displayed above the playback controls, containing the
    // name of the station or the song being played. Note that setTrackTitle()
    // must be called in order to set this field.
    private String statusText;

    // Handle to the AudioService object. This is used to start, stop, pause, seek,
    // and manipulate the current position.
    private AudioService audioService;

    // Allow registration for one receiver at a time, to prevent leaks.
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when cacheConnection connects and cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    /**
     * Cache service taken from the binder; null until cacheConnection connects. While it is null,
     * the download and delete menu actions start AudioCacheService with an Intent instead of
     * calling it.
     */
    private AudioCacheService audioCacheService;

    /**
     * The receivers are created and registered in onStart only when these fields are null, and
     * onStop unregisters and nulls them, so each is registered at most once at a time.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager for sending and receiving broadcast messages.
    private LocalBroadcastManager broadcastManager;

    /**
     * Started each time cacheConnection connects and cancelled in onStop, so its background loop
     * stops reading the playlist and cache service once the activity is stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /** The top-level, non-config dialog view, for refreshing metadata. */
    private View trackInfoView;

    // UI state to show when there is track info to view.
    int trackInfoScrollY;
    /**
     * The dialog texts below are filled by fillTrackInfo or by the callback classes, read by
     * onPrepareDialog and saved in onSaveInstanceState. An empty or null value hides that section
     * of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // UI state to restore if the activity is re-created while track info is fetched.
    AudioItem trackInfoItem;
    /**
     * The running metadata task. It is set in onPrepareDialog, cleared by showTrackInfo,
     * clearTrackInfo and the progress dialog's cancel listener, and cancelled in onDestroy.
     */
    InfoLoadingTask trackInfoTask;
    /**
     * Written by TrackInfoCallback.onError, which may run on another thread, hence volatile.
     * isDifferentUri compares against it so a stream URI that failed before shows empty info
     * instead of being fetched again.
     */
    volatile String lastBadUri;

    /**
     * True when the resource arrays describe an expandable playlist. Then the list comes from the
     * playlist manager, onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart; // True if the first track should be played once the service is ready
    private boolean configChanging; // True if the configuration is changing

    // The recycler view and its layout manager.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager recyclerLayoutManager;

    /**
     * The refresh menu item, kept only while needRefreshAction is true; expanding its action view
     * is how refresh progress is shown.
     */
    private MenuItem refreshItem;
    /**
     * True when refresh progress was requested before the menu item existed; onCreateOptionsMenu
     * then shows it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    // If true, a dialog is being shown with more info about the current track.
    boolean showingTrackInfo;

    /**
     * The activity's track list. When the service already holds the same playlist,
     * onServiceConnected replaces this with the service's own instance, so later index or mode
     * changes then reach the service list too.
     */
    private Playlist playlist;
    private CacheSession cacheSession;

    // The widgets showing the playback progress.
    private SeekBar seekBar;
    /**
     * Views below are looked up lazily by their setters and dropped in onStop, so a stopped
     * activity holds no stale references.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    // The text in the current track title.
    private TextView trackTitleView;

    // The music controls.
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * String resource id for the app label from AppInfoHelper, used to name the app in the
     * fallback share text; -1 until onCreate fills it.
     */
    int stationIndex = -1;

    // The pending permission request and the list position it applies to.
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means no request is pending. They are set before a permission dialog opens
     * and reset by every outcome: refusal, cancel, a granted or refused result, or a completed
     * ringtone call.
     */
    private int pendingPosition = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast used to display short messages to the user. */
    private Toast toast = null;

    // The color of the music controls and text labels.
    private int accentColor = 0xDFFFFFFF;

    // The color for inactive repeat and shuffle indicators.
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * playTrack binds the service again when this is false, and the connection sets it back to
     * true.
     */
    boolean serviceBound = false; // True if bound
    private boolean serviceBinding = false; // True in between calls to bindService and onServiceConnected

    // Whether the context menu entries are enabled.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Whether the "Share" action is always shown on the toolbar.
    private boolean showShareAction = true;

    /**
     * The visibility the blink runnable applies on its next tick; it flips after each tick, so the
     * current time label alternates between shown and hidden.
     */
    private boolean timeLabelVisible = false;

    // Used to post work to the UI thread.
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display recorded in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    // The track to start playing, as specified in the call Intent.
    private int autoPlayTrack = -1;

    /** Manages the connection to the playback service. */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs on each bind, including after every onStart. It adopts the service, refreshes the
        // controls, merges playlists and consumes any pending auto-play request.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance; get() may return null, which
            // the later null checks on audioService allow for.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekAndControls();
            // A service paused on this activity's playlist makes the current time label blink at
            // once, as the Paused broadcast would.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // Set the playlist of the service, using the current activity state.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already holds this playlist, its instance replaces the
                    // activity's, so the list keeps the service's current index and playback state
                    // instead of the activity's copy.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        // The adapter must point at the adopted instance too, or rows would show
                        // the state of the replaced list.
                        AudioListAdapter currentAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (currentAdapter != null) {
                            currentAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Pass the playlist to the service, without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // A track requested in the launch Intent wins over auto-play of the first track.
                // Both flags are cleared so a later reconnect does not start playback again. When
                // playlist is still null at connect time, the flags survive and refreshList
                // consumes them once the list arrives.
                // As in the list refresh: playback that runs, or is paused on this playlist, goes on.
                boolean playerIdle = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (playerIdle) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (playerIdle) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // The indicators read the stored modes, so they are correct even when the service or
            // list changed nothing.
            updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy,
        // so later calls can still reach the old instance.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /** Manages the connection to the cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Each connection picks the cache file and merges in the per-activity file before starting
        // a fresh sync task, so the task reads the cache state those two calls leave.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio290763_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread through this
            // reference, so it must be set before execute().
            cacheSyncTask.activity = Audio290763.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // The controller used to blink the time label when paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each tick applies timeLabelVisible and then flips it, giving a visible, hidden, visible
        // rhythm while BlinkController keeps calling it.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeLabelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /** Periodically polls the audio service for the current playback position. */
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself one second ahead only while the service reports playing, so a pause
        // or stop ends the chain until updateSeekAndControls posts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 from getPosition means no position is known; the bar still gets -1 but
                    // the label shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for a track.
     *
     * @param item The track to describe.
     * @return The text to share.
     */
    private String describeTrack(AudioItem item) {
        // Returns an empty string for a null item or an item with neither title nor URI; callers
        // then fall back to a text naming the app.
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // Extra fields are joined in the order artist, album, year. Title "Song", artist
                // "Band" and year "1999" give "Song (Band, 1999)"; title "Song" with only album
                // "Live" gives "Song (Live)".
                if (hasArtist || hasAlbum || hasDate) {
                    String trackDescription = title + " (";
                    if (hasArtist) {
                        trackDescription += artist;
                        if (hasAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (hasDate) {
                            trackDescription += ", " + date;
                        }
                    } else if (hasAlbum) {
                        trackDescription += album;
                        if (hasDate) {
                            trackDescription += ", " + date;
                        }
                    } else {
                        trackDescription += date;
                    }
                    title = trackDescription + ")";
                }
                // A shareable URI is appended after a space, so "Song (Band)" becomes "Song (Band)
                // " followed by the URI.
                if (item.hasShareableUri()) {
                    trackInfo = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    trackInfo = title;
                }
            }
            else {
                // With no title, the URI alone is shared when it is non-empty.
                String uriString = item.uri;
                if (uriString != null && uriString.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        // Any text found is wrapped in the listening_to format string; otherwise the empty string
        // is returned.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Second step of setting a ringtone, after write-settings access. Request codes 1, 2 and 3
     * stand for ringtone, notification and alarm sound. Without storage permission it asks for it,
     * either behind a rationale dialog or directly, and onRequestPermissionsResult finishes the
     * job with pendingPosition.
     */
    private void setRingtoneWithPermission(int permissionRequestCode, int position) {
        // Recorded first because every asynchronous path below reads these fields later instead of
        // the arguments.
        pendingRequestCode = permissionRequestCode;
        pendingPosition = position;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                // showConfirmDialog wires this one listener to both buttons, so the which argument
                // is what tells OK from Cancel.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request uses the stored pendingRequestCode, so
                                // onRequestPermissionsResult sees the same 1, 2 or 3 and maps it
                                // to a ringtone type.
                                ActivityCompat.requestPermissions(Audio290763.this,
                                    new String[]{permission}, pendingRequestCode);
                                return;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                return;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }
            // No rationale needed, so the system dialog opens directly; its answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] { permission }, permissionRequestCode);
            return;
        }
        // Permission already held, so the ringtone is set straight away. Any code other than 1, 2
        // or 3 does nothing and just clears the pending state.
        switch (permissionRequestCode) {
            case 1: {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMilliseconds The maximum age of the saved playlist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second
        // makes PlaylistManagerReceiver expand the playlist from resources. onCreate passes a
        // maximum age of 0 when track info is pending, otherwise one day.
        Intent playlistIntent = new Intent("com.cyvalor.goodapps.Audio290763.PlaylistManager.action.LOAD", null,
                this, Audio290763_PlaylistManager.class);
        playlistIntent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", "Audio290763_playlist.json");
        playlistIntent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistIntent);
    }

    /**
     * Stream metadata is compared against TrackInfo2.empty() by reference, so only that shared
     * empty instance or null takes the plain path.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastStr;
        if (info != null && info != TrackInfo2.empty()) {
            String eol = System.getProperty("line.separator");
            // When the stream reports a title, it follows the item title after a blank line:
            // "Station", line break, line break, "Current song".
            trackInfoTitle = info.getTitle().length() > 0
                    ? item.title + eol + eol + info.getTitle() : item.title;
            // Five lines: online or offline from a non-zero status, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, each from its own format string.
            shoutcastStr = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(eol)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(eol)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(eol)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastStr = "";
        }
        trackInfoShoutcast = shoutcastStr;
        // Stream metadata carries no artist, album or year here, so those sections are blanked and
        // hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for a track.
     *
     * @param item The track to show info on.
     * @param info The stream metadata of the track.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing the task and item first means a state save from here on stores no pending
        // fetch, and a cancel of the progress dialog does nothing.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Dialog work is posted to the handler, which belongs to the thread that created the
            // activity, so it runs there whatever thread the callback used.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentUri(item.uri);
                }
            });
        }
    }

    /**
     * Marks the fetch as finished, as showTrackInfo does, so onSaveInstanceState stores no pending
     * item and the progress dialog's cancel listener does nothing.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * New info always opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Refills the info dialog from the trackInfo fields while it is showing; otherwise the next
     * showDialog fills it in onPrepareDialog.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps whatever drawable the button has and tints it with the accent color;
        // SEQUENTIAL resets the drawable and uses the inactive color. Any other mode gets the
        // inactive look and returns early.
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int currentColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    currentColor = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    currentColor = accentColor;
                    break;
                }
                default: {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorShuffle.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list, the service's list, the indicator and the
     * stored preference, in that order, then shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Update the current playlist shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the list at once; switching back to SEQUENTIAL only
            // changes the mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Update the service playlist shuffle mode.
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service list has the same tracks as the activity's list, which was just
                // shuffled above, it is not shuffled a second time.
                if (playlist == null || !serviceList.hasSameTracks(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        // Update the shuffle mode indicator button.
        updateShuffleIndicator(shuffleMode);
        // Save the changed playlist shuffle mode in preferences.
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE by enum name, which loadShuffleMode reads back with
                // valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF uses the inactive color; ONE_TRACK and ALL_TRACKS use the accent color, with a
        // different drawable for ONE_TRACK.
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int currentColor;
            switch (repeatMode) {
                case OFF: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    currentColor = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    currentColor = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    currentColor = accentColor;
                    break;
                }
                default: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorRepeat.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode: service first, then the activity's list, the indicator, the
     * REPEAT_MODE preference and an optional toast. No reordering is involved.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share yesListener, which must switch on BUTTON_POSITIVE and BUTTON_NEGATIVE.
     * Back or a touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog confirmDialog =
            builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener)
                .create();
        confirmDialog.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button only shows when the service is playing this activity's playlist;
        // exactly one of the two buttons is visible when both exist.
        playing = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFile(String fileName) {
        // False while the cache service is unbound or the name is empty; otherwise the service
        // decides the file path and the file must exist on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Returns true only for a non-null URI that differs from lastBadUri. A null URI counts as
     * unchanged, so onPrepareDialog then shows empty info instead of fetching.
     */
    private boolean isDifferentUri(final String sourceUri) {
        // Example: lastBadUri holds the URI of a stream that failed, so asking again for that same
        // URI returns false and the dialog shows empty info at once.
        return sourceUri != null && !sourceUri.equals(lastBadUri);
    }

    /**
     * First step of setting a ringtone when the app may not write system settings. OK opens the
     * system settings screen; onActivityResult then continues with the stored code and position.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent updateIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI makes the settings screen open directly on this app's own
                        // switch.
                        updateIntent.setData(Uri.parse("package:com.cyvalor.goodapps"));
                        startActivityForResult(updateIntent, WRITE_SETTINGS_REQUEST_CODE);
                        return;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track
     * when the service is playing the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing while the service is unbound or the new list is null. A service holding no
        // list simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // A service list equivalent to the activity's old list is replaced outright. One
                // that is neither equivalent nor the same playlist is left alone, and the method
                // returns before touching the service.
                Playlist.prepareMerge();
                if (!serviceList.isEquivalent(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item, then by URI; for example, a current item whose URI sits at index 2 in
                    // the new list gives 2.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so rows draw the right play
                // or pause state at once.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Shows a toast message immediately.
     * @param message The message to show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is kept and its text swapped, so a new message replaces the one showing
            // instead of queueing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the selected color to the music controls and labels.
     * @param textColor The color to apply, or -1 to use the toolbar theme.
     */
    private void applyTheme(int textColor) {
        // -1 means take the contrast color of the toolbar theme. -1 is also the int value of
        // opaque white 0xFFFFFFFF, so that color takes the theme path. With no toolbar theme the
        // accent keeps its earlier value.
        if (textColor == -1) {
            int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themeStyle = ThemeAttributes.getThemedContext(this, themeId);
                accentColor = ThemeAttributes.getContrastColor(themeStyle);
            }
        }
        else {
            accentColor = textColor;
        }
        // The inactive color starts as the accent and is dimmed by the theme when one is set.
        inactiveColor = accentColor;
        int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themeStyle = ThemeAttributes.getThemedContext(this, themeId);
            inactiveColor = ThemeAttributes.getInactiveColor(themeStyle, accentColor);
        }
        // Playback buttons and texts take the accent color; the shuffle and repeat indicators take
        // the inactive color until updateModeIndicators recolors them for their modes.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private void setRingtone(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid position, not a live
        // stream, and for the ringtone type a phone. Each failure shows its own long toast and
        // stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device with no telephony radio can still take notification and alarm
                    // sounds, but not a ringtone.
                    if (!isSmartphone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The actual work is done by SetRingtoneService, which gets the item, the
                    // playlist folder and the ringtone type; it reports back through broadcasts to
                    // SetRingtoneReceiver.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.cyvalor.goodapps.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.cyvalor.goodapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.cyvalor.goodapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Plays the track at the specified position.
     *
     * @param position The position in the list of the track to play.
     */
    private void playTrack(int position) {
        // The activity's current index moves even when nothing can be played, so the list still
        // highlights the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Playback needs both a row at that position and a connected service; otherwise only the
        // index above changes.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            // Pass the playlist to the service.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            // Now tell it to play the specified track.
            Intent playIntent =
                new Intent(audioService.getPlayAction(),
                           null, this, audioService.getClass());
            // The service picks the track from TRACK_INDEX in the list it was just given.
            playIntent.putExtra("com.cyvalor.goodapps.extra.TRACK_INDEX", position);
            startService(playIntent);
            // With trackTitleView null, updateSeekAndControls replaces the title with the
            // service's now-playing text, and setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The same Intent both starts the service and binds it; onServiceConnected then
                // refreshes the controls.
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Service is already bound and will not go through onServiceConnected().
            updateSeekAndControls();
        }
    }

    /**
     * Sets the text widget reporting the current position from the start of the track.
     * @param timeText New value for the current position.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            // Only the three types used by this class are accepted; any other type throws
            // IllegalArgumentException.
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resourceId);
    }

    /**
     * Sets the text of the track title label.
     *
     * @param text the new text for the label
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so onSaveInstanceState still keeps
        // the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Re-reads the track arrays and replaces the stored playlist. The manager's current playlist
     * is set to a builder result without tracks, carrying the key, modes and id; the arrays go in
     * the Intent, and the manager replies with PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.cyvalor.goodapps.Audio290763.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio290763_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same storage key as the resource playlist in onCreate, so both paths produce the same
        // playlist identity.
        builder.storageKey = "Audio290763/playlist_773625_712673_290763";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.id = getClass().getName();
        Audio290763_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio290763_track_files);
        playlistIntent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio290763_track_titles);
        playlistIntent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio290763_track_descriptions);
        playlistIntent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio290763_track_types);
        playlistIntent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", "Audio290763_playlist.json");
        // The manager saves the expanded list to Audio290763_playlist.json, the file loadPlaylist
        // reads.
        playlistIntent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // Shows refresh progress now, or marks it pending when the menu does not exist yet;
        // hideRefreshAction ends it.
        updateRefreshVisibility();
    }

    private void refreshList() {
        // Called from onCreate after recyclerView is set; any earlier call would return here
        // without doing anything.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio290763));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Activity.getPreferences(int) is keyed by this activity's class, separate from the named
        // file behind the private getPreferences(); savePlaylistState writes listIndex here.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (recyclerLayoutManager != null) {
                recyclerLayoutManager.scrollToPosition(pos);
            }
        }
        // Start the requested track if the service is not already playing this playlist.
        if (playlist != null && audioService != null) {
            // A launch-requested track plays only if the service is stopped, or is paused on a
            // different playlist; otherwise the service's current playback is left alone.
            // autoPlayTrack is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached only when the service and playlist both exist, so the flag survives a
            // missing service and onServiceConnected consumes it later.
            autoPlayOnStart = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, while the list position and player state
     * go to the activity's own preferences.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.cyvalor.goodapps.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            // A missing key reads as OFF. A stored name that is not a RepeatMode makes valueOf
            // throw IllegalArgumentException.
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        // Reached only when the preferences are null; the activity's list, then the service, then
        // OFF supply the mode.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            // Same rules as loadRepeatMode: a missing key reads as SEQUENTIAL, and the fallbacks
            // apply only when the preferences are null.
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaylistState() {
        if (recyclerLayoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0 so refreshList
            // scrolls to the top.
            int firstPosition = recyclerLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        // The playback state is stored by enum name together with the current
                        // index, which may be -1 when no track is current.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaybackActive() {
        // The central test used by the controls, seek bar and receivers: true only when the
        // service holds the same playlist as this activity.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isSmartphone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE marks the
        // device as having no voice service.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRefreshVisibility() {
        boolean pending;
        // Expanding the refresh item's action view shows progress. Without the item,
        // progressWhenReady stays set so onCreateOptionsMenu can show it once the menu is built.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the progress view and drops any pending request, so a later menu build does not
     * show progress again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void updateSeekAndControls() {
        // The bar is looked up on every call, since onStop nulls it and the controls layout may
        // have been inflated since.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // With the service on this playlist the bar is enabled and follows the service;
            // otherwise everything is reset to a stopped look.
            if (audioService != null && isPlaybackActive()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no view yet, no text, or the
                    // no_track placeholder, so a newer now-playing text from a broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String currentPositionText;
                    // -1 means no position yet: the bar goes to 0 and the label reads 0:00. The
                    // total time also falls back to 0:00 when the duration is -1.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        currentPositionText = TimeFormatter.format(currentPosition);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentPositionText = "0:00";
                    }
                    setCurrentTime(currentPositionText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Update the progress bar every second while playing.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while this
                // playlist is playing; the label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reset the progress bar.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            // The no_track placeholder is what the title checks elsewhere compare against to know
            // nothing is playing.
            setTrackTitle(getString(R.string.no_track));
            stopBlinkAndShowTime();
            // Rows are redrawn so none keeps a playing or paused look.
            RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
            if (currentAdapter != null) {
                currentAdapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The playlist is passed through the manager's static current-playlist slot, not the
        // Intent; the manager replies with PLAYLIST_SAVED or ERROR.
        Intent playlistIntent = new Intent("com.cyvalor.goodapps.Audio290763.PlaylistManager.action.SAVE", null,
            this, Audio290763_PlaylistManager.class);
        playlistIntent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", "Audio290763_playlist.json");
        Audio290763_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinkAndShowTime() {
        // Blinking is only stopped once the time view has been looked up; the label is then left
        // visible.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Called when the item is clicked.
     *
     * @param position The list position of the item clicked.
     */
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when a long-click is detected on an item.
     *
     * @param menu Menu to attach the menu items to.
     * @param position Position of the selected list item.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id picks the action in onContextItemSelected and its item id carries
        // the list position. The header and track-info entry need a non-null item; the ringtone
        // entry also needs a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isSmartphone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio290763_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return compatHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen has no result code worth reading, so access is checked again
        // directly. If granted, a pending request moves on to the storage-permission step;
        // otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles click events from the on-screen music controls.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Handles the music-control buttons and indicators; views with other ids are ignored.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Pass the playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        Intent playIntent =
                            new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        playIntent.putExtra("com.cyvalor.goodapps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.cyvalor.goodapps.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.prev: {
                    // With the service on another playlist or none, previous and next only move
                    // the activity's current index and redraw the rows; nothing plays.
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                        if (currentAdapter != null) {
                            currentAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                        if (currentAdapter != null) {
                            currentAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // The toggle reads the stored preference rather than the list's field, so it
                    // matches the indicator, which also reads the preference.
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each step.
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the list position set in onItemContextMenu; -1 marks an entry that did
        // not come from a row, which is left to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: showing the progress dialog makes onPrepareDialog start the fetch for
        // trackInfoItem.
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 go through two grants: write settings first via
            // requestWriteSettingsPermission, then storage via setRingtoneWithPermission. A
            // disabled entry is still consumed and does nothing.
            case 1: {
                // Ringtone.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                return true;
            }
            case 2: {
                // Notification sound.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                return true;
            }
            case 3: {
                // Alarm sound.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                return true;
            }
            case 4: {
                // Share.
                if (shareEnabled) {
                    // Shares the chosen row's description, or a text naming the app when
                    // describeTrack returns nothing.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfoHelper.getAppName(this, stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            }
            case AudioListAdapter.GROUP_DOWNLOAD_AND_PLAY: {
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and uncacheable items are never downloaded; the menu entry then
                    // just returns true.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Taken before any other IdGenerator call so the play PendingIntent gets a
                        // code unique to this request.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.cyvalor.goodapps.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.cyvalor.goodapps.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.cyvalor.goodapps.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.cyvalor.goodapps.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.cyvalor.goodapps.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio290763_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cyvalor.goodapps.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio290763_PlaylistManager.createLoadIntent(this,
                                "Audio290763_playlist.json");
                        playIntent.putExtra("com.cyvalor.goodapps.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // PendingIntent matching ignores extras. Without a fresh request code, a
                        // play intent for another track, differing only in TRACK_INDEX or TITLE,
                        // would return the earlier PendingIntent with its old extras. The load
                        // PendingIntent above takes its own code from a second IdGenerator.next()
                        // call for the same reason.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service queues the download with the play
                            // PendingIntent; otherwise the same request goes to AudioCacheService
                            // as a DOWNLOAD Intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.cyvalor.goodapps.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cyvalor.goodapps.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.cyvalor.goodapps.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cyvalor.goodapps.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent means nothing could be scheduled, so the user is
                        // told playback cannot start.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            case AudioListAdapter.GROUP_DOWNLOAD: {
                // Download the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Same checks as download-and-play, but without an autoplay intent, so the
                    // file is only cached.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.cyvalor.goodapps.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.cyvalor.goodapps.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.cyvalor.goodapps.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            case AudioListAdapter.GROUP_CANCEL_DOWNLOAD: {
                // Cancel the download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case AudioListAdapter.GROUP_PLAY:
            case 15: {
                // Play.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; other rows are consumed silently.
            case AudioListAdapter.GROUP_PAUSE: {
                // Pause.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            }
            case AudioListAdapter.GROUP_STOP: {
                // Stop.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            }
            // The current track of the service's playlist is sought to 0 and its cached progress
            // reset; any other row only has its stored progress reset, which needs the cache
            // service.
            case AudioListAdapter.GROUP_PLAY_FROM_START: {
                // Reset the playback progress.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                        if (currentAdapter != null) {
                            currentAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            case AudioListAdapter.GROUP_DELETE_DOWNLOAD: {
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes through the bound service, or a DELETE Intent to
                        // AudioCacheService when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.cyvalor.goodapps.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.cyvalor.goodapps.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Called when the activity is created or re-created.
     * Sets up click handlers and restores UI state when possible.
     *
     * @param savedInstanceState Data on last state, if available.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: controls, list, restored state, launch Intent, playlist source, then theme.
        // refreshList depends on recyclerView, so the list must be set up before the playlist
        // branch below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio290763_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID keeps the id the inflated root
        // has in its own layout.
        ViewStub minimalControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (minimalControls != null) {
            minimalControls.setLayoutResource(R.layout.music_controls);
            minimalControls.setInflatedId(View.NO_ID);
            View inflateView = minimalControls.inflate();
            if (inflateView == null) {
                minimalControls.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row changes never resize the list view itself, so RecyclerView may skip a layout pass on
        // updates.
        recyclerView.setHasFixedSize(true);

        recyclerLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(recyclerLayoutManager);

        if (stationIndex == -1) {
            stationIndex = AppInfoHelper.getAppLabelId(this);
        }

        // True if the track info dialog is shown or its data is being fetched.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            Bundle bundle = savedInstanceState;

            // Restore the track info state.
            trackInfoPending = bundle.getBoolean(PREF_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadUri = bundle.getString(PREF_LAST_BAD_7_HTML);

            trackInfoItem =
                (AudioItem) bundle.getParcelable(PREF_GETTING_TRACK_INFO);
            // A saved item means a fetch was in progress. When the progress dialog is restored,
            // onPrepareDialog starts a new fetch for this item, and the load below uses a maximum
            // age of 0.
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString(PREF_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(PREF_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(PREF_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(PREF_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(PREF_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(PREF_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(PREF_TRACK_INFO_SCROLL_Y, 0);

            // Restores the title before the service is bound, so the label is not blank while
            // reconnecting.
            statusText = bundle.getString(PREF_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore toolbar action state.
            progressWhenReady = bundle.getBoolean(PREF_START_PROGRESS_WHEN_READY);
            needRefreshAction = bundle.getBoolean(PREF_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(PREF_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification;

        // Get the track number from the call Intent.
        Intent intent = getIntent();
        if (intent != null) {
            // The track the caller asked to start, or -1; refreshList or onServiceConnected
            // consumes it once both the list and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-play happens only on a fresh launch that did not come from the notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        if (!Audio290763_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio290763_track_types, R.array.Audio290763_track_files);
            // An expandable list is loaded from the manager's saved file, and the refresh action
            // is offered.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at most once a day unless track info is pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A fixed list is built straight from the resource arrays, with the stored modes
                // and the class name as id, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio290763/playlist_773625_712673_290763";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio290763_track_files,
                        R.array.Audio290763_track_titles,
                        R.array.Audio290763_track_descriptions,
                        R.array.Audio290763_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Until the running request reports, the list the manager already holds is shown.
            playlist = Audio290763_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshList();
            }
            if (savedInstanceState == null) {
                // On a fresh launch both flags come from the arrays; on re-creation the restored
                // values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio290763_track_types,
                        R.array.Audio290763_track_files);
            }
            // An expansion still running keeps its refresh progress visible in the new activity.
            if (Audio290763_PlaylistManager.isExpanding(this)) {
                updateRefreshVisibility();
            }
        }

        // Allow the volume keys to control the music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainer);

        // The default display may be null, in which case displayRotation stays -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors apply now; onToolbarSwatchReady applies them again once the toolbar swatch
        // is known.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // fills them on each show.
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog either way clears the flag, so the next state
                            // save does not bring it back on restore.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_PROGRESS: {
                // Tell the user we're getting track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch runs; after showTrackInfo or clearTrackInfo has
                        // cleared the task, cancelling does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a pending progress request from
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshVisibility();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainer);
    }

    /**
     * Cancels any pending track info fetch task.
     */
    @Override
    protected void onDestroy() {
        // Cancelling the task and dropping the item keeps a late result from working on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave result false, including the shuffle entries, also go to the superclass.
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // If the audio service is active, share the current track.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                // Otherwise, use the generic text of the share intent.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfoHelper.getAppName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        // Only unhandled items reach the superclass.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Store the adapter position in the list.
        savePlaylistState();

        configChanging = false;
    }

    /**
     * Prepares to show a dialog.
     *
     * @param id The ID of the dialog.
     * @param dialog The dialog instance.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the info dialog from the trackInfo fields, or starts a fetch for the progress
        // dialog.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section below follows one rule: a non-empty field shows its heading,
                // divider and text, while an empty or null one hides all three.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleStr = null;
                        if (trackInfoTitle != null) {
                            if (trackInfoTitle.length() > 0) {
                                titleStr = trackInfoTitle;
                            }
                        }
                        // A missing or empty title shows the track_has_no_title text instead.
                        if (titleStr == null) {
                            titleStr = getString(R.string.track_has_no_title);
                        }
                        textView.setText(titleStr);
                    }
                    View labelView = null;
                    View lineView = null;
                    TextView infoTextView = null;
                    // Artist
                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoDescription);
                            infoTextView.setVisibility(View.VISIBLE);
                            // Only the description section restores scrolling; the scroll is
                            // posted so it runs after the new text is laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_PROGRESS: {
                // Each showDialog(DIALOG_PROGRESS) starts a new fetch for trackInfoItem. A live
                // stream with a new URI fetches stream metadata, while a URI equal to
                // lastBadUri shows empty info at once. Other items read asset metadata or go
                // over HTTP. With no item, ResetPendingRunnable is posted.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // The stream metadata task reports to TrackInfoCallback, which calls
                        // showTrackInfo or records the URI as failed.
                        if (isDifferentUri(item.uri)) {
                            trackInfoItem = item;

                            // Get track info from the stream.
                            TrackInfoCallback trackCallback = new TrackInfoCallback(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(trackCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Files read their tags through AssetInfoCallback: assets through an
                        // AssetMetadataTask, anything else through an HttpInfoTask.
                        trackInfoItem = item;
                        AssetInfoCallback assetCallback = new AssetInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(assetCallback);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                // A dialog restored before the list has loaded again takes the
                                // folder of its storage key.
                                String assetFolder = playlist != null ? playlist.folder : "Audio290763";
                                // Asset paths are relative to the playlist folder when it is
                                // non-empty: folder "music" and file "a.mp3" give "music/a.mp3".
                                String assetPath = assetFolder != null && !"".equals(assetFolder)
                                        ? assetFolder + "/" + fileName : fileName;
                                // openFd throws for a missing asset and also for one stored
                                // compressed in the package; both land in the catch below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Just show the title, etc.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            HttpInfoTask task = new HttpInfoTask(assetCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // No item to fetch, for example after a restore that saved none, so the
                        // progress dialog is removed and a failure toast shown.
                        handler.post(new ResetPendingRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called right before the toolbar menu is displayed.
     *
     * @param menu The menu to update.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio entries are checked from the stored modes each time the menu opens, so they
        // match the indicators.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int idToCheck;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    idToCheck = R.id.shuffle_mode_off;
                } else {
                    idToCheck = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = subMenu.findItem(idToCheck);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int idToCheck;
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        idToCheck = R.id.repeat_mode_off;
                    }
                }
                MenuItem repeatItem = subMenu.findItem(idToCheck);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission and map to the three ringtone types; an
        // empty grant array, as after a cancelled request, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every path, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. A stored EXPANDED status expands again; SAVED reloads
        // when the saved file is older than a day; other states do nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio290763_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload if the saved playlist is older than one day.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming stop as part of a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle bundle = outState;
        // Written only while a fetch is pending; onCreate treats an absent value as none pending.
        if (trackInfoItem != null) {
            bundle.putParcelable(PREF_GETTING_TRACK_INFO, trackInfoItem);
        }
        bundle.putString(PREF_LAST_BAD_7_HTML, lastBadUri);
        bundle.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(PREF_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(PREF_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(PREF_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(PREF_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(PREF_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(PREF_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(PREF_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(PREF_START_PROGRESS_WHEN_READY, progressWhenReady);
        bundle.putBoolean(PREF_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(PREF_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(PREF_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start: reads the player type, binds both services, registers the receivers
        // and syncs the controls.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind between bindService and onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.cyvalor.goodapps.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyvalor.goodapps.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it without a check.
        bindService(new Intent("com.cyvalor.goodapps.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors
            // all go to one receiver.
            IntentFilter audioFilter =
                new IntentFilter("com.cyvalor.goodapps.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.cyvalor.goodapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.cyvalor.goodapps.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.cyvalor.goodapps.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.cyvalor.goodapps.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.cyvalor.goodapps.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cyvalor.goodapps.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Replies from the playlist manager for this activity's load, save and expand
            // requests.
            IntentFilter managerFilter = new IntentFilter("com.cyvalor.goodapps.Audio290763.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.cyvalor.goodapps.Audio290763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.cyvalor.goodapps.Audio290763.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.cyvalor.goodapps.Audio290763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.cyvalor.goodapps.Audio290763.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
        // Make sure the playback controls match the service state.
        updateSeekAndControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable list unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio290763_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled so its loop stops and onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or still binding, since a bind in progress holds the connection too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped and looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

        // Progress from a running refresh is hidden; onRestart or a manager broadcast may show it
        // again.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch, so the controls keep their background; the text color is still
        // applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout minimalControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (minimalControls != null) {
                minimalControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyvalor.goodapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyvalor.goodapps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean setTracks = true;
            if ("com.cyvalor.goodapps.Audio290763.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // setTracks is checked against the old list before it is replaced. It is false
                // with no service, so the later call cannot reach a null service; it is also false
                // when the service holds a different playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    setTracks = false;
                }
                // The stored modes override whatever modes the loaded list carries.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist currentPlaylist = Audio290763_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Writes the list back with the applied modes right after it is loaded.
                    savePlaylist();
                    // Pass the playlist to the service.
                    if (setTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekAndControls();
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // No usable saved list, so it is rebuilt from the resource arrays.
            if ("com.cyvalor.goodapps.Audio290763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.cyvalor.goodapps.Audio290763.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    setTracks = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist currentPlaylist = Audio290763_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Pass the playlist to the service.
                    if (setTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The expansion is finished, so the refresh progress is hidden whether or not a
                // list arrived.
                hideRefreshAction();
                return;
            }
            if (!"com.cyvalor.goodapps.Audio290763.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cyvalor.goodapps.Audio290763.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed by enum name; only ERROR_EXPANDING changes the
                // screen, by hiding the refresh progress.
                String playlistStatusName = intent.getStringExtra("com.cyvalor.goodapps.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another list's playback does not change these controls.
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.cyvalor.goodapps.broadcast.STATE_CHANGED".equals(action)) {
                // The broadcast must carry a STATE name that AudioService.PlaybackState knows,
                // since valueOf throws on an unknown or missing one.
                String stateString = intent.getStringExtra("com.cyvalor.goodapps.extra.STATE");
                intent.getIntExtra("com.cyvalor.goodapps.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkAndShowTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinkAndShowTime();
                        // A stop blanks the title, but leaves the no_track placeholder as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateSeekAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinkAndShowTime();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows so the current row shows the new state.
                RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                if (currentAdapter != null) {
                    currentAdapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.cyvalor.goodapps.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the broadcast, with 0 when the extra is missing.
                    int playPosition = intent.getIntExtra("com.cyvalor.goodapps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playPosition);
                    setCurrentTime(TimeFormatter.format(playPosition));
                }
                return;
            }
            if ("com.cyvalor.goodapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.cyvalor.goodapps.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // A stopped service does not bring back a now-playing text; an empty or
                    // missing text shows the no_track placeholder.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.cyvalor.goodapps.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cyvalor.goodapps.broadcast.ERROR".equals(action)) {
                // An error message with text replaces the track title; a null message leaves it.
                String errorMessage = intent.getStringExtra("com.cyvalor.goodapps.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Brings the cache states of the playlist tracks in line with the cached files and playback. */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set before execute by cacheConnection; the background loop reads the activity's fields
         * directly through it.
         */
        Audio290763 activity;

        @Override
        protected final Boolean doInBackground(Void... arguments) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCachingEnabled();
                boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean serviceSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item stands in for its
                    // current item.
                    AudioItem serviceItem = serviceSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int j = 0; j < size && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String sourceUri = item.uri;
                            boolean sameItem = item.isSameItem(serviceItem);
                            if (activity.audioCacheService.hasEntry(sourceUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourceUri);
                                if (cacheItem.cached) {
                                    // A record flagged cached loses the flag when caching is off
                                    // or its file is gone. A DOWNLOADED record whose file exists
                                    // becomes cached; otherwise it falls back to NONE.
                                    if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setCachedFlag(sourceUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(sourceUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when downloads are enabled and the
                                // track is cacheable and not live. A leftover PLAYING or STREAMING
                                // state on a track that is not the service's current item becomes
                                // STOPPED.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!serviceSameList || !sameItem)) {
                                    activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current item takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused. A stopped
                            // current item is skipped and keeps its record.
                            if (serviceSameList && sameItem) {
                                CacheItem.CacheState playbackState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(sourceUri, playbackState);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached-flag and DOWNLOADED checks run; queued
                    // downloads and playback states are left as they are.
                    int size = activity.playlist.size();
                    for (int j = 0; j < size && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String sourceUri = item.uri;
                            if (activity.audioCacheService.hasEntry(sourceUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourceUri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCachedFlag(sourceUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(sourceUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // The list is redrawn only for a finished, uncancelled pass that changed something.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter currentAdapter = activity.recyclerView.getAdapter();
                if (currentAdapter != null) {
                    currentAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Stream callback: shows the stream's status page values, or keeps a failing stream's URI. */
    static final class TrackInfoCallback implements TrackInfoFetcher.AudioCallback {

        final Audio290763 audio;
        final AudioItem item;

        TrackInfoCallback(final Audio290763 audio, final AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo2 info) {
            audio.showTrackInfo(item, info);
        }

        @Override
        public void onError(final String uri, final int trackInfoError) {
            // Only ERROR_UNREADABLE and ERROR_NOT_STATUS_PAGE keep the failed stream's URI in
            // lastBadUri. Any other code leaves the previous value untouched.
            switch (trackInfoError) {
                case TrackInfoFetcher.ERROR_UNREADABLE: {
                    // no need for special handling -
                    // just store the URI
                    audio.lastBadUri = uri;
                    break;
                }
                case TrackInfoFetcher.ERROR_NOT_STATUS_PAGE: {
                    // no need for special handling -
                    // just store the URI
                    audio.lastBadUri = uri;
                    break;
                }
            }
        }
    }

    /** Tag callback for assets and HTTP files: shows the file's artist, album and year. */
    static final class AssetInfoCallback implements LoadCallback {

        final Audio290763 audio;
        final AudioItem item;

        AssetInfoCallback(final Audio290763 audio, final AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onLoaded(final TrackInfo info) {
            audio.removeDialog(DIALOG_PROGRESS);

            audio.clearTrackInfo();
            audio.trackInfoTitle = item.title;
            // A null TrackInfo still opens the track info dialog. Artist, album and year are
            // blanked so no values from an earlier track remain.
            if (info != null) {
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear = info.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum  = "";
                audio.trackInfoYear   = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackInfoViews();
            // The flag must be set before showDialog, since onPrepareDialog fills the views only
            // while it is true.
            audio.showingTrackInfo = true;
            // New info opens scrolled to the top rather than at an earlier dialog's position.
            audio.prepareTrackInfoDialog();
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Shows the info dialog with the item's own title and description when its asset can't be opened. */
    static final class ShowTrackInfoRunnable implements Runnable {

        final Audio290763 audio;
        final AudioItem item;

        ShowTrackInfoRunnable(final Audio290763 audio, final AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void run() {
            audio.removeDialog(DIALOG_PROGRESS);

            audio.clearTrackInfo();
            audio.prepareTrackInfoDialog();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackInfoViews();
            audio.showingTrackInfo = true;
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Ends a track-info request that has no item: dismisses the progress dialog and says so. */
    static final class ResetPendingRunnable implements Runnable {

        final Audio290763 audio;

        ResetPendingRunnable(final Audio290763 audio) {
            super();
            this.audio = audio;
        }

        @Override
        public void run() {
            // The progress dialog is dismissed before the toast reports the failure.
            audio.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
