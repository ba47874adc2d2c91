/*
 * Forwards a loaded track with this listener's item to postTrackInfo. For the bad-page and no-page
 * error codes it stores the failing URL in lastBad7Html; other codes are ignored.
 */
package com.fenviren.teloletmusik;

final class TrackLoadListener2 implements AudioLoadListener {
    final Audio144543 activity;
    final AudioItem item;

    TrackLoadListener2(Audio144543 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack track) {
        Audio144543.postTrackInfo(this.activity, this.item, track);
    }

    @Override
    public final void onError(String url, int error) {
        switch (error) {
            case ShoutcastInfoTask.ERROR_BAD_PAGE:
            case ShoutcastInfoTask.ERROR_NO_PAGE:
                this.activity.lastBad7Html = url;
                return;
            default:
                return;
        }
    }
}
