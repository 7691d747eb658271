/*
 * Tests AudioCacheService both through started intents and through a bound instance, with
 * downloads served by Host.http stubs or a local HTTP server. setUp clears the static cache
 * registry, starts the service and registers a local receiver that records each downloaded,
 * deleted or error broadcast by its short name. bind() sets up the service as the screens do: it
 * switches to the shared index, merges the older index into it, then clears the recorded
 * broadcasts. The tests then check cache items, files on disk, the saved index files and the
 * autoplay pending intents.
 */
package com.cyvalor.goodapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String TRACK = "http://media.example.org/show/track.mp3";
    /**
     * Begins with an ID3 header, so the service takes the body as audio.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};
    private static final String INDEX = "audio_cache.dat";
    /**
     * An older index file; bind() merges its entries into INDEX and deletes it.
     */
    private static final String OLD_INDEX = "Audio290762_cache.dat";

    private Application app;
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the suffix of the action, so the recorded broadcasts read like
            // "[DOWNLOADED, DELETED]".
            broadcasts.add(intent.getAction().replace("com.cyvalor.goodapps.AudioCache.broadcast.", ""));
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The registry is static: a new test is a new process.
        AudioCacheService.registerCache(INDEX, null);
        AudioCacheService.registerCache(OLD_INDEX, null);
        Host.start(AudioCacheService.class);
        IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_CACHE_ITEM_DOWNLOADED);
        filter.addAction(AudioCacheService.ACTION_CACHE_ITEM_DELETED);
        filter.addAction(AudioCacheService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        Host.service(AudioCacheService.class).onDestroy();
        Host.stopHttp();
    }

    /** Binds the cache service and switches it to the shared index, as the screens do. */
    private AudioCacheService bind() {
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The local binder holds a reference to the service, which the test unwraps to
                // call its methods directly.
                bound[0] = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
                // Switching to the shared index must come before the merge, so the old entries
                // land in INDEX.
                bound[0].switchFile(INDEX);
                bound[0].mergeAndDelete(OLD_INDEX);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric also records a binding as a started service; binding starts nothing.
        shadowOf(app).getNextStartedService();
        Host.run();
        // Switching and merging may broadcast; clearing here leaves only the test's own actions in
        // the list.
        broadcasts.clear();
        return bound[0];
    }

    private void send(String action, String uri, PendingIntent autoplay) {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(action)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra("com.cyvalor.goodapps.extra.AUTOPLAY", autoplay != null);
        if (autoplay != null) {
            intent.putExtra("com.cyvalor.goodapps.extra.AUTOPLAY_INTENT", autoplay);
        }
        app.startService(intent);
        Host.run();
    }

    /**
     * Counts how often the autoplay pending intent has fired; each play broadcasts "test.PLAY".
     */
    private int played() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("test.PLAY".equals(intent.getAction())) count++;
        }
        return count;
    }

    /**
     * Writes an index file on disk in which each key is marked DOWNLOADED, as a previous run would
     * have left it.
     */
    private static void writeIndex(Context context, String filename, String... keys) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        for (String key : keys) {
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
        }
        map.write(context, filename);
    }

    @Test
    public void downloadsIntoTheCacheSavesTheIndexAndPlaysWhenTheFileIsThere() throws Exception {
        Host.http("/show/track.mp3", 200, "audio/mpeg", AUDIO);
        AudioCacheService service = bind();
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        send(AudioCacheService.ACTION_DOWNLOAD, TRACK, play);

        CacheItem item = service.getCacheItem(TRACK);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        File file = new File(service.getCacheFilePath(item.fileName));
        // Downloaded files go in the audio_cache folder under the app's files directory.
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(1, played());
        assertEquals("[DOWNLOADED]", broadcasts.toString());

        // A new process: a new service instance loads the saved index again.
        service.onDestroy();
        // Dropping the registered map makes the next instance read INDEX from disk, which shows
        // that the index was saved.
        AudioCacheService.registerCache(INDEX, null);
        Host.start(AudioCacheService.class);
        service = bind();
        assertTrue(service.getCacheItem(TRACK).cached);
        // The reloaded entry points to the same file path as before.
        assertEquals(file.getPath(), service.getCachePath(TRACK));

        // Already cached: played at once, nothing downloaded.
        send(AudioCacheService.ACTION_DOWNLOAD, TRACK, play);
        // The autoplay intent fires a second time with no new broadcast, because the file was
        // already there.
        assertEquals(2, played());
        assertTrue(broadcasts.isEmpty());
        // No download was queued, so no download notification is shown.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Port 0 lets the system pick a free port. Each request gets 1000 chunks of 1 KiB,
        // sleeping 10 ms between chunks, so a download runs for about ten seconds and is still
        // going when cancelled.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        // Every plain HTTP request goes through this server as proxy, so TRACK's host is answered
        // here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            AudioCacheService service = bind();
            service.download(TRACK);
            // download() only queues a FileDownloader start; the test builds that service itself
            // and runs its work on a separate thread, as an IntentService would.
            Intent request = shadowOf(app).getNextStartedService();
            final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
            Thread running = new Thread(() -> downloader.onHandleIntent(request));
            running.start();
            File file = new File(service.getCachePath(TRACK));
            // Waits up to 500 × 10 ms = 5 s for the first bytes, so the cancel hits a running
            // download.
            for (int i = 0; i < 500 && file.length() == 0; i++) Thread.sleep(10);
            assertTrue(file.length() > 0);

            service.cancelDownload(TRACK);
            Host.run();
            // The downloader must notice the cancel and return within 5 s, long before the
            // ten-second body ends.
            running.join(5000);
            assertFalse(running.isAlive());
            Host.run();
            assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(TRACK).state);
            // A cancelled download leaves no partial file behind.
            assertFalse(file.exists());
        } finally {
            // The proxy properties are global to the JVM, so they are always cleared, even when an
            // assertion fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        Host.http("/show/track.mp3", 200, "audio/mpeg", AUDIO);
        AudioCacheService service = bind();
        send(AudioCacheService.ACTION_DOWNLOAD, TRACK, null);
        File file = new File(service.getCachePath(TRACK));
        assertTrue(file.exists());

        send(AudioCacheService.ACTION_DELETE, TRACK, null);
        assertFalse(file.exists());
        assertFalse(service.isCached(TRACK));
        // After a delete, the entry is kept and goes back to READY rather than being removed.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(TRACK).state);
        assertEquals("[DOWNLOADED, DELETED]", broadcasts.toString());
    }

    @Test
    public void anHtmlPageOrAnHttpErrorLeavesTheEntryInError() throws Exception {
        // Both an HTML content type and a 500 status lead to ERROR, even though the first is a 200
        // response.
        Host.http("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        Host.http("/gone.mp3", 500, "audio/mpeg", AUDIO);
        AudioCacheService service = bind();
        String[] uris = {"http://media.example.org/page.mp3", "http://media.example.org/gone.mp3"};
        for (String uri : uris) {
            send(AudioCacheService.ACTION_DOWNLOAD, uri, null);
            assertEquals(uri, CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(uri, service.isCached(uri));
            // The failed download leaves no file at the path the entry would use.
            assertFalse(uri, new File(service.getCachePath(uri)).exists());
        }
        assertEquals("[ERROR, ERROR]", broadcasts.toString());
    }

    @Test
    public void switchFileAndMergeAndDeleteCarryEntriesIntoTheCurrentIndex() throws Exception {
        String saved = "http://media.example.org/saved.mp3";
        String old = "http://media.example.org/old.mp3";
        writeIndex(app, INDEX, saved);
        writeIndex(app, OLD_INDEX, old);
        // Downloaded before any screen bound the service.
        Host.http("/show/track.mp3", 200, "audio/mpeg", AUDIO);
        // Downloaded by a started intent before bind(), so it goes into the index the service
        // started with.
        send(AudioCacheService.ACTION_DOWNLOAD, TRACK, null);

        AudioCacheService service = bind();
        for (String key : new String[] {saved, old, TRACK}) {
            assertEquals(key, CacheItem.CacheState.DOWNLOADED, service.getCacheItem(key).state);
        }
        // The merged index file is deleted after its entries are moved.
        assertFalse(app.getFileStreamPath(OLD_INDEX).exists());

        service.onDestroy();
        // onDestroy saves the index; Host.run lets that write finish before INDEX is read back.
        Host.run();
        AudioCacheMap index = AudioCacheMap.read(app, INDEX);
        assertTrue(index.contains(saved) && index.contains(old) && index.isFileCached(TRACK));
    }
}
