/*
 * Works the same as LoadCallback144535 with a null track: artist, album, year and shoutcast end up
 * empty, and title and description come from the item. It differs only in clearing currentLoader
 * before the fields are set.
 */
package com.fenviren.teloletmusik;

/**
 * Opens dialog 2 with only the item's title and description; artist, album, year and shoutcast
 * are blanked first.
 */
final
class TrackInfoTask144535 implements Runnable
{
    final Audio144535 owner;

    final AudioItem item;

    TrackInfoTask144535(Audio144535 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run()
    {
        owner.removeDialog(Audio144535.DIALOG_ID_GETTING_TRACK_INFO);
        owner.hideProgressIndicator();
        // With currentLoader null, a later cancel of the loading dialog does nothing.
        owner.currentLoader = null;
        owner.trackInfoTitle = item.getTitle();
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getDescription();
        // A reset offset makes any later ScrollRunnable scroll the dialog to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio144535.DIALOG_ID_TRACK_INFO);
    }
}
