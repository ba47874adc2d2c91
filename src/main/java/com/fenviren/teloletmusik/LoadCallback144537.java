/*
 * Receives the loaded track info for one item on Audio144537. It removes the loading dialog and
 * progress indicator, fills the track-info fields and opens the track-info dialog.
 */
package com.fenviren.teloletmusik;

final
class LoadCallback144537 implements InfoCallback2
{
    final Audio144537 owner;

    final AudioItem item;

    LoadCallback144537(Audio144537 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onInfoLoaded(TrackInfo loadedTrack)
    {
        owner.removeDialog(Audio144537.DIALOG_ID_GETTING_TRACK_INFO);

        owner.hideProgressIndicator();

        // The title and description always come from the item, never from the loaded track.
        owner.trackInfoTitle = item.getTitle();

        if (loadedTrack != null)
        {
            owner.trackInfoArtist = loadedTrack.getArtist();
            owner.trackInfoAlbum = loadedTrack.getAlbum();
            owner.trackInfoYear = loadedTrack.getYear();
        }
        else
        {
            // A null result still opens the dialog, with artist, album and year left blank.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getDescription();

        // Resets the scroll offset so the dialog opens at the top.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        // Cleared once the load has finished, so no loader counts as pending.
        owner.currentLoader = null;
        owner.showDialog(Audio144537.DIALOG_ID_TRACK_INFO);
    }
}
