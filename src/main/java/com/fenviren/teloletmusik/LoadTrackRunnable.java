/*
 * Replaces Audio144537's loading dialog with the track-info dialog. The fields are filled by
 * applyTrackInfo from the item and the loaded track, and then the scroll offset is reset to the
 * top.
 */
package com.fenviren.teloletmusik;

final
class LoadTrackRunnable implements Runnable
{
    final Audio144537 owner;

    final AudioItem item;

    final LoadedTrack loadedTrack;

    LoadTrackRunnable(Audio144537 owner, AudioItem item, LoadedTrack loadedTrack)
    {
        this.owner = owner;

        this.item = item;

        this.loadedTrack = loadedTrack;
    }

    public void run()
    {
        owner.removeDialog(Audio144537.DIALOG_ID_GETTING_TRACK_INFO);

        owner.applyTrackInfo(item, loadedTrack);

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(Audio144537.DIALOG_ID_TRACK_INFO);
    }
}
