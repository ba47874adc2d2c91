/*
 * When info loading finishes, it removes the progress dialog and fills the track-info fields:
 * title and description from the item, and artist, album and year from the info or blank when the
 * info is null. It then opens the details dialog.
 */
package com.fenviren.teloletmusik;

final class TrackInfoLoadListener2 implements InfoCallback2 {
    final Audio144543 activity;
    final AudioItem item;

    TrackInfoLoadListener2(Audio144543 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        this.activity.removeDialog(Audio144543.DIALOG_TRACK_INFO_PROGRESS);
        Audio144543.clearTrackInfoFields(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        if (info != null) {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum = info.getAlbum();
            this.activity.trackInfoYear = info.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        Audio144543.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        // Resetting the task state happens after filling and just before showDialog, so a cancel
        // arriving meanwhile still finds the task set.
        Audio144543.resetTrackInfoState(this.activity);
        this.activity.showDialog(Audio144543.DIALOG_TRACK_INFO);
    }
}
