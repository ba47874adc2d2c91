package com.fenviren.teloletmusik;

final class TrackLoadedRunnable2 implements Runnable {

    TrackLoadedRunnable2(Audio144545 audio144545, AudioItem audioitem, LoadedTrack loadedtrack)
    {
        activity = audio144545;
        item = audioitem;
        callback = loadedtrack;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed and the info fields are filled before dialog 2 opens, so the dialog
        // shows the loaded values.
        activity.removeDialog(3);
        Audio144545.postTrackInfo(activity, item, callback);
        Audio144545.updateTrackInfoView(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Audio144545.setTrackTitle(activity, item.getKey());
    }

    final Audio144545 activity;
    final AudioItem item;
    final LoadedTrack callback;
}
