/*
 * Swaps the progress dialog for the track-info dialog once a track has loaded. fillTrackInfo takes
 * its data from the item and the loaded track, the scroll offset is reset, and showingTrackInfo is
 * set before the dialog opens.
 */
package com.fenviren.teloletmusik;

final class TrackLoadedRunnable implements Runnable {
    final Audio144543 activity;
    final AudioItem item;
    final LoadedTrack track;

    TrackLoadedRunnable(Audio144543 activity, AudioItem audioItem, LoadedTrack loadedTrack) {
        this.activity = activity;
        this.item = audioItem;
        this.track = loadedTrack;
    }

    @Override
    public final void run() {
        // Dialog 3 goes first, and dialog 2 is shown after filling.
        this.activity.removeDialog(Audio144543.DIALOG_TRACK_INFO_PROGRESS);
        Audio144543.fillTrackInfo(this.activity, this.item, this.track);
        Audio144543.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio144543.DIALOG_TRACK_INFO);
    }
}
