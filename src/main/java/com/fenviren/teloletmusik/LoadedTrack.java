/*
 * Holds the numbers and song title read from one status page, unchanged after construction.
 */
package com.fenviren.teloletmusik;

/**
 * A live stream's status as its Shoutcast status page (7.html) gives it. empty() is the one
 * result for a stream whose page could not be read; the screens compare it by identity.
 */
final class LoadedTrack {

    /**
     * The single empty instance, shared by every caller of empty(). A new LoadedTrack with the
     * same zeros and empty title is a different object, so the identity check would not treat it
     * as empty.
     */
    private static final LoadedTrack EMPTY = new LoadedTrack(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int streamStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    LoadedTrack(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always returns the same object, which is what makes the identity comparison work.
     */
    static LoadedTrack empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    /** 1 while the stream is online. */
    int getStreamStatus() {
        return streamStatus;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    String getSongTitle() {
        return songTitle;
    }
}
