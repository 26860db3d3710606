/*
 * A Parcelable value that carries one track between screens and the player service. For playback,
 * a track's identity is its uri, title and type only. isSameAs ignores the description and the tag
 * fields, so filling in tags later does not make the service restart a track. The order in
 * writeToParcel and in CREATOR must match field for field.
 */
package com.mivorio.dev288282.app335976;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: an asset, a remote file or a live stream. The tag fields (artist,
 * album, year) stay null until something fills them in.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track. The ids in a station's track_types array are the lower-case names:
     * "asset", "file" or "stream".
     */
    public enum Type {
        ASSET,
        FILE,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromId(String id) {
            // Surrounding spaces and case are ignored, so " Stream " gives STREAM; an unknown id
            // makes valueOf throw IllegalArgumentException.
            return valueOf(id.trim().toUpperCase(Locale.US));
        }

        String id() {
            return name().toLowerCase(Locale.US);
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for no track.
     */
    public static AudioItem empty() {
        // Its empty uri is not remote, so the empty item is never downloadable.
        return new AudioItem("", "", "", Type.FILE);
    }

    /**
     * True when both are null, or both name the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and the same object. If a is null and b is not, the result is
        // false, and isSameAs also returns false when b is null.
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * Same uri, title and type.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A web address, which can be shared as it is.
     */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A remote file, not a live stream.
     */
    public boolean isDownloadable() {
        // type must be set. A remote STREAM gives false, and a remote FILE or ASSET gives true.
        return isRemote() && !type.isLiveStream();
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by name, so reordering the enum keeps old parcels readable, but
        // renaming a constant does not.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The read order mirrors writeToParcel exactly. The tags are set after construction
            // because the constructor does not take them.
            AudioItem item = new AudioItem(uri, title, description, Type.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
