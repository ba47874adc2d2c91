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
        owner.removeDialog(3);

        Audio144537.applyTrackInfo(owner, item, loadedTrack);

        owner.updateTrackInfoFields();

        owner.showingTrackInfo = true;

        owner.showDialog(2);

        // Runs after dialog 2 opens; the title is set from the item's key, not from getTitle.
        owner.setTrackTitle(item.getKey());
    }
}
