/*
 * Reads three tags from a prepared MediaMetadataRetriever once, at construction, and keeps them as
 * non-null strings, so the getters only return them.
 */
package com.fenviren.teloletmusik;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: artist, album and year. A missing tag is "".
 */
final class TrackInfo {

    private final String artist;
    private final String album;
    private final String year;

    /**
     * Reads the tags from a retriever whose data source is set. Files without a year tag (Ogg
     * Vorbis keeps it in DATE) give their date instead.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        album = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        String tag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // DATE is asked for only when YEAR is null, and text turns a missing value into "", so a
        // getter never returns null.
        year = text(tag != null ? tag
                : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
    }

    private static String text(String tag) {
        return (tag != null) ? tag : "";
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
