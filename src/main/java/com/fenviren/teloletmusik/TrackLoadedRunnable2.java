/*
 * Opens the track info dialog with details from a loaded track. It closes the progress dialog,
 * fills the fields through fillTrackInfo, resets the scroll, sets the flag and shows the dialog.
 */
package com.fenviren.teloletmusik;

final class TrackLoadedRunnable2 implements Runnable {

    TrackLoadedRunnable2(Audio144545 audio144545, AudioItem audioitem, LoadedTrack loadedtrack)
    {
        activity = audio144545;
        item = audioitem;
        track = loadedtrack;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio144545.DIALOG_GET_TRACK_INFO);
        Audio144545.fillTrackInfo(activity, item, track);
        Audio144545.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio144545.DIALOG_TRACK_INFO);
        // The status change for the item's URI is reported only after the dialog is shown.
        Audio144545.statusChanged(activity, item.getUri());
    }

    final Audio144545 activity;
    final AudioItem item;
    final LoadedTrack track;
}
