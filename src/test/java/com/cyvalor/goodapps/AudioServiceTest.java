/*
 * Tests AudioService through start intents and direct calls, with MediaPlayer replaced by
 * Robolectric's shadow. The media info provider gives every source a ten-second length, schedules
 * an error at one second for BROKEN and records each source it is asked for. A local receiver
 * turns the state, position and error broadcasts into strings in order, and expect() compares them
 * and clears the list. Host.run and elapse advance the main looper so that playback, completion
 * and errors happen without real waiting.
 */
package com.cyvalor.goodapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ID = "com.cyvalor.goodapps.Audio290762";
    private static final String REMOTE = "http://example.org/audio/show.mp3";
    private static final String BROKEN = "http://example.org/broken.mp3";

    private Application app;
    private AudioService service;
    // States, positions and errors broadcast, in order; drained by expect().
    private final List<String> events = new ArrayList<>();
    /**
     * Every data source the player was asked to open, in order; used to tell the remote address
     * from the cached copy.
     */
    private final List<DataSource> sources = new ArrayList<>();

    @Before
    public void setUp() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
            // BROKEN plays for one second and then reports MEDIA_ERROR_UNKNOWN.
            if (source.equals(DataSource.toDataSource(BROKEN))) {
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        service = Host.service(AudioService.class);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A state broadcast is recorded by its state name, a seek as "position N" and
                // anything else as "error" plus its message.
                events.add(intent.hasExtra(AudioService.EXTRA_STATE) ? intent.getStringExtra(AudioService.EXTRA_STATE)
                        : intent.hasExtra(AudioService.EXTRA_SEEK_POSITION)
                        ? "position " + intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1)
                        : "error " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
    }

    private static Playlist playlist(String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + (i + 1);
            // Addresses starting with "http" become remote "file" tracks and everything else
            // becomes an asset. Titles count from one, so index 1 is "Track 2".
            types[i] = files[i].startsWith("http") ? "file" : "asset";
        }
        return new Playlist.PlaylistExpander(ID, "Audio290762/playlist")
                .addTracks(files, titles, new String[files.length], types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // Actions that need no track get -1.
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        app.startService(intent);
        Host.run();
    }

    private void expect(String... expected) {
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    private static void elapse(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsPausesMovesSeeksAndStops() {
        Playlist list = playlist("tone.wav", "tone.wav");
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        expect("Preparing", "Playing");
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(10000, service.getDuration());
        assertFalse(service.isStreaming());

        // The notification reopens the playlist's screen, saying where it comes from.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification names the playlist's screen by its playlist ID.
        assertEquals(ID, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        expect("Paused");
        send(service.getPlayAction(), 0);
        expect("Playing");
        send(service.getNextAction(), -1);
        expect("Preparing", "Playing");
        assertEquals(1, list.getCurrentIndex());
        assertEquals("Track 2", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        expect("Preparing", "Playing");
        assertEquals("Track 1", service.getCurrentItem().title);

        service.seekTo(4000);
        Host.idle();
        // A seek broadcasts the new position once.
        expect("position 4000");
        // The player's clock may move on a few milliseconds while the broadcast is delivered.
        assertEquals(4000, service.getPosition(), 100);

        send(service.getStopAction(), -1);
        expect("Stopped");
        assertFalse(service.hasTrack());
        // With no track, the position reads -1 and the now-playing text falls back to no_track.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void finishedTrackMovesOnByRepeatMode() {
        Playlist list = playlist("tone.wav", "tone.wav");
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        // 10001 ms is just past the ten-second length. Track 1 completes and repeat is off, so
        // track 2 is prepared and played.
        elapse(10001);
        expect("Preparing", "Playing", "Preparing", "Playing");
        assertEquals(1, list.getCurrentIndex());
        elapse(10001);
        // At the end of the last track with repeat off, playback stops instead of wrapping.
        expect("Stopped");

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        elapse(10001);
        // ONE_TRACK prepares the same index again once it completes.
        expect("Preparing", "Playing");
        assertTrue(service.isPlaying());
        assertEquals(1, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        elapse(10001);
        expect("Preparing", "Playing");
        // ALL_TRACKS wraps from the last index, 1, to 0.
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void failingSourceSendsError() {
        service.setPlaylist(playlist("missing.wav", BROKEN));
        send(service.getPlayAction(), 0);
        // The missing asset fails before any Preparing broadcast: only Stopped and an error naming
        // the track are sent.
        expect("Stopped", "error " + app.getString(R.string.error_playing_track, "Track 1"));
        assertEquals(1, service.errorCount);

        // A stream that fails while playing.
        send(service.getPlayAction(), 1);
        assertTrue(service.isStreaming());
        // BROKEN's scheduled error fires at one second, after it has already reached Playing.
        elapse(1000);
        expect("Preparing", "Playing", "Stopped", "error " + app.getString(R.string.error_playing_track, "Track 2"));
        assertEquals(2, service.errorCount);
        assertTrue(service.isStopped());
    }

    @Test
    public void remoteTrackPlaysFromTheDownloadedCopyElseFromItsUrl() throws Exception {
        service.setPlaylist(playlist(REMOTE));
        send(service.getPlayAction(), 0);
        // Nothing is cached yet, so the remote track is played from its URL.
        assertTrue(service.isStreaming());

        AudioCacheMap cache = new AudioCacheMap(null);
        AudioCacheMap.setDirectory(app.getCacheDir().getPath());
        File copy = new File(cache.createPath(REMOTE));
        new FileOutputStream(copy).close();
        cache.setPath(REMOTE, copy.getPath());
        cache.setCached(REMOTE, true);
        // Registered under the shared index name, so the service finds the copy when it looks up
        // REMOTE.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            send(service.getStopAction(), -1);
            send(service.getPlayAction(), 0);
            assertFalse(service.isStreaming());
            // First the URL from the earlier play, then the local copy, and nothing in between.
            assertEquals(Arrays.asList(DataSource.toDataSource(REMOTE), DataSource.toDataSource(copy.getPath())), sources);
        } finally {
            // The registry is static; unregistering keeps the entry from leaking into other tests.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void playOfAnUnheldPlaylistLoadsItThenPlays() {
        service.setPlaylist(playlist("tone.wav"));
        Intent load = new Intent("load", null, app, Audio290762_PlaylistManager.class);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        // The play names a playlist the service does not hold, together with a pending intent that
        // loads it.
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, ID + "Other");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // The service fires the load intent and waits, stopped, instead of playing its current
        // list.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Another list is loaded meanwhile: not the one waited for.
        AudioService.onPlaylistLoaded(playlist("tone.wav", "tone.wav"));
        Host.idle();
        assertTrue(service.isStopped());

        Playlist other = new Playlist.PlaylistExpander(ID + "Other", "Audio290762/playlist")
                .addTracks(new String[] {"tone.wav", "tone.wav"}, new String[] {"A", "B"},
                        new String[2], new String[] {"asset", "asset"}).build();
        AudioService.onPlaylistLoaded(other);
        Host.idle();
        expect("Preparing", "Playing");
        assertEquals(other, service.getPlaylist());
        // Index 1 of the loaded list is played, which is why its second title, "B", is current.
        assertEquals("B", service.getCurrentItem().title);
    }
}
