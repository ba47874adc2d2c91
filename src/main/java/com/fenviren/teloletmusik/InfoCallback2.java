/*
 * Implemented by screens that show a track's tags once they are read.
 */
package com.fenviren.teloletmusik;

/**
 * Gets the tags read by AssetInfoTask or RemoteInfoTask; null when the file could not be read.
 */
interface InfoCallback2 {

    void onInfoLoaded(TrackInfo info);
}
