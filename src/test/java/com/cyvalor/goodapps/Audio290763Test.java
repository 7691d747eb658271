/*
 * Exercises the Audio290763 screen, whose list adds podcast episodes from an RSS feed to its
 * bundled tracks, with AudioService and AudioCacheService running under Robolectric. setUp serves
 * a one-item feed before the launch intent is built, then waits until the first track plays. Every
 * test therefore starts from a playing screen with four rows. Results are checked on the services,
 * the views, and Robolectric's toast, activity and service queues. tearDown stops the HTTP host
 * and restores the DataSource transform.
 */
package com.cyvalor.goodapps;

import static com.cyvalor.goodapps.Host.contextEntry;
import static com.cyvalor.goodapps.Host.infoDialog;
import static com.cyvalor.goodapps.Host.row;
import static com.cyvalor.goodapps.Host.text;
import static com.cyvalor.goodapps.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Screen Audio290763 started as the launcher does, with the host running its services. */
@RunWith(RobolectricTestRunner.class)
public class Audio290763Test {

    private static final String TALK = "http://media.example.org/audio/talk-290763.mp3";
    /**
     * Row positions: three bundled entries, then the feed's episode at 3.
     */
    private static final int ASSET = 0, FILE = 1, STREAM = 2, EPISODE = 3;

    private Application app;
    private ActivityController<Audio290763> controller;
    private Audio290763 screen;
    private AudioService service;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.start(AudioService.class, AudioCacheService.class);
        service = Host.service(AudioService.class);
        cache = Host.service(AudioCacheService.class);
        // The feed is served before the screen starts, so its single episode is in the list from
        // the first load.
        feed("Episode 1");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio290763.class);
        controller = Robolectric.buildActivity(Audio290763.class, launch).setup();
        screen = controller.get();
        // Every test begins with the first track already playing.
        waitFor(() -> service.isPlaying());
    }

    @After
    public void tearDown() {
        Host.stopHttp();
        // The transform is set statically, so the "asset" mapping from the info test must not
        // reach later tests.
        DataSource.setFileDescriptorTransform((fd, offset) -> fd.toString() + offset);
    }

    @Test
    public void opensWithItsTracksPlaysTheFirstAndATappedOne() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Four rows: the three bundled tracks plus "Episode 1" from the feed.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Episode 1", ((TextView) row(screen, EPISODE).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Tuning Tone 63", service.getCurrentItem().title);

        row(screen, FILE).performClick();
        // Tapping the FILE row switches playback to the remote talk.
        waitFor(() -> service.isPlaying() && service.getCurrentItem().uri.equals(TALK));
        assertEquals(service.getNowPlayingText(), text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseNextPreviousAndStopActOnTheService() {
        screen.findViewById(R.id.pause).performClick();
        waitFor(() -> service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        // next goes from index 0 to FILE (1) and prev back to ASSET (0).
        waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == FILE);
        screen.findViewById(R.id.prev).performClick();
        waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == ASSET);

        shadowOf(screen).clickMenuItem(R.id.stop);
        waitFor(() -> service.isStopped());
        // After stop, the elapsed time resets to 0:00.
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeAndAreRemembered() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Two repeat taps move from off through one track to all tracks.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // After recreation, the stored modes show as checked options in the new instance's menu.
        controller.recreate();
        screen = controller.get();
        Host.run();
        MenuItem shuffleOn = shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on);
        MenuItem repeatAll = shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all);
        assertTrue(shuffleOn.isChecked() && repeatAll.isChecked());

        // The submenu entries set the modes too.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, service.getNowPlayingText()),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // A track shared from its row names its web address too.
        contextItem(FILE, 4);
        assertEquals(screen.getString(R.string.listening_to, "Morning Talk 63 " + TALK),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStreamsValuesAndAnAssetsTags() {
        // From 12,1,40,100,9,128,Harbour Song the title ends with the last field, and the status
        // carries a bitrate of 128.
        Host.http("/7.html", 200, "text/html",
                "<html><body>12,1,40,100,9,128,Harbour Song</body></html>".getBytes());
        contextItem(STREAM, 6);
        Dialog info = infoDialog();
        // endsWith is used because the song follows the stream's own title.
        assertTrue(text(info, R.id.title_text).endsWith("Harbour Song"));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        info.dismiss();
        // Robolectric prepares a managed dialog only when it creates one.
        screen.removeDialog(2);

        // With every descriptor mapped to "asset", the artist tag added below is what the bundled
        // track reports.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        contextItem(ASSET, 6);
        info = infoDialog();
        assertEquals("Tuning Tone 63", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void settingASoundReachesSetRingtoneServiceExceptForALiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(ASSET, 2);
        // peek leaves the intent queued; its extras are read before Host.run lets the service do
        // its work.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                started.getIntExtra("com.cyvalor.goodapps.SetRingtoneService.RINGTONE_TYPE", 0));
        Host.run();
        // The service copied the asset where notification sounds go.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "tone.wav").isFile());

        // A live stream is refused with a message.
        contextItem(STREAM, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDownloadEntriesReachTheCacheService() {
        Host.http("/audio/talk-290763.mp3", 200, "audio/mpeg", new byte[] {'I', 'D', '3', 1, 2, 3});
        // contextItem in this class runs no Host.run, so every result that follows is awaited with
        // waitFor.
        contextItem(FILE, 11);
        // The bound cache service takes the entry at once and starts its downloader.
        assertEquals(FileDownloader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        waitFor(() -> cache.isCached(TALK) && service.isPlaying() && service.getCurrentItem().uri.equals(TALK));
        // The copy is removed and then downloaded again, so the download entry is shown to work
        // after a delete.
        contextItem(FILE, 19);
        waitFor(() -> !cache.isCached(TALK));
        contextItem(FILE, 12);
        waitFor(() -> cache.isCached(TALK));
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        // Two episodes are now served; after refresh the list holds five rows, three bundled and
        // two from the feed.
        feed("Episode 1", "Episode 2");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        RecyclerView list = screen.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
    }

    /**
     * Builds an RSS document with one item per title, each with an audio/mpeg enclosure named from
     * the title with spaces turned to hyphens ("Episode 1" gives Episode-1.mp3). Each call serves
     * the new document at the same feed path.
     */
    private static void feed(String... titles) {
        StringBuilder rss = new StringBuilder("<rss><channel>");
        for (String title : titles) {
            rss.append("<item><title>").append(title).append("</title><description>An episode</description>")
                    .append("<enclosure url=\"http://feeds.example.org/").append(title.replace(' ', '-'))
                    .append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        Host.http("/harbour-podcast.rss", 200, "application/rss+xml", rss.append("</channel></rss>").toString().getBytes());
    }

    /** Long-presses a row and picks its context-menu entry of that group. */
    private void contextItem(int position, int group) {
        // No Host.run follows, so callers wait on results themselves.
        screen.onContextItemSelected(contextEntry(screen, position, group));
    }
}
