/*
 * Describes one playable track for a playlist and carries it across processes as a Parcelable. Its
 * type decides how the track is opened and whether it can be downloaded. Two items count as the
 * same track when their non-null uris match; titles and other fields are not compared.
 */
package com.pelvitix.mckekeloffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is what is played and the key of its cached copy.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, URL, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared placeholder with a null uri, so isSameAs matches it only with itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(final String uri, final String title, final String description, final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True for both URL and LIVE_STREAM, while isDownloadable below accepts URL alone.
     */
    public boolean isUrl() {
        return type == Type.URL || type == Type.LIVE_STREAM;
    }

    public boolean isDownloadable() {
        return type == Type.URL;
    }

    public boolean isSameAs(final AudioItem other) {
        // An item whose uri is null is the same only as itself; two distinct items both with null
        // uris are not the same.
        return this == other || (other != null && uri != null && uri.equals(other.uri));
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // Two nulls count as the same; a null and a non-null item never do.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type travels as its enum name, and a null type travels as a null string.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Reads must follow the write order exactly: uri, title, description, album, artist,
            // year, then type.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            final String type = in.readString();
            // Type.valueOf throws IllegalArgumentException for a name that is not a constant of
            // Type.
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
