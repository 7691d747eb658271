/*
 * Checks that SetRingtoneService copies a bundled asset into the public folder for each sound
 * type, adds it to MediaStore's audio table and makes it the default, and that a track it can't
 * read changes nothing. MediaRows serves that table under the "media" authority, and a local
 * receiver collects every result broadcast. Rows and results build up over a test, so checks index
 * them by call order.
 */
package com.cyvalor.goodapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** MediaStore's audio table, as far as the service and RingtoneManager use it. */
    public static class MediaRows extends ContentProvider {
        /**
         * Static so the checks can read what the service inserted; setUp registers a new provider
         * before each test, and its onCreate empties the map.
         */
        static final Map<Long, ContentValues> rows = new LinkedHashMap<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count up from 1 in insert order, so the three sounds of one test get 1, 2 and 3.
            // Delete removes nothing, so an id is never reused.
            long id = rows.size() + 1;
            rows.put(id, values);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            // The id is the last path segment of the Uri. An unknown id gives a null type.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete, query and update change and return nothing, so only rows added by insert are
            // ever seen.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    /**
     * Entry i is the action broadcast for the i-th setSound call of a test.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaRows.class, "media");
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                new AudioItem(file, "Tone", null, AudioItem.TrackType.ASSET));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio290762");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        app.startService(intent);
        // The copy, the rows and the broadcasts are read right after this returns, so the
        // service's work must be finished by then.
        Host.run();
    }

    @Test
    public void setsAnAssetAsEachTypeOfSound() throws Exception {
        long size;
        try (InputStream in = app.getAssets().open("Audio290762/tone.wav")) {
            size = in.available();
        }
        // The arrays line up by index. Index 1, for example, pairs the notifications folder,
        // IS_NOTIFICATION and TYPE_NOTIFICATION.
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            setSound("tone.wav", types[i]);
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone.wav");
            assertEquals(size, copy.length());

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            ContentValues row = MediaRows.rows.get(ContentUris.parseId(sound));
            assertEquals(copy.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
            for (int f = 0; f < flags.length; f++) {
                // Every flag must be stored. For i = 1 the row needs IS_NOTIFICATION true and the
                // other two false, and a missing flag gives null, which fails against the Boolean.
                assertEquals(flags[f], f == i, row.getAsBoolean(flags[f]));
            }
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(i));
        }
    }

    @Test
    public void unreadableTrackSetsNothing() {
        // The service is expected to broadcast an error first and to leave no row, no default
        // alarm and no copied file.
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(0));
        assertTrue(MediaRows.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "missing.wav").exists());
    }
}
