/*
 * Fallback that opens the track info dialog for an item using only the data the item itself holds,
 * without any loaded track details.
 */
package com.fenviren.teloletmusik;

final class TrackInfoRunnable implements Runnable {

    TrackInfoRunnable(Audio144545 audio144545, AudioItem audioitem)
    {
        activity = audio144545;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the info dialog with only title and description, all other fields blank, after closing
        // dialog 3.
        activity.removeDialog(Audio144545.DIALOG_GET_TRACK_INFO);
        // Clears the pending item and the loader references before the dialog opens, as
        // TrackInfoCallback does.
        Audio144545.clearPendingItem(activity);
        Audio144545.clearTrackInfoLoader(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // The scroll reset and the flag come before showDialog, the same order as the other paths
        // that open the dialog.
        Audio144545.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio144545.DIALOG_TRACK_INFO);
    }

    final Audio144545 activity;
    final AudioItem item;
}
