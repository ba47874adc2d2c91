/*
 * Lists the four kinds of track source. isLive is true for STREAM only.
 */
package com.fenviren.teloletmusik;

/**
 * A track's kind, named in lower case in the AudioNNNNNN_track_types arrays: a file in the
 * playlist's assets folder, a remote file, a live stream, or a remote playlist to expand.
 */
public enum AudioItemType {
    ASSET,
    REMOTE,
    STREAM,
    PLAYLIST;

    public boolean isLive() {
        return this == STREAM;
    }
}
