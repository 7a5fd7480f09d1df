package com.belnono;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track. The values of the R.array.*_track_types arrays name these constants
     * (any case); see {@link #of(String)}.
     */
    public enum TrackType {
        /** A live radio stream. */
        STREAM,
        /** A .pls or .m3u playlist on a server, expanded into the streams it lists. */
        PLAYLIST,
        /** An audio file on a server; it can be cached and downloaded. */
        FILE,
        /** An audio file bundled in the assets, relative to Playlist.folder. */
        ASSET;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type a track-types value names. A value that names none counts as a live stream. */
        public static TrackType of(String value) {
            for (TrackType t : values()) {
                // Matching ignores case and surrounding space, so " file " gives FILE. null is
                // treated as "", which names no type.
                if (t.name().equalsIgnoreCase(value == null ? "" : value.trim())) {
                    return t;
                }
            }
            // Unknown, empty and null values all fall back to STREAM.
            return STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Never null. */
    public TrackType type;

    /**
     * Its uri is null, so isSameAs never matches it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.STREAM);

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes STREAM, so type is never null.
        this.type = type != null ? type : TrackType.STREAM;
    }

    /** A non-null item that matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** Remote items show their uri in shared and now-playing text. */
    public boolean hasUri() {
        return type != TrackType.ASSET && uri != null;
    }

    /** Same uri, title and type. Never true for null or for {@link #empty()}, which has no uri. */
    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year do not count.
        return other != null && uri != null && uri.equals(other.uri)
                && TextUtils.equals(title, other.title) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // False when a is null; b may be null.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type is written last by name. The creator reads the fields in the same order.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type passed here is null, so the constructor sets STREAM until the stored name
            // is read below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // A stored name that matches no constant reads back as STREAM.
            item.type = TrackType.of(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
