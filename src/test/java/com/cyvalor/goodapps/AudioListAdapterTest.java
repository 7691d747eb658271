/*
 * Checks that AudioListAdapter turns a Playlist into rows, marks the current track and fills each
 * row's context menu. Entries come first from the screen's callback, then from the adapter,
 * depending on the track's type and on whether the row is current. The test lays a RecyclerView
 * out at a fixed size so the rows are actually built, then creates context menus on them and taps
 * one.
 */
package com.cyvalor.goodapps;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    /** "group:position" of each entry that a long press on the row puts in its context menu. */
    private static List<String> contextMenu(View row) {
        // ContextMenuBuilder is the platform's internal menu class; it lets createContextMenu run
        // on a row without a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            entries.add(item.getGroupId() + ":" + item.getItemId());
        }
        return entries;
    }

    @Test
    public void rowsShowTracksAndOfferTheScreensPlayerAndDownloadGroups() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Audio290762's tracks: an asset, a remote file and a live stream; the asset is current.
        Playlist playlist = new Playlist.PlaylistBuilder(activity).fromResources(activity,
                R.array.Audio290762_track_files, R.array.Audio290762_track_titles,
                R.array.Audio290762_track_descriptions, R.array.Audio290762_track_types).build();
        // Index 0 becomes the current track, so only the first row shows the current marker and
        // the pause, stop and restart entries.
        playlist.setCurrentIndex(0);
        List<Integer> tapped = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new AudioListAdapter(activity, tapped::add,
                (menu, position) -> menu.add(6, position, 0, R.string.audio_context_menu_track_info),
                playlist, R.layout.audio_list_row_audio290762));
        activity.setContentView(list);
        // Without a measure and layout pass the RecyclerView creates no children, and getChildAt
        // would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View current = list.getChildAt(0);
        assertEquals("Tuning Tone 62", ((TextView) current.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, current.findViewById(R.id.row_current).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.row_current).getVisibility());

        // The screen's own entries first; then play, and pause, stop, play from start on the current row.
        assertEquals(Arrays.asList("6:0", "14:0", "16:0", "17:0", "18:0"), contextMenu(current));
        // A remote file can be downloaded (and played when done), cancelled and deleted.
        assertEquals(Arrays.asList("6:1", "14:1", "11:1", "12:1", "13:1", "19:1"), contextMenu(list.getChildAt(1)));
        // A live stream has nothing to download.
        assertEquals(Arrays.asList("6:2", "14:2"), contextMenu(list.getChildAt(2)));

        list.getChildAt(2).performClick();
        // A tap reports the row's position to the click callback.
        assertEquals(Arrays.asList(2), tapped);
    }
}
