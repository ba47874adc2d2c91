/*
 * Hands a loaded track for the item to the owner's showTrackInfo. On a bad-page or no-page error
 * it stores the failing URL in lastPageHtml. Any other error code falls through the switch and has
 * no effect.
 */
package com.fenviren.teloletmusik;

final
class PlayerListener144535 implements AudioLoadListener
{
    final Audio144535 owner;

    final AudioItem item;

    PlayerListener144535(Audio144535 owner, AudioItem item)
    {
        this.owner = owner;

        this.item = item;
    }

    @Override
    public void onTrackLoaded(LoadedTrack track)
    {
        owner.showTrackInfo(item, track);
    }

    @Override
    public void onError(String trackUrl, int errorCode)
    {

        switch (errorCode)
        {
        case ShoutcastInfoTask.ERROR_BAD_PAGE:
        case ShoutcastInfoTask.ERROR_NO_PAGE:
            owner.lastPageHtml = trackUrl;
            break;
        }
    }
}
