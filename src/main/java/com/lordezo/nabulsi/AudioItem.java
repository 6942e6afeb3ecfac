/*
 * Describes one playlist track and carries it between components as a Parcelable. The type decides
 * how the track is played and offered: isAsset, isCacheable and isLiveStream read it, while
 * isRemote looks only at the uri's scheme. Two items count as the same track only when both uri
 * and type match, so an item with a null uri never matches anything. Parcel writing and reading
 * must keep the same field order.
 */
package com.lordezo.nabulsi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what to show for it, and its kind.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track a collection's track_types array names, in plain words. */
    public enum Type {
        ASSET, REMOTE, LIVE, FEED;

        /** A live radio stream: never cached, downloaded or set as a ringtone. */
        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** The type a track_types entry names ("asset", "remote", "live", "feed"); unknown words are remote files. */
        static Type parse(String word) {
            // Names are compared case-insensitively after trimming, so " Live " gives LIVE. A null
            // word is compared as an empty string, which matches no name and falls through to
            // REMOTE.
            for (Type type : values())
                if (type.name().equalsIgnoreCase(word == null ? "" : word.trim())) return type;
            return REMOTE;
        }
    }

    public String uri, title, description, artist, album, year;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same as no real track. */
    public static AudioItem empty() {
        // Its null uri makes isSameAs false against every item, itself included.
        return new AudioItem(null, "", "", Type.REMOTE);
    }

    /** The uri is an http(s) URL. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file that may be downloaded to the cache. */
    public boolean isCacheable() {
        // Both tests are needed: a LIVE or FEED item with an http uri is not cacheable, nor is a
        // REMOTE item whose uri is not http(s).
        return type == Type.REMOTE && isRemote();
    }

    /** A file bundled in the app's assets, under the playlist's folder. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null on either side gives false: a null a is caught here, a null b inside isSameAs.
        return a != null && a.isSameAs(b);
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
        // The type is written by name in the fourth slot, where createFromParcel reads it back for
        // valueOf.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take uri, title and
            // description in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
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
