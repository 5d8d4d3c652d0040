/*
 * Holds one track's text fields, its url and its source, and carries them between components as a
 * Parcelable. Identity is url plus source, and the shared placeholder has no url, so it never
 * matches any track, not even itself.
 */
package com.normerio.billieeilishbestsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset track, url is the file name inside the playlist's folder;
 * for a URL track or a live stream it is the http URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The source decides how url is read: ASSET names a file opened from the app's assets, while
     * URL and LIVE go to the player as they are.
     */
    enum Source {
        ASSET,
        URL,
        LIVE;

        /**
         * Live streams have no end: they cannot be downloaded, cached or set as tones.
         */
        boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * Every empty() call returns this one object; its url is null, so isPlayable and isSameTrack
     * are always false for it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.URL);

    String title;
    String artist;
    String album;
    String year;
    String url;
    String description;
    /**
     * Set only by the constructor; together with url it decides identity in isSameTrack.
     */
    final Source source;

    AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    /**
     * A placeholder with no URL, so it is the same track as no real item.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    boolean isPlayable() {
        // An empty string counts as no URL, the same as null.
        return url != null && url.length() > 0;
    }

    /**
     * Only an item with a URL that works outside the app is shared with its URL.
     */
    boolean isShareable() {
        return !isAsset() && isPlayable();
    }

    /**
     * The same URL from the same source; a null other is no track.
     */
    boolean isSameTrack(AudioItem other) {
        // Both fields must match, so the same string held by an ASSET item and by a URL item makes
        // two different tracks.
        return other != null && url != null && url.equals(other.url) && source == other.source;
    }

    static boolean areSameTrack(AudioItem a, AudioItem b) {
        // A null a returns false without a call, so either argument may be null.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written in the exact order createFromParcel reads back; a new field has to go at the
        // same place in both.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        out.writeString(description);
        // The source travels as its enum name and comes back through Source.valueOf, which throws
        // on a name that is not a constant.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final String title = in.readString();
            final String artist = in.readString();
            final String album = in.readString();
            final String year = in.readString();
            final String url = in.readString();
            final String description = in.readString();
            // The constructor takes only four of the fields, so artist, album and year are
            // assigned afterwards.
            final AudioItem item = new AudioItem(title, description, url, Source.valueOf(in.readString()));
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
