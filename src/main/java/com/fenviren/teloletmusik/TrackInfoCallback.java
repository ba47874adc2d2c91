/*
 * Receives the result of a track info lookup for one item. It closes the progress dialog, copies
 * the title, the description and any artist, album and year onto the activity, and opens the track
 * info dialog.
 */
package com.fenviren.teloletmusik;

final class TrackInfoCallback implements InfoCallback2 {

    TrackInfoCallback(Audio144545 audio144545, AudioItem audioitem)
    {
        activity = audio144545;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(Audio144545.DIALOG_GET_TRACK_INFO);
        Audio144545.clearPendingItem(activity);
        activity.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog with title and description, leaving artist, album and year
        // empty.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.getArtist();
            activity.trackInfoAlbum = trackinfo.getAlbum();
            activity.trackInfoYear = trackinfo.getYear();
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // The scroll reset, the showingTrackInfo flag and the cleared loader all come before
        // showDialog, so the dialog is built from the new fields.
        Audio144545.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        Audio144545.clearTrackInfoLoader(activity);
        activity.showDialog(Audio144545.DIALOG_TRACK_INFO);
    }

    final Audio144545 activity;
    final AudioItem item;
}
