/*
 * Tests the per-screen playlist managers, IntentServices found by name from a screen number, each
 * holding its current Playlist in static state reached through reflection. Each test hands a
 * manager a list, delivers an action intent (EXPAND, SAVE, LOAD or CANCEL) through Host, and
 * checks the local broadcasts it sent, reduced to their last name segment plus status, together
 * with the resulting list and saved JSON file. Host's local HTTP server answers the remote feed
 * and M3U and PLS requests, except in the cancel test, which runs its own blocking server behind
 * the system proxy properties.
 */
package com.cyvalor.goodapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share one prefix across all screens, unlike action names, which carry the
     * screen's number.
     */
    private static final String EXTRA = "com.cyvalor.goodapps.PlaylistManager.extra.";
    /**
     * Three items, the middle one without an enclosure; the tests expect expansion to keep only
     * the two with enclosures, in feed order, after the screen's own tracks.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
            + "<title>Harbour Podcast</title>"
            + "<item><title>Episode 2</title><description>The second.</description>"
            + "<enclosure url=\"http://media.example.org/ep2.mp3\" type=\"audio/mpeg\" length=\"9\"/></item>"
            + "<item><title>Notes</title><description>No audio.</description></item>"
            + "<item><title>Episode 1</title><description>The first.</description>"
            + "<enclosure url=\"http://media.example.org/ep1.mp3\" type=\"audio/mpeg\" length=\"9\"/></item>"
            + "</channel></rss>";
    /**
     * One entry of length -1, expected as a stream, and one file whose relative name is expected
     * to resolve against the list's own address.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,Coast North\nhttp://radio.example.org:8000/north\n"
            + "#EXTINF:312,Coast Interview\ninterview.mp3\n";
    /**
     * A single entry of length -1, expected as a stream.
     */
    private static final String PLS = "[playlist]\nFile1=http://radio.example.org:8000/valley\nTitle1=Valley Live\n"
            + "Length1=-1\nNumberOfEntries=1\nVersion=2\n";

    private Application app;
    /**
     * Filled by the receiver in delivery order; run clears it before each job.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.start();
        IntentFilter filter = new IntentFilter();
        // Registers every broadcast name of every screen, so one receiver hears whichever manager
        // runs.
        for (String screen : new String[] {"62", "63", "65", "66", "67", "70"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                    "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(prefix(screen) + "broadcast." + name);
            }
        }
        // An intent matches only if the filter holds all of the intent's categories, so broadcasts
        // that carry the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Restores the proxy selector and forgets the answers, so no test sees another test's
        // server.
        Host.stopHttp();
    }

    private static String prefix(String screen) {
        // For "62" this gives a prefix ending in "Audio290762.PlaylistManager.", followed by
        // "action." or "broadcast." and a name.
        return "com.cyvalor.goodapps.Audio2907" + screen + ".PlaylistManager.";
    }

    private Class<?> manager(String screen) throws Exception {
        // Screen "66" loads Audio290766_PlaylistManager; an unknown screen throws
        // ClassNotFoundException.
        return Class.forName("com.cyvalor.goodapps.Audio2907" + screen + "_PlaylistManager");
    }

    private int array(String screen, String kind) {
        // getIdentifier returns 0 when the screen has no such array.
        return app.getResources().getIdentifier("Audio2907" + screen + "_track_" + kind, "array", app.getPackageName());
    }

    /** Hands the manager a list as its screen does: empty before EXPAND, from the arrays before SAVE. */
    private Playlist handOver(String screen, boolean withTracks) throws Exception {
        // The folder checked later is expected to be this key's part before the slash.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio2907" + screen + "/playlist_773625_712673_2907" + screen;
        if (withTracks) {
            builder = builder.fromResources(app, array(screen, "files"), array(screen, "titles"),
                    array(screen, "descriptions"), array(screen, "types"));
        }
        builder.id = "com.cyvalor.goodapps.Audio2907" + screen;
        Playlist playlist = builder.build();
        // setCurrentPlaylist is static, so it is invoked with a null receiver; the returned list
        // lets tests check identity afterwards.
        manager(screen).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
        return playlist;
    }

    private Playlist current(String screen) throws Exception {
        return (Playlist) manager(screen).getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private Intent intent(String screen, String action) throws Exception {
        // The explicit component lets Host.deliver find the manager class; every action carries
        // the JSON file name, which ends up in the app's files directory.
        Intent intent = new Intent(prefix(screen) + "action." + action, null, app, manager(screen));
        intent.putExtra(EXTRA + "FILENAME", "Audio2907" + screen + "_playlist.json");
        if (action.equals("EXPAND")) {
            for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                // TRACK_TYPES reads the "types" array and the others their lower-cased name, e.g.
                // DESCRIPTIONS reads "descriptions".
                String array = kind.equals("TRACK_TYPES") ? "types" : kind.toLowerCase();
                intent.putExtra(EXTRA + kind + "_RES_ID", array(screen, array));
            }
            // Asking to save after expanding is why a successful EXPAND sends PLAYLIST_EXPANDED
            // and then PLAYLIST_SAVED.
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        return intent;
    }

    /** Runs the job as the host does, and returns the broadcast names it sent (with an ERROR's status). */
    private List<String> run(Intent intent) {
        broadcasts.clear();
        // The managers are IntentServices, so their work and broadcasts finish before deliver
        // returns.
        Host.deliver(intent);
        return sent();
    }

    private List<String> sent() {
        // LocalBroadcastManager delivers through the main looper, so idling first fills
        // broadcasts.
        Host.idle();
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            // Keeps the text after the last dot, e.g. an action ending "broadcast.ERROR" gives
            // "ERROR", which becomes "ERROR ERROR_EXPANDING" when STATUS holds ERROR_EXPANDING.
            String name = b.getAction().substring(b.getAction().lastIndexOf('.') + 1);
            names.add(name.equals("ERROR") || name.equals("PLAYLIST_NOT_LOADED")
                    ? name + " " + b.getStringExtra(EXTRA + "STATUS") : name);
        }
        return names;
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            // One "uri type title" string per track, so list comparisons check order and all three
            // fields.
            uris.add(playlist.getUri(i) + " " + playlist.getItem(i).type + " " + playlist.getItem(i).title);
        }
        return uris;
    }

    @Test
    public void expandsTheFeedSavesAndLoadsItWhileFresh() throws Exception {
        Host.http("/harbour-podcast.rss", 200, "application/rss+xml", FEED.getBytes("UTF-8"));
        // The screen's list starts empty; EXPAND rebuilds it from the arrays and the feed, giving
        // three own tracks plus two episodes, 5 in all, with episode 2 at index 3.
        handOver("63", false);

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(intent("63", "EXPAND")).toString());
        Playlist expanded = current("63");
        assertEquals(5, expanded.size());
        assertEquals("http://media.example.org/ep2.mp3", expanded.getUri(3));
        assertEquals("Episode 1", expanded.getItem(4).title);
        assertEquals("The first.", expanded.getItem(4).description);
        assertEquals("Audio290763", expanded.folder);
        assertTrue(new File(app.getFilesDir(), "Audio290763_playlist.json").exists());

        // Loading the file just saved reproduces the same tracks and reports the list's id.
        assertEquals("[PLAYLIST_LOADED]", run(intent("63", "LOAD")).toString());
        assertEquals(uris(expanded), uris(current("63")));
        assertEquals(expanded.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));

        // Sleeping 20 ms makes the file older than the 10 ms maximum age, so LOAD reports STALE; a
        // missing file gives NOT_FOUND.
        Thread.sleep(20);
        Intent old = intent("63", "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(old).toString());
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run(intent("63", "LOAD")
                .putExtra(EXTRA + "FILENAME", "missing.json")).toString());
    }

    @Test
    public void expandsM3uAndPlsListsEntryByEntry() throws Exception {
        Host.http("/coast-radio.m3u", 200, "audio/x-mpegurl", M3U.getBytes("UTF-8"));
        Host.http("/valley-radio.pls", 200, "audio/x-scpls", PLS.getBytes("UTF-8"));
        handOver("66", false);
        handOver("70", false);

        // Screen 66's three array tracks come first, then the M3U's two entries titled from
        // EXTINF, where length -1 gives STREAM and 312 gives FILE.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(intent("66", "EXPAND")).toString());
        List<String> tracks = uris(current("66"));
        assertEquals("[tone.wav ASSET Tuning Tone 66, "
                + "http://media.example.org/audio/talk-290766.mp3 FILE Morning Talk 66, "
                + "http://radio.example.org:8000/live66 STREAM Live Radio 66, "
                + "http://radio.example.org:8000/north STREAM Coast North, "
                + "http://lists.example.org/interview.mp3 FILE Coast Interview]", tracks.toString());

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(intent("70", "EXPAND")).toString());
        // Screen 70's PLS entry follows its three own tracks, at index 3.
        assertEquals("http://radio.example.org:8000/valley STREAM Valley Live", uris(current("70")).get(3));
    }

    @Test
    public void everyManagerHandsTheExpandedListToThePlayer() throws Exception {
        Host.http("/harbour-podcast.rss", 200, "application/rss+xml", FEED.getBytes("UTF-8"));
        Host.http("/coast-radio.m3u", 200, "audio/x-mpegurl", M3U.getBytes("UTF-8"));
        Host.http("/valley-radio.pls", 200, "audio/x-scpls", PLS.getBytes("UTF-8"));
        // Registers AudioService with Host, so this player instance is the one that bindings
        // reach.
        AudioService player = Host.service(AudioService.class);
        for (String screen : new String[] {"62", "63", "65", "66", "67", "70"}) {
            player.setPlaylist(handOver(screen, true));
            assertEquals(screen, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(intent(screen, "EXPAND")).toString());
            // The player must hold the very object the manager now calls current after EXPAND, not
            // a copy.
            assertTrue(screen, player.getPlaylist() == current(screen));
        }
    }

    @Test
    public void everyManagerSavesAndLoadsItsScreensList() throws Exception {
        for (String screen : new String[] {"62", "63", "65", "66", "67", "70"}) {
            Playlist playlist = handOver(screen, true);
            // Index 1 and ALL_TRACKS are set before SAVE so LOAD must restore playback state, not
            // just tracks.
            playlist.setCurrentIndex(1);
            playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            assertEquals(screen, "[PLAYLIST_SAVED]", run(intent(screen, "SAVE")).toString());
            // An empty hand-over before LOAD ensures the loaded tracks come from the file.
            handOver(screen, false);
            assertEquals(screen, "[PLAYLIST_LOADED]", run(intent(screen, "LOAD")).toString());
            Playlist loaded = current(screen);
            assertEquals(screen, uris(playlist), uris(loaded));
            assertEquals(1, loaded.getCurrentIndex());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        }
    }

    @Test
    public void aFeedAnsweredWithAnErrorEndsInErrorExpanding() throws Exception {
        Host.http("/harbour-podcast.rss", 500, "text/plain", "down".getBytes("UTF-8"));
        Playlist before = handOver("63", false);
        // A 500 status ends in ERROR with status ERROR_EXPANDING; the current list stays the same
        // object and no file is written.
        assertEquals("[ERROR ERROR_EXPANDING]", run(intent("63", "EXPAND")).toString());
        assertTrue(current("63") == before);
        assertFalse(new File(app.getFilesDir(), "Audio290763_playlist.json").exists());
    }

    @Test
    public void cancelDuringAnExpansionEndsCancelledExpanding() throws Exception {
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Its own server lets the handler hold the response open until the test has sent CANCEL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.countDown();
            try {
                // Waits at most five seconds, so a test that fails early never leaves the handler
                // stuck.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = PLS.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Host.http is not used here, so the default proxy selector applies, and it follows these
        // system properties to route the request to this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            handOver("70", false);
            broadcasts.clear();
            final Intent expand = intent("70", "EXPAND");
            // Built by hand rather than through Host.deliver, so the same instance can receive
            // CANCEL while onHandleIntent still runs on the worker thread.
            final IntentService service = Robolectric.buildService(Audio290770_PlaylistManager.class, expand).create().get();
            // onHandleIntent is protected, reachable because the test shares the manager's
            // package.
            Thread worker = new Thread(() -> ((Audio290770_PlaylistManager) service).onHandleIntent(expand));
            worker.start();
            // Waiting until the request arrives ensures CANCEL lands while the expansion is
            // blocked.
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            // CANCEL arrives through onStartCommand with start id 2 while the worker is still
            // waiting on the response.
            service.onStartCommand(intent("70", "CANCEL"), 0, 2);
            // Releasing the response lets the worker see the cancel and finish.
            release.countDown();
            worker.join(10000);
            // sent idles the main looper so the worker's broadcast is delivered before it is read.
            assertEquals("[ERROR CANCELLED_EXPANDING]", sent().toString());
        } finally {
            // Counted down again so the server thread is not left waiting if an assertion failed
            // first; clearing the properties lets later tests connect directly.
            release.countDown();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }
}
