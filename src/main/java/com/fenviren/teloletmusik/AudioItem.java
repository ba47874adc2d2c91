/*
 * Holds a track's fields unchanged after construction. The static helpers put an asset track's
 * path together, tell the source kinds apart and compare two tracks for identity, and the
 * Parcelable form lets whole tracks travel inside intents.
 */
package com.fenviren.teloletmusik;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is a file name in the playlist's assets folder for an asset
 * track, a full URL otherwise.
 */
public class AudioItem implements Parcelable {
    /**
     * Built from empty strings, the ASSET type and null metadata.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", AudioItemType.ASSET, null, null, null);

    private final String uri;
    private final String title;
    private final String description;
    private final AudioItemType type;
    private final String artist;
    private final String album;
    private final String year;

    public AudioItem(String uri, String title, String description, AudioItemType type,
            String artist, String album, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    // The item that stands for no track; it is the same track as no other item.
    public static AudioItem empty() {
        return EMPTY;
    }

    // False when either item is missing.
    public static boolean isSameTrack(AudioItem first, AudioItem second) {
        // Null on either side gives false, so callers need no null checks.
        return first != null && first.isSameTrack(second);
    }

    public boolean isSameTrack(AudioItem other) {
        // Only type, uri and title are compared. Description, artist, album and year may differ,
        // and TextUtils.equals treats two nulls as equal.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public AudioItemType getType() {
        return type;
    }

    // An asset track's path in the assets, under its playlist's folder.
    public String getAssetPath(String folder) {
        // With folder "music" and uri "a.mp3" this gives "music/a.mp3". A null or empty folder
        // gives the bare uri.
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    public boolean isAsset() {
        return type == AudioItemType.ASSET;
    }

    // Played from its URL, not from the assets.
    public boolean isRemote() {
        // REMOTE, STREAM and PLAYLIST all count as remote.
        return !isAsset();
    }

    // Only a remote file can be copied to the offline cache.
    public boolean isDownloadable() {
        // Narrower than isRemote: STREAM and PLAYLIST are remote but give false here.
        return type == AudioItemType.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(uri);
        parcel.writeString(title);
        parcel.writeString(description);
        // The type goes by name; createFromParcel turns it back with valueOf.
        parcel.writeString(type.name());
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            // Java evaluates arguments left to right, so the seven readString calls fill the
            // constructor in the order writeToParcel wrote them.
            return new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(),
                    AudioItemType.valueOf(parcel.readString()), parcel.readString(),
                    parcel.readString(), parcel.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
