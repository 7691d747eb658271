/*
 * Checks three lookups. MetadataFetchTask reads a radio stream's status page, AssetMetadataTask
 * and HttpInfoTask read tags through MediaMetadataRetriever, and cancelled lookups are checked
 * too. Every callback lands in one Calls list, which is read only after Host.idle(). Host.start()
 * before each test and stopHttp() after it keep one test's pages out of the next.
 */
package com.cyvalor.goodapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Lookups of this stream address are answered by the page that page() sets up.
     */
    private static final String STREAM = "http://radio.example.org:8000/;stream.mp3";

    /** Records every call a lookup makes back, in order. */
    private static final class Calls implements TrackInfoFetcher.AudioCallback, LoadCallback {
        /**
         * Both callback interfaces add to this one list, so the order of success and error calls
         * can be checked. An error is stored as one string, such as "<uri> -1".
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onTrackInfo(TrackInfo2 trackInfo) {
            calls.add(trackInfo);
        }

        @Override
        public void onError(String uri, int error) {
            calls.add(uri + " " + error);
        }

        @Override
        public void onLoaded(TrackInfo trackInfo) {
            calls.add(trackInfo);
        }
    }

    @Before
    public void setUp() {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stopHttp();
    }

    private static void page(int status, String body) {
        Host.http("/7.html", status, "text/html", ("<html><head></head><body>" + body + "</body></html>").getBytes());
    }

    private static List<Object> fetchStream() {
        Calls calls = new Calls();
        new MetadataFetchTask(calls).execute(STREAM);
        Host.idle();
        return calls.calls;
    }

    @Test
    public void streamLookupReadsTheStatusPagesSevenValues() {
        // The first six comma-separated values are numbers, taken in order as current listeners,
        // status, peak, maximum, unique listeners and bitrate (12, 1, 30, 100, 9, 128). All text
        // after the sixth comma, commas included, is the title, with &amp; decoded to &.
        page(200, "12,1,30,100,9,128,Artist - Song, Live &amp; Loud");
        List<Object> calls = fetchStream();
        assertEquals(1, calls.size());
        TrackInfo2 info = (TrackInfo2) calls.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live & Loud", info.getTitle());
    }

    @Test
    public void failedStreamLookupReportsTheStreamThenEmptyInfo() {
        // A page without the values gives error -1, and a 404 gives -3. Each time the error comes
        // first, then the shared TrackInfo2.empty() instance, which is checked by identity.
        page(200, "Welcome to our radio");
        List<Object> calls = fetchStream();
        assertEquals(STREAM + " -1", calls.get(0));
        assertSame(TrackInfo2.empty(), calls.get(1));

        page(404, "");
        calls = fetchStream();
        assertEquals(STREAM + " -3", calls.get(0));
        assertSame(TrackInfo2.empty(), calls.get(1));
    }

    @Test
    public void tagLookupsHandOverTheRetrieversTagsOrNull() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[64]);
        out.close();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow answers only for a data source equal to this one, so descriptor, offset 0 and
        // full length must match what the asset lookup uses.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // This URL has only a year, so its artist stays null. untagged.mp3 has no entry, and its
        // lookup reports null.
        ShadowMediaMetadataRetriever.addMetadata("http://files.example.org/a.mp3",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        Calls calls = new Calls();
        new AssetMetadataTask(calls).execute(asset);
        new HttpInfoTask(calls).execute("http://files.example.org/a.mp3");
        new HttpInfoTask(calls).execute("http://files.example.org/untagged.mp3");
        Host.idle();

        // These indices assume the tasks report back in the order they were started.
        TrackInfo tags = (TrackInfo) calls.calls.get(0);
        assertEquals("Artist", tags.artist);
        assertEquals("Album", tags.album);
        assertEquals("1999", tags.year);
        tags = (TrackInfo) calls.calls.get(1);
        assertNull(tags.artist);
        assertEquals("2001", tags.year);
        assertNull(calls.calls.get(2));
        assertEquals(3, calls.calls.size());
    }

    @Test
    public void cancelledLookupCallsNothingBack() {
        page(200, "1,1,1,1,1,64,Song");
        Calls calls = new Calls();
        // cancel(true) comes before Host.idle() lets the task run, so no result, error or empty
        // info may arrive.
        new MetadataFetchTask(calls).execute(STREAM).cancel(true);
        new HttpInfoTask(calls).execute("http://files.example.org/a.mp3").cancel(true);
        Host.idle();
        assertTrue(calls.calls.isEmpty());
    }
}
