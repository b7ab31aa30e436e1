/*
 * Holds one playlist track and the tags read for it. Equality and hashing ignore the album, artist
 * and year tags, so filling them in later keeps an item equal to the one it was copied from. The
 * item crosses components as a Parcelable whose write and read orders mirror each other field by
 * field.
 */
package com.torlelor.WoodpeckerBirdSounds;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a file in the assets, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type named by a track type string of the resources, such as "live_stream".
         */
        static Type fromString(String name) {
            // Spacing and case are ignored, so " live_stream " gives LIVE_STREAM; a name matching
            // no constant makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * One instance, handed out by every empty() call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String fileOrUri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String fileOrUri, String title, String description, Type type) {
        this.fileOrUri = fileOrUri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        String uri = normalizeUri(fileOrUri).toLowerCase(Locale.US);
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isCacheable() {
        // A remote live stream is never cacheable, whatever its address.
        return isRemote() && !type.isLiveStream();
    }

    /**
     * The URI trimmed and with a lower-case scheme, so two spellings of one address compare
     * equal; "" for null.
     */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : Uri.parse(uri.trim()).normalizeScheme().toString();
    }

    /**
     * An item that matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(fileOrUri, item.fileOrUri) && ObjectUtils.equal(title, item.title) &&
            ObjectUtils.equal(description, item.description) && type == item.type;
    }

    @Override
    public int hashCode() {
        // Only fileOrUri is hashed; items equal under equals share that field, so they also share
        // a hash.
        return fileOrUri == null ? 0 : fileOrUri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the reads in createFromParcel; type travels as its
        // constant name.
        out.writeString(fileOrUri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // type is passed as null and set only after the tags, since its name is the last value
            // written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
