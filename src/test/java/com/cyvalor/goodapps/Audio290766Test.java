/*
 * Drives the Audio290766 screen through Robolectric against AudioService and AudioCacheService
 * instances started by Host, with Host's local HTTP server serving the remote playlist, the stream
 * status page and the downloadable track. setUp starts both services, registers the cache's binder
 * for its own bind intent, serves a one-station M3U and launches the screen. It then waits until
 * the first track plays, so every test begins from that state. Tests act through row clicks,
 * buttons, options-menu items and context-menu entries, then check the service's state, toasts,
 * started intents and dialogs. tearDown stops the server and resets the file-descriptor transform
 * that the metadata test changes.
 */
package com.cyvalor.goodapps;

import static com.cyvalor.goodapps.Host.contextEntry;
import static com.cyvalor.goodapps.Host.infoDialog;
import static com.cyvalor.goodapps.Host.row;
import static com.cyvalor.goodapps.Host.text;
import static com.cyvalor.goodapps.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Screen Audio290766 started as the launcher does, with the host running its services. */
@RunWith(RobolectricTestRunner.class)
public class Audio290766Test {

    /**
     * Remote address of the FILE row's track; the download test serves it from Host's HTTP server
     * under the same path.
     */
    private static final String TALK = "http://media.example.org/audio/talk-290766.mp3";
    /**
     * Row positions in the expanded list: three built-in tracks, then the first station read from
     * the served M3U at LISTED.
     */
    private static final int ASSET = 0, FILE = 1, STREAM = 2, LISTED = 3;

    private Application app;
    private ActivityController<Audio290766> controller;
    private Audio290766 screen;
    private AudioService service;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The last service named is the one any binding gets; the cache is bound by its own intent.
        Host.start(AudioCacheService.class, AudioService.class);
        cache = Host.service(AudioCacheService.class);
        service = Host.service(AudioService.class);
        Intent bindCache = new Intent("com.cyvalor.goodapps.AudioCache.action.START", null, app, AudioCacheService.class);
        // Only a bind with this exact intent returns the cache's binder; every other binding falls
        // through to AudioService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
        // The playlist must be served before launch, because the screen expands it while starting
        // up and the first test counts its rows.
        m3u("Coast FM");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio290766.class);
        controller = Robolectric.buildActivity(Audio290766.class, launch).setup();
        screen = controller.get();
        // Tests assume playback is already under way, so setup blocks until the service reports
        // it.
        waitFor(() -> service.isPlaying());
    }

    @After
    public void tearDown() {
        Host.stopHttp();
        // Restores a transform keyed on descriptor plus offset, so metadata registered under one
        // fixed key cannot leak into the next test.
        DataSource.setFileDescriptorTransform((fd, offset) -> fd.toString() + offset);
    }

    @Test
    public void opensWithTheExpandedListPlaysTheFirstAndATappedOne() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Three built-in tracks plus the one station from setUp's M3U give 4.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Coast FM", ((TextView) row(screen, LISTED).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Tuning Tone 66", service.getCurrentItem().title);

        // A tap on a row switches playback to that row's track, so the service must move from the
        // first track to TALK.
        row(screen, FILE).performClick();
        waitFor(() -> service.isPlaying() && TALK.equals(service.getCurrentItem().uri));
        assertEquals(service.getNowPlayingText(), text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseNextPreviousAndStopActOnTheService() {
        screen.findViewById(R.id.pause).performClick();
        waitFor(() -> service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Next and previous move the playlist index one step, from ASSET to FILE and back, while
        // playback continues.
        screen.findViewById(R.id.next).performClick();
        waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == FILE);
        screen.findViewById(R.id.prev).performClick();
        waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == ASSET);

        shadowOf(screen).clickMenuItem(R.id.stop);
        waitFor(() -> service.isStopped());
        // A stop resets the elapsed time shown, not just the service state.
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeAndAreRemembered() {
        // A shuffle tap both changes the service's mode and announces it with a toast.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Two repeat taps are needed to reach ALL_TRACKS from the starting mode.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // After recreation the options menu must show the modes set before it; Host.run lets the
        // new activity's pending work finish before the menu is read.
        controller.recreate();
        screen = controller.get();
        Host.run();
        MenuItem shuffleOn = shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on);
        MenuItem repeatAll = shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all);
        assertTrue(shuffleOn.isChecked() && repeatAll.isChecked());

        // The repeat submenu sets the mode directly, without cycling through the indicator.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        // The share menu item sends the service's now-playing text wrapped in the listening_to
        // string.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, service.getNowPlayingText()),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // A track shared from its row names its web address too.
        contextItem(FILE, 4);
        assertEquals(screen.getString(R.string.listening_to, "Morning Talk 66 " + TALK),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStreamsValuesAndAnAssetsTags() {
        // Served at /7.html as the stream's status page: the assertions show the sixth field as
        // the bitrate (128) and the last as the song title.
        Host.http("/7.html", 200, "text/html",
                "<html><body>12,1,40,100,9,128,Harbour Song</body></html>".getBytes());
        // Context entry 6 opens track info; for the stream it fetches the status page before
        // showing the dialog.
        contextItem(STREAM, 6);
        Dialog info = infoDialog();
        assertEquals("Live Radio 66" + System.lineSeparator() + System.lineSeparator() + "Harbour Song",
                text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        closeInfo();

        // Every descriptor now maps to the key "asset", so the metadata registered next is what
        // the retriever returns for the asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        contextItem(ASSET, 6);
        info = infoDialog();
        assertEquals("Tuning Tone 66", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The lookup is over, so nothing is kept to restart it after recreation.
        assertNull(screen.pendingTrackInfoItem);

        // Rotated while the tags are read, before the list is loaded again: the lookup goes on.
        closeInfo();
        // pick, not contextItem: Host is not run, so the tag lookup is still pending when the
        // state is saved.
        pick(ASSET, 6);
        Bundle state = new Bundle();
        // Full teardown of the first instance; only the saved bundle carries the pending lookup
        // into the new one.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio290766.class, screen.getIntent()).setup(state);
        screen = controller.get();
        // Android restores the showing progress dialog here; Robolectric's dialogs are not restored.
        screen.onPrepareDialog(3, screen.onCreateDialog(3));
        // The lookup started before the rotation still ends in the info dialog of the new screen.
        assertEquals("Tone Maker", text(infoDialog(), R.id.artist_text));
    }

    @Test
    public void aStreamWithoutStatusPageShowsItsOwnFieldsAndIsNotAskedAgain() {
        // A 404 leaves only the stream's own fields in the dialog.
        Host.http("/7.html", 404, "text/html", new byte[0]);
        contextItem(STREAM, 6);
        assertEquals("Live Radio 66", text(infoDialog(), R.id.title_text));
        closeInfo();

        Host.http("/7.html", 200, "text/html",
                "<html><body>12,1,40,100,9,128,Harbour Song</body></html>".getBytes());
        // The page now exists, yet the title stays unchanged, which shows the failed stream is not
        // fetched again.
        contextItem(STREAM, 6);
        assertEquals("Live Radio 66", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void settingANotificationSoundReachesSetRingtoneService() {
        // Mounted storage and the write permission are set first, so neither of them is what
        // decides the outcome of the request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Context entry 2 asks for a notification sound; pick is enough because the service start
        // is recorded without running Host.
        pick(ASSET, 2);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals("Tuning Tone 66", ((AudioItem) started.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertEquals("Audio290766", started.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
    }

    @Test
    public void theDownloadEntriesReachTheCacheService() {
        // Payload of the downloaded track; only its arrival in the cache is checked.
        Host.http("/audio/talk-290766.mp3", 200, "audio/mpeg", new byte[] {'I', 'D', '3', 1, 2, 3});
        // Entry 12 downloads the track into the cache and entry 19 removes it again.
        contextItem(FILE, 12);
        waitFor(() -> cache.isCached(TALK));
        contextItem(FILE, 19);
        waitFor(() -> !cache.isCached(TALK));

        // Download and play: once the file is in, the service plays it from this playlist.
        contextItem(FILE, 11);
        // Entry 11 downloads the track and then plays it once it is cached.
        waitFor(() -> cache.isCached(TALK) && service.isPlaying() && TALK.equals(service.getCurrentItem().uri));

        // The screen binds the cache again when it comes back and drops the flag of a file that went.
        assertTrue(new File(cache.getCachePath(TALK)).delete());
        // Stopping and then restarting makes the screen rebind the cache and sync it, which drops
        // the entry for the deleted file.
        controller.pause().stop();
        Host.run();
        controller.restart().resume();
        waitFor(() -> !cache.isCached(TALK));
    }

    @Test
    public void refreshExpandsTheRemoteListAgain() {
        // The served playlist now holds two stations, so a refresh must expand to 3 + 2 = 5 rows.
        m3u("Coast FM", "Coast Talk");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        RecyclerView list = screen.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
    }

    @Test
    public void aLiveStreamCannotBeAnAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Context entry 3 asks for an alarm sound; a live stream is refused with a toast naming
        // that sound type.
        contextItem(STREAM, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    private static void m3u(String... titles) {
        StringBuilder list = new StringBuilder("#EXTM3U\n");
        for (String title : titles) {
            list.append("#EXTINF:-1,").append(title).append('\n')
                    .append("http://coast.example.org:8000/").append(title.replace(' ', '-')).append('\n');
        }
        Host.http("/coast-radio.m3u", 200, "audio/x-mpegurl", list.toString().getBytes());
    }

    /**
     * Closes the info dialog and drops it: Robolectric, unlike Android, prepares a managed dialog
     * only when it creates it, so the next lookup gets a new one.
     */
    private void closeInfo() {
        // button1 is the dialog's positive button.
        shadowOf(ShadowDialog.getLatestDialog()).clickOn(android.R.id.button1);
        // Dialog id 2 is the one the info lookups show here; removing it forces a newly created
        // dialog next time.
        screen.removeDialog(2);
        Host.run();
    }

    /** Long-presses a row, picks its context-menu entry of that group and runs the host. */
    private void contextItem(int position, int group) {
        pick(position, group);
        Host.run();
    }

    /**
     * Selects the entry without running Host, leaving any work it queues pending for the caller.
     */
    private void pick(int position, int group) {
        screen.onContextItemSelected(contextEntry(screen, position, group));
    }
}
