/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, asset folder and sound type from the intent. setSound then streams the audio through open
 * and copy into the public folder for that type, registers the copy in MediaStore and makes that
 * row the system default for the type. Every request ends in exactly one local broadcast, either
 * success or error. That broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that
 * category to match.
 */
package com.cyvalor.goodapps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/** Sets a track as the ringtone, notification sound or alarm: copies it to shared storage, adds it to MediaStore and makes it the default. */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.cyvalor.goodapps.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.cyvalor.goodapps.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.cyvalor.goodapps.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.cyvalor.goodapps.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.cyvalor.goodapps.SetRingtoneService.ERROR";

    // The download cache index every screen switches the cache service to.
    private static final String CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts by assuming success. Any IOException or RuntimeException from setSound switches
        // the action to the error broadcast, including the NullPointerException a missing item
        // causes.
        String result = BROADCAST_RINGTONE_SET;
        try {
            // When the type extra is absent, the request is treated as a ringtone.
            setSound((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        } catch (IOException | RuntimeException e) {
            result = BROADCAST_ERROR;
        }
        Intent done = new Intent(result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm get their own public folders; every other type, such as TYPE_ALL,
        // goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is ignored. If the folder can't be made, the FileOutputStream in
        // copy throws, and the request fails.
        dir.mkdirs();
        // The copy is named after the last segment of the item's uri: "tones/bell.mp3" becomes
        // Ringtones/bell.mp3, replacing an earlier file of that name. A uri with no path segment
        // gives null, and new File then throws NullPointerException.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name);
        // copy closes the stream that open returns, and deletes the partial file if copying fails.
        copy(open(item, folder), file);

        String path = file.getAbsolutePath();
        // The guess uses only the file extension; an unknown extension yields null, which falls
        // back to audio/mpeg below.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An empty or missing title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag matching the chosen type is true. With TYPE_ALL, all three flags are
        // false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A row left from setting the same file before is replaced.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        // insert returns null when the provider refuses the row. The IOException thrown here turns
        // that into the error broadcast.
        Uri row = getContentResolver().insert(table, values);
        if (row == null) {
            throw new IOException("MediaStore refused " + path);
        }
        // A SecurityException here, for example from a missing settings permission, is a
        // RuntimeException and also ends in the error broadcast.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
    }

    // The track's audio: the asset in its folder, the downloaded copy, or else its URL.
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset paths are relative to the folder: folder "tones" with uri "bell.mp3" opens
        // "tones/bell.mp3". A null or empty folder uses the uri alone.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // The index may name a file that has since been removed; isFile catches that, and the
        // track is then fetched from its URL.
        if (cache != null && cache.isFileCached(item.uri)) {
            File cached = new File(cache.getPath(item.uri));
            if (cached.isFile()) {
                return new FileInputStream(cached);
            }
        }
        // Here the uri must be an absolute URL; otherwise MalformedURLException, an IOException,
        // ends the request.
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        // Both resources are closed even on failure, including the stream handed in by open.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // Removes any half-written copy. The exception is rethrown so that setSound stops
            // before it touches MediaStore.
            file.delete();
            throw e;
        }
    }
}
