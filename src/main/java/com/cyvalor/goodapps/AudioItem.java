/*
 * Carries one track between playlists, the service and the screens, and through a Parcel in a
 * fixed field order. Its TrackType decides how it plays and what can be done with it: assets and
 * non-http URIs are never shared or cached, and FEED and PLAYLIST entries are to be expanded.
 * Identity across reloaded lists rests on matching URI and title, not on the object.
 */
package com.cyvalor.goodapps;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist: its texts, its URI (asset file name or URL) and its kind. */
public class AudioItem implements Parcelable {

    /** The kind of a track; a screen's _types array names it by the lower-case word ("asset", "file", ...). */
    public enum TrackType {
        ASSET, FILE, STREAM, FEED, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** A feed or remote playlist, which the expander replaces by its entries. */
        public boolean isExpandable() {
            return this == FEED || this == PLAYLIST;
        }

        public static TrackType fromWord(String word) {
            // Locale.US keeps the upper-casing independent of the device language, so asset maps
            // to ASSET everywhere. A word that names no constant makes valueOf throw
            // IllegalArgumentException.
            return valueOf(word.toUpperCase(Locale.US));
        }
    }

    /**
     * Its null URI makes isSameItem false against every item, itself included; only areSame(EMPTY,
     * EMPTY) matches, through the identity check.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for "no item": it is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A web address someone else can open, so sharing adds it. */
    public boolean hasShareableUri() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file (not a live stream), which can be downloaded for offline play. */
    public boolean isCacheable() {
        // A STREAM with an https URI is shareable but not cacheable.
        return type == TrackType.FILE && hasShareableUri();
    }

    /** Same URI and title: the same track, in this list or in a reloaded copy of it. */
    public boolean isSameItem(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    /**
     * a == b makes one object, or two nulls, count as the same; otherwise a must be non-null and
     * match b through isSameItem.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameItem(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow writeToParcel's
            // order: uri, title, description, type, then artist, album and year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
