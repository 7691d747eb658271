/*
 * Drives the Audio290767 screen through Robolectric against AudioService and AudioCacheService
 * instances started by Host, with Host's local HTTP server serving the stream status page and the
 * downloadable track. The playlist comes from the screen's own arrays, so no M3U is served and the
 * list has three rows. Each test calls launch() itself instead of relying on a @Before method.
 * This lets a test seed shared preferences before the screen starts. Tests act through buttons,
 * menus and context entries, then check the service, toasts, started intents and dialogs; tearDown
 * stops the server and resets the descriptor transform.
 */
package com.cyvalor.goodapps;

import static com.cyvalor.goodapps.Host.contextEntry;
import static com.cyvalor.goodapps.Host.row;
import static com.cyvalor.goodapps.Host.text;
import static com.cyvalor.goodapps.Host.waitFor;
import static com.cyvalor.goodapps.Host.infoDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Screen Audio290767 as the launcher starts it, with the host running the services it uses. */
@RunWith(RobolectricTestRunner.class)
public class Audio290767Test {

    private static final String TALK = "http://media.example.org/audio/talk-290767.mp3";
    /**
     * Stream status page: the assertions read the first and fifth fields as listener counts (7 and
     * 5), the sixth as bitrate (96) and the last as the song title.
     */
    private static final String STATUS_PAGE = "<html><body>7,1,30,200,5,96,Night Drive</body></html>";
    /**
     * Row positions of the three tracks built from the screen's arrays.
     */
    private static final int ASSET = 0, FILE = 1, STREAM = 2;

    /**
     * Created per test instance, because JUnit builds a new instance for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio290767> controller;
    private Audio290767 screen;
    private AudioService service;
    private AudioCacheService cache;

    /** Launches the screen; the audio service gets every binding but the cache's own. */
    private void launch() {
        Host.start(AudioCacheService.class, AudioService.class);
        cache = Host.service(AudioCacheService.class);
        service = Host.service(AudioService.class);
        Intent bindCache = new Intent("com.cyvalor.goodapps.AudioCache.action.START", null, app, AudioCacheService.class);
        // Only this exact bind intent returns the cache's binder; the audio service answers all
        // other bindings.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio290767.class);
        controller = Robolectric.buildActivity(Audio290767.class, launch).setup();
        screen = controller.get();
        // Only Host.run, with no wait for playback, because a test without a loaded playlist never
        // starts playing.
        Host.run();
    }

    @After
    public void tearDown() {
        Host.stopHttp();
        DataSource.setFileDescriptorTransform((fd, offset) -> fd.toString() + offset);
    }

    @Test
    public void opensWithItsTracksPlaysTheFirstAndATappedOne() {
        launch();
        waitFor(() -> service.isPlaying());
        assertEquals("Tuning Tone 67", service.getCurrentItem().title);
        assertEquals("Live Radio 67", ((TextView) row(screen, STREAM).findViewById(R.id.row_title)).getText().toString());
        // Built from its arrays, the playlist has nothing to refresh.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));

        row(screen, FILE).performClick();
        waitFor(() -> service.isPlaying() && TALK.equals(service.getCurrentItem().uri));
        assertEquals(service.getNowPlayingText(), text(screen, R.id.track_title));
        // The total time is read from the played track once it starts.
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Opened again from the launcher, the screen lets the playing track go on.
        ActivityController<Audio290767> again = Robolectric.buildActivity(Audio290767.class, screen.getIntent()).setup();
        Host.run();
        assertEquals(TALK, service.getCurrentItem().uri);
        // The extra activity is torn down so it does not outlive the test.
        again.pause().stop().destroy();
    }

    @Test
    public void playPauseNextPreviousAndStopActOnTheService() {
        launch();
        waitFor(() -> service.isPlaying());
        screen.findViewById(R.id.pause).performClick();
        waitFor(() -> service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Play resumes from pause, and the play button hides again.
        screen.findViewById(R.id.play).performClick();
        waitFor(() -> service.isPlaying());

        screen.findViewById(R.id.next).performClick();
        waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == FILE);
        screen.findViewById(R.id.prev).performClick();
        waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == ASSET);

        shadowOf(screen).clickMenuItem(R.id.stop);
        waitFor(() -> service.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        // After a stop, the play button is shown again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeAndAreRemembered() {
        launch();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        // The first repeat tap announces that the current song repeats; the second reaches
        // ALL_TRACKS.
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        controller.recreate();
        screen = controller.get();
        Host.run();
        // Both menu checks must survive recreation; Host.run above lets the new activity's pending
        // work finish first.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        // The third tap turns repeat off; the submenu sets the modes as well.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareSendsTheNowPlayingTextAndARowsTrack() {
        launch();
        waitFor(() -> service.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, service.getNowPlayingText()),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // A remote track is shared with its address, an asset without.
        contextItem(FILE, 4);
        assertEquals(screen.getString(R.string.listening_to, "Morning Talk 67 " + TALK),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextItem(ASSET, 4);
        // The asset is shared by title alone, with no address.
        assertEquals(screen.getString(R.string.listening_to, "Tuning Tone 67"),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStreamsValuesAndTheAssetsTags() {
        launch();
        Host.http("/7.html", 200, "text/html", STATUS_PAGE.getBytes());
        // Context entry 6 opens track info; for the stream it fetches /7.html from the Host
        // server.
        contextItem(STREAM, 6);
        Dialog info = infoDialog();
        // The title field holds the stream title, a blank line, then the song title from the
        // page's last field.
        assertEquals("Live Radio 67" + System.lineSeparator() + System.lineSeparator() + "Night Drive",
                text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status.contains(screen.getString(R.string.metadata_current_listeners, 7, 5)));
        assertTrue(status.contains(screen.getString(R.string.metadata_bitrate, 96)));
        // A stream has no artist tag, so that row is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        info.dismiss();

        // Maps every descriptor to "tone", so the artist and year registered next are what the
        // retriever returns for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        ShadowMediaMetadataRetriever.addMetadata("tone", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("tone", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        contextItem(ASSET, 6);
        info = infoDialog();
        assertEquals("Tuning Tone 67", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("2020", text(info, R.id.year_text));
        // No album was registered, so its row is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        // The description comes from the asset's own entry, not from its tags.
        assertEquals("A short tone bundled with the app.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aStreamWithoutAStatusPageShowsTheItemAndIsNotAskedAgain() {
        launch();
        // A page without the comma-separated fields counts as no status page.
        Host.http("/7.html", 200, "text/html", "<html><body>Not here</body></html>".getBytes());
        contextItem(STREAM, 6);
        Dialog info = infoDialog();
        assertEquals("Live Radio 67", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        // The failed stream is remembered: a status page that appears later is not fetched.
        Host.http("/7.html", 200, "text/html", STATUS_PAGE.getBytes());
        contextItem(STREAM, 6);
        info = infoDialog();
        assertEquals("Live Radio 67", text(info, R.id.title_text));
    }

    @Test
    public void settingARingtoneReachesSetRingtoneServiceAndALiveStreamIsRefused() {
        launch();
        // Mounted storage and the write permission are set first, so neither of them is what
        // decides the outcome of the requests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Context entry 2 asks for a notification sound; the service start is recorded at once, so
        // Host is not run.
        screen.onContextItemSelected(contextEntry(screen, ASSET, 2));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // Extras are read by their literal key strings, so a renamed key breaks this test.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                started.getIntExtra("com.cyvalor.goodapps.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Audio290767", started.getStringExtra("com.cyvalor.goodapps.SetRingtoneService.AUDIO_FOLDER"));
        AudioItem item = started.getParcelableExtra("com.cyvalor.goodapps.SetRingtoneService.AUDIO_ITEM");
        // The item passed on is the asset itself, identified by its file name.
        assertEquals("tone.wav", item.uri);

        // Context entry 3 asks for an alarm sound; a live stream is refused with a toast.
        contextItem(STREAM, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDownloadEntriesReachTheCacheService() {
        launch();
        Host.http("/audio/talk-290767.mp3", 200, "audio/mpeg", new byte[] {'I', 'D', '3', 4, 0, 0});
        // Entry 12 downloads the track and entry 19 removes it from the cache.
        contextItem(FILE, 12);
        waitFor(() -> cache.isCached(TALK));
        contextItem(FILE, 19);
        waitFor(() -> !cache.isCached(TALK));

        // Download and play: the finished download starts the track.
        contextItem(FILE, 11);
        waitFor(() -> cache.isCached(TALK) && service.isPlaying() && TALK.equals(service.getCurrentItem().uri));
    }

    @Test
    public void onStartTheCacheSyncDropsAFileThatIsGone() {
        launch();
        Host.http("/audio/talk-290767.mp3", 200, "audio/mpeg", new byte[] {'I', 'D', '3', 4, 0, 0});
        contextItem(FILE, 12);
        waitFor(() -> cache.isCached(TALK));
        // The file is deleted behind the cache's back, leaving a stale cached flag.
        assertTrue(new File(cache.getCachePath(TALK)).delete());

        // Stop then start is enough: the screen syncs the cache in onStart and drops the flag of
        // the missing file.
        controller.stop().start();
        waitFor(() -> !cache.isCached(TALK));
    }

    @Test
    public void withoutAPlaylistNextShowsItsMessage() {
        // A load that never finished leaves its status behind; the screen then waits for it.
        app.getSharedPreferences("com.cyvalor.goodapps.Audio290767.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        launch();
        // With no playlist, next shows error_no_playlist and playback never starts.
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertFalse(service.isPlaying());
    }

    /** Long-presses a row, picks its context-menu entry of that group and runs the host. */
    private void contextItem(int position, int group) {
        // Runs Host after the pick, so the entry's queued work, such as fetches, finishes before
        // the assertions.
        screen.onContextItemSelected(contextEntry(screen, position, group));
        Host.run();
    }
}
