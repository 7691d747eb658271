/*
 * Checks Playlist on its own, built from a screen's resource arrays as its activity builds it:
 * track kinds and expandability, next and previous under each repeat mode, shuffle order, list and
 * item comparison, and an AudioItem's parcel round trip.
 */
package com.cyvalor.goodapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.cyvalor.goodapps.Playlist.AdvanceReason;
import com.cyvalor.goodapps.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A screen's list as its activity builds it; 63 adds a fourth (feed) track to 62's three. */
    private Playlist build(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The folder is expected to be this key's part before the slash.
        builder.storageKey = "Audio" + screen + "/playlist_773625_712673_" + screen;
        builder = builder.fromResources(context, array(screen, "files"), array(screen, "titles"),
                array(screen, "descriptions"), array(screen, "types"));
        builder.id = "Audio" + screen;
        return builder.build();
    }

    private int array(String screen, String kind) {
        // 0 when the screen has no such array.
        return context.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", context.getPackageName());
    }

    @Test
    public void buildsAScreensTracksFromItsArrays() {
        Playlist playlist = build("290763");
        assertEquals(4, playlist.size());
        assertEquals("Audio290763", playlist.folder);
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isCacheable());
        assertTrue(playlist.getItem(2).type.isLiveStream());
        // -1 means no track is chosen yet.
        assertEquals(-1, playlist.getCurrentIndex());
        // Screen 63's feed track makes its list expandable; 62's list has no such track.
        assertTrue(Playlist.isExpandable(context, array("290763", "types"), array("290763", "files")));
        assertFalse(Playlist.isExpandable(context, array("290762", "types"), array("290762", "files")));
    }

    @Test
    public void nextStopsAtTheEndRepeatsOneTrackAndWrapsAll() {
        Playlist playlist = build("290762");
        // From -1 a manual next moves to 0 and reports true.
        assertTrue(playlist.next(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(AdvanceReason.TRACK_COMPLETED);
        playlist.next(AdvanceReason.TRACK_COMPLETED);
        // Without repeat, completing the last track returns false and leaves no current item.
        assertFalse(playlist.next(AdvanceReason.TRACK_COMPLETED));
        assertNull(playlist.getCurrentItem());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK repeats on completion, but a manual next still moves on.
        playlist.next(AdvanceReason.TRACK_COMPLETED);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last track, 2, back to 0.
        playlist.next(AdvanceReason.TRACK_COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void previousWrapsOnlyWhenRepeatingAll() {
        Playlist playlist = build("290762");
        playlist.setCurrentIndex(2);
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.previous();
        // Without repeat, previous stops at 0 rather than wrapping.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from 0 wraps to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = build("290763");
        Playlist copy = build("290763");
        assertTrue(playlist.hasSameTracks(copy));
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle starts the order at the current track, 2, so it can never equal 0,1,2,3 and
        // hasSameTracks turns false without depending on chance.
        playlist.shuffle();
        assertFalse(playlist.hasSameTracks(copy));
        assertTrue(playlist.hasSameTracks(playlist));

        Set<Integer> played = new HashSet<>();
        int[] order = new int[4];
        // Four completions visit every track once, then the index becomes -1 because repeat is
        // off.
        for (int i = 0; i < 4; i++) {
            order[i] = playlist.getCurrentIndex();
            played.add(order[i]);
            playlist.next(AdvanceReason.TRACK_COMPLETED);
        }
        assertEquals(2, order[0]);
        assertEquals(4, played.size());
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(order[3]);
        // previous follows the shuffled order, not index order.
        playlist.previous();
        assertEquals(order[2], playlist.getCurrentIndex());
    }

    @Test
    public void comparesListsByIdByObjectAndItemsByUriAndTitle() {
        Playlist playlist = build("290762");
        Playlist copy = build("290762");
        assertTrue(playlist.isSamePlaylist(copy));
        assertFalse(playlist.isSamePlaylist(null));
        assertFalse(playlist.isSamePlaylist(build("290763")));
        // isEquivalent fails for a separately built copy even though its id and tracks match.
        assertFalse(playlist.isEquivalent(copy));

        AudioItem talk = copy.getItem(1);
        // The copy's item is found in the other list, matched by uri and title rather than by
        // identity.
        assertEquals(1, playlist.indexOf(talk));
        assertEquals(1, playlist.indexOfUri(talk.uri));
        assertFalse(AudioItem.areSame(talk, AudioItem.empty()));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));

        Parcel parcel = Parcel.obtain();
        talk.year = "2019";
        // year is set before writing to check that the field travels through the parcel.
        talk.writeToParcel(parcel, 0);
        // Rewinds the parcel; otherwise reading would start where the writes left off.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(back.isSameItem(talk));
        assertEquals("2019", back.year);
        assertTrue(back.isCacheable());
    }
}
