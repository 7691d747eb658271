/*
 * Plays one Playlist at a time. ACTION_* intents arrive in onStartCommand, and play and startTrack
 * build a new MediaPlayer for each track from an asset, from a downloaded copy listed in the
 * audio_cache.dat index, or from the URL itself. The prepared, completion and error callbacks then
 * move the service through PlaybackState. Each state change refreshes the foreground notification
 * and goes out as a local broadcast, beside the track, text, position and error broadcasts. A PLAY
 * for a list the service does not hold is kept pending while its load intent runs. The loaded list
 * returns through the static hooks, which post adopt onto the running instance's main-thread
 * handler.
 */
package com.cyvalor.goodapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/** The app's playback service: plays a Playlist of AudioItems with MediaPlayer. */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Stopped means no player and no foreground notification; Preparing means prepareAsync is
     * pending; Playing and Paused mean a prepared player whose position and duration can be read.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_PLAY = "com.cyvalor.goodapps.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.cyvalor.goodapps.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.cyvalor.goodapps.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.cyvalor.goodapps.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.cyvalor.goodapps.audio.action.NEXT";

    /**
     * An EXTRA_TRACK_INDEX of -1, or none at all, keeps the playlist's current index.
     */
    public static final String EXTRA_TRACK_INDEX = "com.cyvalor.goodapps.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.cyvalor.goodapps.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.cyvalor.goodapps.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.cyvalor.goodapps.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.cyvalor.goodapps.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.cyvalor.goodapps.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.cyvalor.goodapps.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.cyvalor.goodapps.extra.ERROR_MESSAGE";

    /**
     * All broadcasts are local and carry CATEGORY_DEFAULT. STATE_CHANGED carries EXTRA_STATE as
     * the enum name, together with the last player type.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.cyvalor.goodapps.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.cyvalor.goodapps.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.cyvalor.goodapps.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.cyvalor.goodapps.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.cyvalor.goodapps.broadcast.ERROR";

    // The download cache index every screen switches the cache service to.
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the playlist managers' hooks; null while none runs.
    private static volatile AudioService instance;

    /** Errors since the last hand-over; callers reset it to 0. */
    public int errorCount;

    /**
     * The static playlist hooks post adopt through this main-looper handler, so the playlist and
     * the pending request change on the same thread as onStartCommand and the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Set by a transient focus loss or by setAutoResume, and used up by the next focus gain.
     */
    private boolean autoResume;
    private int playerType;
    /**
     * pendingPlaylistId and pendingIndex hold a PLAY that waits for its playlist to be loaded;
     * stop and a cancelled load intent clear the id.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Published last, so a hook that sees the instance finds its broadcast and audio managers
        // already set up.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // A PLAY without a player type keeps the previous one.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Suppose the service holds list A and a PLAY names list B. B is recorded with its
            // index and its load intent is sent, and playback starts only when adopt receives a
            // list with id B. A PLAY with no id, or with id A, plays the held list directly.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not our list (its screen may be gone): have it loaded, play once it is handed over.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try {
                    if (loadIntent != null) {
                        // Without a load intent the request stays pending until some manager hands
                        // over that list.
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the pending request and reports that there is
                    // nothing to play.
                    pendingPlaylistId = null;
                    sendError(getString(R.string.error_no_playlist_to_play));
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS and NEXT always restart through startTrack, even when the current item
            // stays the same, and do nothing without a playlist.
            if (playlist != null) {
                playlist.previous();
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                startTrack(playlist.getCurrentItem());
            }
        }
        // Because the service is START_NOT_STICKY, it is not recreated if its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The static reference is cleared only if no newer instance has already replaced it.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    /** Called by a playlist manager (any thread) when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist loaded) {
        adoptLater(loaded);
    }

    /** Called by a playlist manager (any thread) when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist expanded) {
        adoptLater(expanded);
    }

    private static void adoptLater(final Playlist list) {
        // The instance is read once; a list that arrives while no service runs is dropped.
        final AudioService service = instance;
        if (service != null && list != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(list);
                }
            });
        }
    }

    // Takes a list with the id of ours, keeping the track that plays, or the one a PLAY waits for.
    private void adopt(Playlist list) {
        // Empty lists are ignored, so an empty load can neither replace the held playlist nor
        // satisfy a pending PLAY.
        if (list.size() == 0) {
            return;
        }
        if (list.id != null && list.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = list;
            // pendingIndex is passed as given, so -1 plays the new list's current item.
            play(pendingIndex);
        } else if (playlist != null && list.id != null && list.id.equals(playlist.id)) {
            if (currentItem != null) {
                // A refreshed copy of the held list is pointed at the playing track through
                // indexOf before it replaces the held list; a list with a different id leaves the
                // held one alone.
                list.setCurrentIndex(list.indexOf(currentItem));
            }
            playlist = list;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the track comes straight from its URL rather than from a file. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    /** True once a track is prepared, so its duration and position are known. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        // getPosition, getDuration and seekTo use the player only in Playing or Paused, when it is
        // prepared.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 when no track is prepared or it has none. */
    public int getDuration() {
        int duration = hasTrack() ? player.getDuration() : -1;
        // A duration of zero or less becomes -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public String getNowPlayingText() {
        if (currentItem == null || state == PlaybackState.Stopped) {
            return getString(R.string.no_track);
        }
        return titleOf(currentItem);
    }

    private static String titleOf(AudioItem item) {
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Whether playback resumes by itself when audio focus comes back after a short loss. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    // Plays the track at index, or resumes the paused one when index names it (or is -1).
    private void play(int index) {
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist_to_play));
            return;
        }
        if (index >= 0) {
            // A negative index keeps the playlist's current index.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = playlist.getCurrentItem();
        // Suppose track 2 is paused and PLAY 2 or PLAY -1 arrives: it is the same item, so
        // playback resumes where it stopped. While Playing or Preparing the call does nothing. Any
        // other track, or any track after Stopped, starts from the beginning.
        if (item != null && AudioItem.areSame(item, currentItem) && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        // The old player is released first, so at most one MediaPlayer exists; its late callbacks
        // are then ignored by the mp == player checks.
        releasePlayer();
        currentItem = item;
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The source is chosen in this order. An asset is opened from the app's assets, under
            // the playlist folder. Any other item with an existing downloaded copy plays that
            // file. Anything else streams from its URI, which sets streaming.
            String cachedPath = getCachedPath(item);
            streaming = false;
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(assetPath(item));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The asset descriptor is closed as soon as setDataSource returns.
                afd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // The state becomes Preparing before the text is computed, so getNowPlayingText gives
            // the track title rather than the no-track text; onPrepared later starts playback.
            setState(PlaybackState.Preparing);
            text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
            broadcast(text);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, an unreadable path or a rejected URI ends in fail, which stops
            // playback and reports the track.
            fail();
        }
    }

    private String assetPath(AudioItem item) {
        // With folder music and uri a.mp3 the asset opened is music/a.mp3; an empty or absent
        // folder uses the uri as it is.
        return playlist != null && playlist.folder != null && playlist.folder.length() > 0
                ? playlist.folder + "/" + item.uri : item.uri;
    }

    // The downloaded copy's path when the download cache holds one, else null.
    private static String getCachedPath(AudioItem item) {
        // Only the audio_cache.dat index counts, and only while AudioCacheService holds it in
        // memory.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && item.uri != null && cache.isFileCached(item.uri)) {
            String path = cache.getPath(item.uri);
            // An entry marked cached whose file is gone falls back to streaming.
            if (new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Focus is requested on every start, including the first one from onPrepared.
        requestFocus();
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        // Stopping also cancels a PLAY that waits for its playlist.
        pendingPlaylistId = null;
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has already been released and replaced are ignored.
        if (mp == player) {
            resume();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        AudioItem next = null;
        if (playlist != null) {
            // The playlist picks the next item from the advance reason; a null item ends playback.
            playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
            next = playlist.getCurrentItem();
        }
        if (next == null) {
            stop();
        } else if (next == currentItem) {
            player.seekTo(0);
            player.start();
        } else {
            startTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        errorCount++;
        // The message names the failed track by its title or URI, and is empty when there is no
        // current item.
        String title = currentItem != null ? titleOf(currentItem) : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.error_playing_track, title));
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Suppose a call takes focus transiently while playing: playback pauses and autoResume
            // becomes true, so AUDIOFOCUS_GAIN resumes it. A permanent AUDIOFOCUS_LOSS pauses with
            // autoResume false, so playback stays paused.
            if (autoResume && state == PlaybackState.Paused) {
                resume();
            }
            // autoResume is cleared on every gain, so an old transient loss cannot resume a later
            // pause.
            autoResume = false;
        } else if (state == PlaybackState.Playing) {
            pause();
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void requestFocus() {
        if (audioManager != null) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (newState == PlaybackState.Stopped) {
            if (audioManager != null) {
                // Stopped gives up focus and leaves the foreground, which removes the
                // notification; every other state posts the notification again so that its icon
                // and text follow the state.
                audioManager.abandonAudioFocus(this);
            }
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    // Shows what plays; a tap reopens the playlist's screen (its id is the activity's class name).
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.id != null) {
            // playlist.id must be an activity class name in this app for the tap to open a screen;
            // that screen also receives a fromNotification extra set to true.
            Intent open = new Intent().setClassName(this, playlist.id);
            open.putExtra("fromNotification", true);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras on each rebuild; FLAG_IMMUTABLE exists only from API 23 (M).
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
