/*
 * Two callbacks: onTrackLoaded carries a parsed track, and onError the failing stream url with an
 * error code.
 */
package com.fenviren.teloletmusik;

/**
 * Gets a live stream's status from ShoutcastInfoTask. A status page that could not be read is
 * reported to onError with the stream's url first, then LoadedTrack.empty() is loaded.
 */
interface AudioLoadListener {

    void onTrackLoaded(LoadedTrack track);

    void onError(String url, int error);
}
