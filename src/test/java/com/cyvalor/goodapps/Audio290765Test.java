/*
 * Covers the Audio290765 screen, a three-row list with no feed, through Robolectric; setUp starts
 * both audio services and launches a screen for each test. Actions here are followed by Host.run
 * and their results asserted at once, rather than polled. Every launched controller is kept, so
 * tearDown can destroy each one, then shut both services down and reset DataSource. Context-menu
 * entries are named by their group constants. The services a screen starts are read from
 * Robolectric's queue through started.
 */
package com.cyvalor.goodapps;

import static com.cyvalor.goodapps.Host.contextEntry;
import static com.cyvalor.goodapps.Host.row;
import static com.cyvalor.goodapps.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio290765Test {

    /**
     * The remote row's address, compared with the service's current uri and used as the cache key.
     */
    private static final String REMOTE = "http://media.example.org/audio/talk-290765.mp3";
    // The screen's context-menu groups.
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int DELETE_DOWNLOAD = 19;

    /**
     * Every controller that launch made, in order; the download test takes the first one out when
     * it stops that screen by hand.
     */
    private final List<ActivityController<Audio290765>> started = new ArrayList<>();
    private Application app;
    private Audio290765 screen;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AudioCacheService.registerCache("audio_cache.dat", null);
        Host.start(AudioService.class, AudioCacheService.class);
        service = Host.service(AudioService.class);
        // Each test starts from a screen already launched and run.
        screen = launch();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the screens must let go of its receivers.
        for (ActivityController<Audio290765> controller : started) {
            controller.pause().stop().destroy();
        }
        Host.service(AudioCacheService.class).onDestroy();
        service.onDestroy();
        Host.stopHttp();
        // Drops the transform that the track-info test installs.
        DataSource.reset();
    }

    private Audio290765 launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio290765.class);
        ActivityController<Audio290765> controller = Robolectric.buildActivity(Audio290765.class, launch).setup();
        // Recorded before the run, so tearDown destroys this screen even if a later step fails.
        started.add(controller);
        // Host.run comes before returning, so tests can assert on the new screen at once.
        Host.run();
        return controller.get();
    }

    private void click(int id) {
        // Followed by Host.run so the service's reaction can be asserted directly, without
        // waitFor.
        screen.findViewById(id).performClick();
        Host.run();
    }

    /** Long-presses the row and picks its context-menu entry of that group. */
    private void pick(int position, int group) {
        // A false return means the screen did not handle the entry, and the test fails here rather
        // than later.
        assertTrue(screen.onContextItemSelected(contextEntry(screen, position, group)));
    }

    /**
     * Takes started-service intents off Robolectric's queue until one targets serviceClass and
     * returns it; intents for other classes are discarded, and null means none was queued. Because
     * the queue is consumed, a second call sees only services started after the match.
     */
    private Intent started(Class<?> serviceClass) {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void opensWithItsTracksAutoplaysTheFirstAndPlaysATappedOne() {
        // Three rows, the first being the bundled asset.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tuning Tone 65", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        // A fresh launch plays the first track, the bundled asset.
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // No feed or remote list to expand: no refresh item.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));

        // Row 1 is the remote talk; a tap plays it, and its total time reads 0:10.
        row(screen, 1).performClick();
        Host.run();
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        assertEquals(service.getNowPlayingText(), text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Opened again from the launcher, the screen lets the playing track go on.
        launch();
        // The new launch is also kept in started, so tearDown destroys it.
        assertEquals(REMOTE, service.getCurrentItem().uri);
    }

    @Test
    public void pausePlayNextPreviousAndStopActOnTheService() {
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        // next goes from index 0 to 1 and prev returns to 0.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.run();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeAndAreRemembered() {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The first repeat tap gives ONE_TRACK and the second ALL_TRACKS, whose toast is checked.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // The next start of the screen shows the stored modes in its menu.
        screen = launch();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The toolbar's menu is prepared by hand before its submenus are read for checked items.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());

        // The submenus' off entries reset both modes.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void shareSendsTheNowPlayingTextAndATracksLine() {
        row(screen, 1).performClick();
        Host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For the remote track the address follows the formatted listening_to text after a space;
        // the asset shared from row 0 gets its title alone.
        assertEquals(screen.getString(R.string.listening_to, service.getNowPlayingText()) + " " + REMOTE,
                share.getStringExtra(Intent.EXTRA_TEXT));

        pick(0, SHARE);
        assertEquals(screen.getString(R.string.listening_to, "Tuning Tone 65"),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndTheAssetsTags() {
        // Row 2 is the live stream. From 12,1,30,100,9,128,Song 65 the status shows listeners
        // built from 12 and 9 and a bitrate of 128, and the title ends with the last field.
        Host.http("/7.html", 200, "text/html", "<html><body>12,1,30,100,9,128,Song 65</body></html>".getBytes());
        pick(2, TRACK_INFO);
        Host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Song 65"));
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // The status text is the failure message, so a mismatch shows what was displayed.
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the positive button lets the dismissal finish before isShowing is checked.
        Host.idle();
        assertFalse(dialog.isShowing());

        // Any asset opened here reads the tags given to "asset". (A new screen: Robolectric
        // prepares a managed dialog only when it creates it.)
        screen = launch();
        // Every descriptor maps to the key "asset", so the bundled track reports the artist and
        // year added below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist 65");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1965");
        pick(0, TRACK_INFO);
        Host.run();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tuning Tone 65", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist 65", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("1965", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // No album tag was added, so that line is hidden, as is the stream status for an asset.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aSoundReachesSetRingtoneServiceAndALiveStreamIsRefused() {
        // Permission and mounted storage come first, so the NOTIFICATION entry proceeds to start
        // the service.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(0, NOTIFICATION);
        Intent set = started(SetRingtoneService.class);
        assertNotNull(set);
        // 2 is RingtoneManager.TYPE_NOTIFICATION, the type the NOTIFICATION group asks for.
        assertEquals(2, set.getIntExtra("com.cyvalor.goodapps.SetRingtoneService.RINGTONE_TYPE", 0));
        AudioItem item = set.getParcelableExtra("com.cyvalor.goodapps.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Tuning Tone 65", item.title);
        assertEquals("Audio290765", set.getStringExtra("com.cyvalor.goodapps.SetRingtoneService.AUDIO_FOLDER"));

        // On the stream row, ALARM starts no SetRingtoneService, so started drains the queue and
        // returns null.
        pick(2, ALARM);
        assertNull(started(SetRingtoneService.class));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadEntriesReachTheCacheService() {
        Host.http("/audio/talk-290765.mp3", 200, "audio/mpeg", new byte[] {'I', 'D', '3', 4, 0, 0});
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // DOWNLOAD on row 1 puts the served body into the cache; Host.run lets it finish before
        // the check.
        pick(1, DOWNLOAD);
        Host.run();
        assertTrue(cache.getCacheItem(REMOTE).cached);

        // The screen lets go of both services when it stops; started again, it binds the cache and
        // finds the copy gone.
        assertTrue(new File(cache.getCacheFilePath(cache.getCacheItem(REMOTE).fileName)).delete());
        // Removed from started because it is destroyed here, so tearDown does not destroy it a
        // second time.
        ActivityController<Audio290765> first = started.remove(0);
        first.pause().stop();
        // Stopping releases both service connections, AudioService and AudioCacheService.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        first.destroy();
        screen = launch();
        // The new screen's start finds the file gone, and the cache marks the item as not cached.
        assertFalse(cache.getCacheItem(REMOTE).cached);

        // Download and play: the service plays the track once its copy is in the cache.
        pick(1, DOWNLOAD_AND_PLAY);
        // After the run the copy is cached again and the service is playing the remote track.
        Host.run();
        assertTrue(cache.getCacheItem(REMOTE).cached);
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // DELETE_DOWNLOAD removes the cached copy, so the item reads as not cached.
        pick(1, DELETE_DOWNLOAD);
        Host.run();
        assertFalse(cache.getCacheItem(REMOTE).cached);
    }
}
