/*
 * Keeps a record per source URI key: the downloaded file's name, whether it is cached, its
 * CacheState and its progress, all guarded by the map's own lock. Paths are the stored file name
 * joined to the shared static directory. read and write turn the entries into a JSON object keyed
 * by URI in the app's private files. mergeFrom folds one map into another, and setState also
 * notifies the statusListener once the lock is released.
 */
package com.cyvalor.goodapps;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's index: a CacheItem per source URI, kept in memory and written to an index
 * file as JSON by AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap {

    public interface Listener {
        void onDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    /**
     * Folder that holds the downloaded files; set by AudioCacheService when it is created.
     */
    private static volatile String directory = "";

    public Listener listener;
    /**
     * setState reads statusListener once into a local, so a concurrent reassignment cannot turn it
     * null between the check and the call.
     */
    public CacheSession.StatusListener statusListener;

    /**
     * Insertion order is kept, so write saves the entries in the order they were first touched and
     * read restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Lookups never add an entry: a missing key gets CacheItem.empty() instead, while the
        // setters go through entry and create one.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        // The listener runs outside the lock, so a slow listener does not hold up other threads
        // using this map.
        CacheSession.StatusListener l = statusListener;
        if (l != null) {
            l.onStatusChanged(key, state);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public synchronized boolean isFileCached(String key) {
        return getItem(key).cached;
    }

    /**
     * The full path of the key's file, or "" when it has none.
     */
    public synchronized String getPath(String key) {
        String fileName = getItem(key).fileName;
        // For a stored name ep.mp3 and directory /data/x the result is /data/x/ep.mp3. An empty
        // file name gives the empty string, and changing the directory moves every path with it.
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    public synchronized void setPath(String key, String path) {
        entry(key).fileName = new File(path).getName();
    }

    /**
     * A path in the cache directory named after the URI's last segment that no file and no other
     * entry uses yet.
     */
    public synchronized String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) name = "audio";
        // With dot > 0, a leading-dot name such as .cfg stays whole as the base and has no
        // extension.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // If ep.mp3 exists on disk or belongs to another key, ep-1.mp3 is tried, then ep-2.mp3,
        // and so on; the key's own entry does not block its current name. The path is only chosen
        // here, and no file is created.
        for (int i = 1; new File(directory, name).exists() || isNameTaken(name, key); i++) {
            name = base + "-" + i + extension;
        }
        return new File(directory, name).getPath();
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Copies other's entries into this map; other's entry wins where both have the key.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // other is copied under its own lock and the copy is merged under this one, so no thread
        // holds both monitors and two maps merging into each other cannot deadlock. The CacheItem
        // objects are shared afterwards, so changing an entry through either map changes it in
        // both.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Reads the index file filename from the app's files; FileNotFoundException when it is absent.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return fromJson(new JSONObject(bytes.toString("UTF-8")));
        } finally {
            in.close();
        }
    }

    /**
     * Writes this map to the index file filename in the app's files.
     */
    void write(Context context, String filename) throws IOException, JSONException {
        // The JSON is built before the file is opened, because openFileOutput truncates the file;
        // a JSONException therefore leaves the old index intact.
        byte[] data = toJson().toString().getBytes("UTF-8");
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject o = new JSONObject();
            o.put("fileName", item.fileName);
            o.put("cached", item.cached);
            o.put("state", item.state.name());
            json.put(e.getKey(), o);
        }
        return json;
    }

    private static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // Missing fields read as the empty name and false. An unknown state name makes valueOf
            // throw IllegalArgumentException, which the loader and updater report as ERROR.
            item.fileName = o.optString("fileName");
            item.cached = o.optBoolean("cached");
            item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private boolean isNameTaken(String name, String key) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (name.equals(e.getValue().fileName) && !e.getKey().equals(key)) return true;
        }
        return false;
    }
}
