/*
 * Holds an ordered list of AudioItems and a current index, which next and previous move through a
 * play order. That order is either the item order or a cached shuffled permutation. Three nested
 * helpers make instances. PlaylistBuilder works from a screen's parallel resource arrays,
 * PlaylistExpander does the same while fetching feeds and remote lists over HTTP, and
 * PlaylistLoader writes a list to, and reads it from, a JSON file in app storage. The current
 * index is kept either at -1, meaning no current track, or at a valid item index. The shuffled
 * order is dealt again whenever its length no longer matches the item count.
 */
package com.cyvalor.goodapps;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** A screen's list of AudioItems: the current track, the play order, and the shuffle and repeat modes. */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the list moves on: the listener asked, or the track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** Where the list's tracks come from: the screen's own arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * Used both for the saved JSON files and for remote list bodies, so text decodes the way it
     * was encoded.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * One shared generator serves every shuffle.
     */
    private static final Random RANDOM = new Random();

    /** The screen's class name: the same for every copy of its list, built, loaded or expanded. */
    public String id;
    /** "folder/name", the screen's storage key; the part before the slash is the asset folder. */
    public String name;
    /**
     * Set only by the constructor from name: "music/rock" gives "music", while a name with no
     * slash or with a leading slash gives null.
     */
    public String folder;
    public String description;
    public String artwork;
    public String author;
    public String genre;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Stored and restored by PlaylistLoader; nothing else here changes it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by the nested helpers, before they hand the list out.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means there is no current track.
     */
    private int currentIndex = -1;
    /** Item indices in shuffled play order; used while shuffleMode is SHUFFLE. */
    private int[] order;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        // indexOf returns -1 when there is no slash, and a slash at 0 gives no folder, so "/x" has
        // folder null.
        int slash = name != null ? name.indexOf('/') : -1;
        folder = slash > 0 ? name.substring(0, slash) : null;
    }

    public int size() {
        return items.size();
    }

    /**
     * Every accessor goes through this check, so an index outside 0 to size-1 yields null instead
     * of throwing.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        // A linear scan by AudioItem.isSameItem; the first match wins, and -1 means no match.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, and when URIs repeat the lowest index is returned.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same list (by id), whichever copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        // Two copies with null ids are never the same list.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object: nothing to carry over between them. */
    public boolean isEquivalent(Playlist other) {
        return this == other;
    }

    /** The same tracks, played in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        // shuffledOrder is null for sequential lists, so two sequential lists pass here. A
        // shuffled list never matches a sequential one, and two shuffled lists must have dealt the
        // same permutation.
        return Arrays.equals(shuffledOrder(), other.shuffledOrder());
    }

    /**
     * Moves to the track after the current one in play order. A finished track repeats under
     * ONE_TRACK; past the last track the list wraps under ALL_TRACKS and otherwise stops with no
     * current track. Returns whether there is a current track.
     */
    public boolean next(AdvanceReason reason) {
        // An empty list has no track to move to.
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one holds only when a track ends; a MANUAL advance still moves on.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        // With no current track the position is -1, so the next step picks playOrder[0].
        // Sequentially, with 3 tracks and current 2, the position is 2 and 3 is not < 3.
        // ALL_TRACKS then gives 0; otherwise next returns false with index -1.
        int position = positionOf(playOrder, currentIndex);
        if (position + 1 < playOrder.length) {
            currentIndex = playOrder[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[0];
        } else {
            currentIndex = -1;
            return false;
        }
        return true;
    }

    /** Moves to the track before the current one in play order; wraps to the last under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentIndex);
        // Sequentially, with current 2, previous moves to 1.
        if (position > 0) {
            currentIndex = playOrder[position - 1];
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[playOrder.length - 1];
        } else {
            // Without ALL_TRACKS the first track stays current, and with no current track the
            // first becomes current.
            currentIndex = playOrder[0];
        }
    }

    /** Deals a new play order: the current track first, then the others at random. */
    public void shuffle() {
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out so that it can lead the new order. With no current
            // track, every index is shuffled.
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, RANDOM);
        // With 4 tracks and current 2, order becomes [2, then 0, 1 and 3 in random order].
        order = new int[items.size()];
        int n = 0;
        if (isValidIndex(currentIndex)) {
            order[n++] = currentIndex;
        }
        for (int i : rest) {
            order[n++] = i;
        }
    }

    /** Whether the screen's tracks hold a feed or a remote playlist, which must be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        // Only the type array decides; an expandable word such as a feed or playlist type makes
        // the whole screen expandable.
        for (String type : res.getStringArray(typesRes)) {
            if (AudioItem.TrackType.fromWord(type).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Called before the service's list and a new copy are compared; copies share nothing to prepare. */
    public static void prepareMerge() {
    }

    private int[] shuffledOrder() {
        // Null in sequential mode, so hasSameTracks ignores any order left over from an earlier
        // shuffle.
        return shuffleMode == ShuffleMode.SHUFFLE ? order : null;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Deals a new order when none exists yet or the item count has changed; the new deal
            // puts the current track first.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // Builds a fresh identity order 0..size-1 on each call.
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * A linear search that returns -1 when index is absent, as it is for a current index of -1.
     */
    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** Builds a screen's list from its four parallel string arrays. */
    public static class PlaylistBuilder {
        public String storageKey;
        public String id;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The four arrays must run in parallel. files sets the count, and a shorter companion
            // array throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.fromWord(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // storageKey becomes the list's name, so the asset folder is taken from it.
            Playlist playlist = new Playlist(id, storageKey);
            // Only the items, shuffle mode and repeat mode are copied over; the current index
            // starts at -1.
            playlist.items.addAll(items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /** Saves a playlist to a JSON file in app storage, with the time of saving, and reads it back. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * state is public and volatile, so a write of CANCELLED from another thread is seen here.
         * A load or save that has not yet started then returns at once, and a load that finishes
         * afterwards leaves the state CANCELLED instead of DONE.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String file) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.LOADING;
            String text;
            // openFileInput throws FileNotFoundException when the file is absent, and the stream
            // is closed on every path.
            try (InputStream in = context.openFileInput(file)) {
                text = new String(readAll(in), UTF_8);
            }
            try {
                JSONObject read = new JSONObject(text);
                // A file without a timestamp counts as unreadable: state becomes FAILED and the
                // IOException names the file.
                timestamp = read.getLong("timestamp");
                // json is set only after a successful parse, and getPlaylist reads it, so
                // getPlaylist must follow a completed load.
                json = read;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(file + ": " + e.getMessage());
            }
            // A cancel that arrived during the read keeps the state CANCELLED.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /** The playlist the loaded file holds. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist(text(json, "id"), text(json, "name"));
                result.description = text(json, "description");
                result.artwork = text(json, "artwork");
                result.author = text(json, "author");
                result.genre = text(json, "genre");
                // valueOf throws IllegalArgumentException for an unknown name. That exception is
                // caught below together with JSONException and rethrown as IOException.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
                            text(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = text(track, "artist");
                    item.album = text(track, "album");
                    item.year = text(track, "year");
                    result.items.add(item);
                }
                // Set after the items are restored, so the saved index is checked against them; an
                // index out of range becomes -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("unreadable playlist: " + e.getMessage());
            }
        }

        /** Writes the playlist and the current time to the file. */
        public void save(Context context, String file) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.SAVING;
            // The save time is taken before the JSON is built and stays in the field even if the
            // save fails.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("description", playlist.description);
                out.put("artwork", playlist.artwork);
                out.put("author", playlist.author);
                out.put("genre", playlist.genre);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("playbackState", playlist.playbackState.name());
                // Stored as it is, so -1 is saved when there is no current track.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    // Enums are saved by constant name and read back with valueOf, so renaming a
                    // constant makes older files unreadable.
                    track.put("type", item.type.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("items", tracks);
                text = out.toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(file + ": " + e.getMessage());
            }
            // The file is opened only after the JSON is complete, so a JSON failure leaves the
            // previous file untouched. MODE_PRIVATE replaces its whole content.
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(UTF_8));
            }
            state = LoaderState.DONE;
        }

        private static String text(JSONObject object, String key) throws JSONException {
            // isNull is true for a missing key, and put with a null value leaves the key out of
            // the saved JSON, so a null field comes back as null.
            return object.isNull(key) ? null : object.getString(key);
        }
    }

    /**
     * Makes a screen's list from its arrays, fetching each feed (RSS: one track per item's enclosure)
     * and each remote playlist (M3U or PLS: one track per entry) over HTTP in place of that track.
     */
    public static class PlaylistExpander {
        /**
         * Applies to connecting and to each read separately.
         */
        private static final int TIMEOUT_MS = 15000;

        public String description;
        public String artwork;
        public String author;
        public String genre;
        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * Volatile, so a cancel() from another thread is seen by build's track loop and by fetch's
         * read loop.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Stops the expansion at its next read: build() then gives null. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isPending() {
            return !started;
        }

        /** The expanded list, or null when a fetch failed or the expansion was cancelled. */
        public Playlist build() {
            // started is set before any work, and finished is set in the finally block, so
            // isRunning turns false after success, failure or cancellation.
            started = true;
            try {
                Playlist result = new Playlist(id, name);
                result.description = description;
                result.artwork = artwork;
                result.author = author;
                result.genre = genre;
                // Cancellation is checked between tracks, and fetch also checks it between reads.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromWord(types[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        result.items.addAll(readFeed(fetch(files[i])));
                    } else if (type == AudioItem.TrackType.PLAYLIST) {
                        // The list's title is the fallback title for its entries. The body is
                        // decoded as UTF-8 whatever charset the server declares.
                        result.items.addAll(readList(files[i], titles[i], new String(fetch(files[i]), UTF_8)));
                    } else {
                        result.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // A cancel noticed after the last track still gives null.
                return cancelled ? null : result;
            } catch (IOException | XmlPullParserException e) {
                // After a cancel, fetch throws on purpose, so that failure is not printed.
                if (!cancelled) {
                    e.printStackTrace();
                }
                return null;
            } finally {
                finished = true;
            }
        }

        private byte[] fetch(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                int code = connection.getResponseCode();
                // Only 200 is accepted; any other status fails the whole expansion.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException(address + ": HTTP " + code);
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream()) {
                    // Reading stops at the next chunk after a cancel. The throw below ensures a
                    // partial body is never parsed.
                    for (int n = in.read(buffer); n != -1 && !cancelled; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                }
                if (cancelled) {
                    throw new IOException(address + ": cancelled");
                }
                return bytes.toByteArray();
            } finally {
                connection.disconnect();
            }
        }

        /** One FILE track per RSS item that has an enclosure, with the item's title and description. */
        private static List<AudioItem> readFeed(byte[] body) throws IOException, XmlPullParserException {
            List<AudioItem> tracks = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser find the encoding from the document itself.
            parser.setInput(new ByteArrayInputStream(body), null);
            boolean inItem = false;
            String title = null;
            String text = null;
            String enclosure = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // getName is null for text events, so those never match a tag name.
                String tag = parser.getName();
                // Each item clears the saved fields so that values from the previous item never
                // carry over. A title or description outside an item, such as the channel's, is
                // ignored.
                if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                    inItem = true;
                    title = null;
                    text = null;
                    enclosure = null;
                } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                    // nextText moves the parser to the element's END_TAG, so the loop's next()
                    // continues after the element.
                    title = parser.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                    text = parser.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                    enclosure = parser.getAttributeValue(null, "url");
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    inItem = false;
                    // An item without an enclosure URL produces no track.
                    if (enclosure != null) {
                        tracks.add(new AudioItem(enclosure, title, text, AudioItem.TrackType.FILE));
                    }
                }
            }
            return tracks;
        }

        /**
         * One track per entry of an M3U or PLS list, titled by the list (else by the list's own
         * title); an entry of unknown length (-1) is a live stream, any other a remote file.
         */
        private static List<AudioItem> readList(String address, String listTitle, String body) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            // A "[playlist]" header marks PLS; any other body is read as M3U.
            boolean pls = body.trim().toLowerCase().startsWith("[playlist]");
            String title = null;
            boolean live = false;
            // Accepts both CRLF and LF line ends.
            String[] lines = body.split("\r?\n");
            for (String line : lines) {
                line = line.trim();
                if (pls) {
                    int equals = line.indexOf('=');
                    // The check is case-insensitive, so "File1=" counts while lines such as
                    // "NumberOfEntries=3" are skipped.
                    if (!line.toLowerCase().startsWith("file") || equals < 0) {
                        continue;
                    }
                    String number = line.substring(4, equals);
                    title = plsValue(lines, "Title" + number);
                    live = "-1".equals(plsValue(lines, "Length" + number));
                    line = line.substring(equals + 1).trim();
                } else if (line.startsWith("#EXTINF:")) {
                    // "#EXTINF:-1,Radio" gives the title "Radio" and marks the entry live; both
                    // apply to the next URI line.
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    live = line.substring(8, comma >= 0 ? comma : line.length()).trim().equals("-1");
                    continue;
                } else if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String uri = new URL(new URL(address), line).toString();
                tracks.add(new AudioItem(uri, title != null && !title.isEmpty() ? title : listTitle, null,
                        live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                // Reset so that an #EXTINF line applies to one entry only.
                title = null;
                live = false;
            }
            return tracks;
        }

        private static String plsValue(String[] lines, String key) {
            for (String line : lines) {
                line = line.trim();
                // A case-insensitive prefix match that includes '=', so "Title1" does not match
                // "Title10=". The first matching line wins.
                if (line.regionMatches(true, 0, key + "=", 0, key.length() + 1)) {
                    return line.substring(key.length() + 1).trim();
                }
            }
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1 at the end of the stream, and returns every byte in order.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
