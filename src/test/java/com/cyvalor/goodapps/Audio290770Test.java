/*
 * Drives the Audio290770 screen end to end under Robolectric: each test starts the audio and cache
 * services through Host, launches the screen from a launcher intent, and then acts on it through
 * clicks, menus and context entries while reading the results back from the services, the views,
 * toasts and started intents. setUp serves the screen's PLS list before anything runs, so on
 * launch the list already expands to the built-in tracks plus the PLS entry. Host.run and waitFor
 * let background work and the main looper settle between an action and its assertions. tearDown
 * stops the HTTP stubs and resets the static file-descriptor transform that one test changes.
 */
package com.cyvalor.goodapps;

import static com.cyvalor.goodapps.Host.contextEntry;
import static com.cyvalor.goodapps.Host.row;
import static com.cyvalor.goodapps.Host.text;
import static com.cyvalor.goodapps.Host.waitFor;
import static com.cyvalor.goodapps.Host.infoDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Screen Audio290770 started as the launcher does, its PLS list expanded, with the host running its services. */
@RunWith(RobolectricTestRunner.class)
public class Audio290770Test {

    /**
     * A remote file: Host.http serves its path in the download tests, and share appends this
     * address after the title.
     */
    private static final String TALK = "http://media.example.org/audio/talk-290770.mp3";
    private static final String LIVE = "http://radio.example.org:8000/live70";
    /**
     * Row positions in the expanded list: three built-in tracks, then the entry read from the PLS.
     * The tests also use them as context-menu item ids and as playlist indexes.
     */
    private static final int ASSET = 0, FILE = 1, STREAM = 2, LISTED = 3;

    private Application app;
    private ActivityController<Audio290770> controller;
    private Audio290770 screen;
    private AudioService service;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Served before every launch, because the screen expands its list while it starts;
        // refreshExpandsTheListAgainWithItsSpinner replaces it with a two-entry list.
        pls("Valley FM");
    }

    /** Launches the screen; the audio service gets every binding but the cache's own. */
    private void launch() {
        Host.start(AudioCacheService.class, AudioService.class);
        cache = Host.service(AudioCacheService.class);
        service = Host.service(AudioService.class);
        // Robolectric returns this binder only when the screen's bind intent matches this one in
        // action and component.
        Intent bindCache = new Intent("com.cyvalor.goodapps.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio290770.class);
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // would.
        controller = Robolectric.buildActivity(Audio290770.class, launch).setup();
        screen = controller.get();
        // Lets the bindings and the list loading the screen started finish before any test reads
        // the screen.
        Host.run();
    }

    @After
    public void tearDown() {
        Host.stopHttp();
        // The transform is static Robolectric state, and the track-info test maps every descriptor
        // to "tone". Restoring a transform keyed by descriptor and offset keeps later tests from
        // sharing that metadata.
        DataSource.setFileDescriptorTransform((fd, offset) -> fd.toString() + offset);
    }

    @Test
    public void opensWithTheExpandedListPlaysTheFirstAndATappedOne() {
        launch();
        waitFor(() -> service.isPlaying());
        // 4 rows: the three built-in tracks plus the single "Valley FM" entry from setUp's PLS.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Valley FM", ((TextView) row(screen, LISTED).findViewById(R.id.row_title)).getText().toString());
        // The screen starts the first row, the asset, on its own when it opens.
        assertEquals("Tuning Tone 70", service.getCurrentItem().title);

        row(screen, FILE).performClick();
        waitFor(() -> service.isPlaying() && TALK.equals(service.getCurrentItem().uri));
        assertEquals(service.getNowPlayingText(), text(screen, R.id.track_title));
        // The total time is shown as minutes and seconds; a ten-second track reads "0:10".
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Rotated while the manager loads the list again: the list it holds shows meanwhile.
        app.getSharedPreferences("com.cyvalor.goodapps.Audio290770.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        controller.recreate();
        screen = controller.get();
        // Even with the status left at LOADING, the recreated screen shows the four rows the
        // manager already holds instead of an empty list.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void pausePlayNextPreviousAndStopActOnTheService() {
        launch();
        waitFor(() -> service.isPlaying());
        screen.findViewById(R.id.pause).performClick();
        waitFor(() -> service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // 8 × 125 ms covers about a second. While paused the time label blinks, so both VISIBLE
        // and INVISIBLE are seen.
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), timeLabelOverASecond());
        screen.findViewById(R.id.play).performClick();
        waitFor(() -> service.isPlaying());
        // While playing, the label stays steadily visible.
        assertEquals(Collections.singleton(View.VISIBLE), timeLabelOverASecond());

        screen.findViewById(R.id.next).performClick();
        // Next moves from row 0 to row 1, and previous moves back to 0; the index is read from the
        // service's playlist.
        waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == FILE);
        screen.findViewById(R.id.prev).performClick();
        waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == ASSET);

        shadowOf(screen).clickMenuItem(R.id.stop);
        waitFor(() -> service.isStopped());
        // Stopping resets the shown position and brings back the play button.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** The time label's visibilities seen while the main looper runs for about a second. */
    private Set<Integer> timeLabelOverASecond() {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            // Advances the main looper's clock so the screen's timed updates run without waiting
            // in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(125));
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void shuffleAndRepeatChangeAndAreRemembered() {
        launch();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Each tap of an indicator both changes the service's mode and confirms the change with a
        // toast.
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        controller.recreate();
        screen = controller.get();
        Host.run();
        // After recreation, the options menu's checked items are rebuilt from the modes the
        // service still holds.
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
        // Share from the options menu sends an ACTION_SEND chooser text built from the service's
        // now-playing text.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, service.getNowPlayingText()),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // A remote track is shared with its address, an asset without.
        contextItem(FILE, 4);
        assertEquals(screen.getString(R.string.listening_to, "Morning Talk 70 " + TALK),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextItem(ASSET, 4);
        assertEquals(screen.getString(R.string.listening_to, "Tuning Tone 70"),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStreamsValuesAndTheAssetsTags() {
        launch();
        // A Shoutcast-style status page. Among its comma-separated values, the assertions below
        // expect 7 and 5 as listener counts, 96 as bitrate and "Night Drive" as the song title.
        Host.http("/7.html", 200, "text/html",
                "<html><body>7,1,30,200,5,96,Night Drive</body></html>".getBytes());
        // Group 6 opens track info for the stream row, which makes the screen fetch the status
        // page before it shows the dialog.
        contextItem(STREAM, 6);
        Dialog info = infoDialog();
        // The stream's title and the current song are joined by two line breaks.
        assertEquals("Live Radio 70" + System.lineSeparator() + System.lineSeparator() + "Night Drive",
                text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(status.contains(screen.getString(R.string.metadata_current_listeners, 7, 5)));
        assertTrue(status.contains(screen.getString(R.string.metadata_bitrate, 96)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // button1 is the dialog's positive button; it closes this dialog so infoDialog() later
        // finds the next one.
        shadowOf(info).clickOn(android.R.id.button1);
        Host.run();

        // Every asset descriptor now turns into the data source "tone", so the metadata added
        // under that key reaches the asset's dialog.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        ShadowMediaMetadataRetriever.addMetadata("tone", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("tone", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        contextItem(ASSET, 6);
        info = infoDialog();
        assertEquals("Tuning Tone 70", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("A short tone bundled with the app.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The screen clears the item it held for the dialog once the dialog is built.
        assertEquals(null, screen.pendingItem);
    }

    @Test
    public void aStreamWithoutAStatusPageShowsTheItemAndIsNotAskedAgain() {
        launch();
        // A page without the comma-separated values counts as no status page.
        Host.http("/7.html", 200, "text/html", "<html><body>Not here</body></html>".getBytes());
        contextItem(STREAM, 6);
        Dialog info = infoDialog();
        assertEquals("Live Radio 70", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The failed stream's address is kept on the screen.
        assertEquals(LIVE, screen.lastBadUri);
        shadowOf(info).clickOn(android.R.id.button1);
        Host.run();

        // A status page that appears later is not fetched for the stream that failed.
        Host.http("/7.html", 200, "text/html", "<html><body>7,1,30,200,5,96,Night Drive</body></html>".getBytes());
        contextItem(STREAM, 6);
        // The title stays plain even though the page now has values, because the screen does not
        // ask again for the stream recorded in lastBadUri.
        assertEquals("Live Radio 70", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoWithoutAnItemShowsItsMessage() {
        launch();
        // The track-info dialog is requested directly, with no row picked first, so there is no
        // item to show.
        screen.showDialog(3);
        Host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingANotificationSoundReachesSetRingtoneService() {
        launch();
        // Both a mounted external storage and the write permission are set up before the entry is
        // picked, since a ringtone file is involved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 2 is the notification-sound entry on row 0; the screen hands the work to
        // SetRingtoneService through a started intent.
        screen.onContextItemSelected(entry(ASSET, 2));
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals("Audio290770", started.getStringExtra("com.cyvalor.goodapps.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                started.getIntExtra("com.cyvalor.goodapps.SetRingtoneService.RINGTONE_TYPE", -1));
        AudioItem item = started.getParcelableExtra("com.cyvalor.goodapps.SetRingtoneService.AUDIO_ITEM");
        // The asset's uri is its file name.
        assertEquals("tone.wav", item.uri);

        // A live stream is refused with a message.
        contextItem(STREAM, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDownloadEntriesReachTheCacheService() {
        launch();
        // The body starts with an ID3 header so it is accepted as audio; AudioCacheServiceTest
        // shows an HTML body ending in ERROR.
        Host.http("/audio/talk-290770.mp3", 200, "audio/mpeg", new byte[] {'I', 'D', '3', 4, 0, 0});
        contextItem(FILE, 12);
        waitFor(() -> cache.isCached(TALK));
        contextItem(FILE, 19);
        waitFor(() -> !cache.isCached(TALK));

        // Download and play: the finished download starts the track.
        contextItem(FILE, 11);
        waitFor(() -> cache.isCached(TALK) && service.isPlaying() && TALK.equals(service.getCurrentItem().uri));
    }

    @Test
    public void cancellingADownloadGoesThroughTheBoundCacheService() {
        launch();
        // Group 12 starts a download and group 13 cancels it; neither call goes through Host.run,
        // so both requests are still queued.
        screen.onContextItemSelected(entry(FILE, 12));
        screen.onContextItemSelected(entry(FILE, 13));
        boolean cancelled = false;
        // Drains every recorded start, the bind and download starts included, and looks for the
        // FileDownloader cancel among them.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            cancelled |= "com.cyvalor.goodapps.FileDownloader.action.CANCEL".equals(started.getAction());
        }
        assertTrue(cancelled);
    }

    @Test
    public void onStartTheCacheSyncDropsAFileThatIsGone() {
        launch();
        Host.http("/audio/talk-290770.mp3", 200, "audio/mpeg", new byte[] {'I', 'D', '3', 4, 0, 0});
        contextItem(FILE, 12);
        waitFor(() -> cache.isCached(TALK));
        // Removes the cached file without telling the cache, so only the sync can notice it.
        assertTrue(new File(cache.getCachePath(TALK)).delete());

        // Stopping and starting the screen again is what triggers the cache sync.
        controller.stop().start();
        waitFor(() -> !cache.isCached(TALK));
    }

    @Test
    public void refreshExpandsTheListAgainWithItsSpinner() {
        launch();
        waitFor(() -> service.isPlaying());
        // The PLS now has two entries, so a refresh gives 3 built-in rows + 2 = 5.
        pls("Valley FM", "Valley Talk");
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view, the spinner, is expanded at once and collapsed only when
        // the new list has arrived.
        assertTrue(refresh.isActionViewExpanded());
        RecyclerView list = screen.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void withoutAPlaylistNextAndShareShowTheirMessage() {
        // A load that never finished leaves its status behind; the screen of a new process, whose
        // manager holds no list, then waits for it.
        Audio290770_PlaylistManager.setCurrentPlaylist(null);
        app.getSharedPreferences("com.cyvalor.goodapps.Audio290770.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        launch();
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Share on row 1 also fails without a list, and no track is started.
        screen.onContextItemSelected(entry(FILE, 4));
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertFalse(service.isPlaying());
    }

    private static void pls(String... titles) {
        StringBuilder list = new StringBuilder("[playlist]\n");
        for (int i = 1; i <= titles.length; i++) {
            list.append("File").append(i).append("=http://valley.example.org:8000/")
                    .append(titles[i - 1].replace(' ', '-')).append('\n')
                    .append("Title").append(i).append('=').append(titles[i - 1]).append('\n')
                    .append("Length").append(i).append("=-1\n");
        }
        list.append("NumberOfEntries=").append(titles.length).append("\nVersion=2\n");
        Host.http("/valley-radio.pls", 200, "audio/x-scpls", list.toString().getBytes());
    }

    /** Long-presses a row and picks its context-menu entry of that group. */
    private void contextItem(int position, int group) {
        // Host.contextEntry builds the entry from the row's own context menu; Host.run then lets
        // the chosen job finish.
        screen.onContextItemSelected(contextEntry(screen, position, group));
        Host.run();
    }

    /** A context-menu entry as the screen reads it: the group is the job, the id the row. */
    private static RoboMenuItem entry(int position, int group) {
        // The id is the row position and the group is the job, for example entry(FILE, 12)
        // downloads row 1. This skips the row's menu, so tests can pick entries for a screen state
        // the menu would not offer.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }
}
