/*
 * Describes one playlist track by uri, title and Type, plus tag text, and lets it travel in
 * Intents as a Parcelable. Type decides what the rest of the app may do with a track: open it as
 * an asset, cache it, or share its url. isSameAs and areSame compare tracks by type and uri only.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, FILE, STREAM, PODCAST;

        /**
         * Parses a track_types string ("asset", "file", "stream" or "podcast"); anything else is a
         * file.
         */
        static Type parse(String name) {
            // Matching ignores case, so "Stream" parses as STREAM. Null or an unknown word matches
            // no name and falls through to FILE.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }

        /**
         * Only STREAM counts as live. AudioService builds its Player with this, and a live Player
         * reports duration -1 and refuses seeks.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * The shared instance returned by empty(): empty uri and title, type FILE.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", Type.FILE);

    /**
     * Tag strings default to empty. The constructor sets only uri, title and type.
     */
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri = "";
    public String description = "";
    public Type type = Type.FILE;

    public AudioItem(String uri, String title, Type type) {
        this.uri = uri;
        this.title = title;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files are downloaded into the cache.
     */
    public boolean isCacheable() {
        return type == Type.FILE;
    }

    /**
     * Assets and podcasts have no shareable url by this rule.
     */
    public boolean hasShareableUrl() {
        return type == Type.FILE || type == Type.STREAM;
    }

    public boolean isSameAs(AudioItem other) {
        // Title and tags are ignored, so two items with the same type and uri count as the same
        // track even when their titles differ.
        return other != null && type == other.type && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; one null and one item do not.
        return (a == null || b == null) ? a == b : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel: uri, title, type name, artist, album, year,
        // description.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads come back as uri, title
            // and type in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
