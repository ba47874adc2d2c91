/*
 * Replaces the progress dialog with a track-info dialog that holds only the item's title and
 * description. It clears and resets the info state, blanks artist, album, year and shoutcast,
 * resets the scroll offset, sets the showing flag, then opens the dialog.
 */
package com.fenviren.teloletmusik;

final class ShowTrackDetailsRunnable2 implements Runnable {
    final Audio144543 activity;
    final AudioItem item;

    ShowTrackDetailsRunnable2(Audio144543 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio144543.DIALOG_TRACK_INFO_PROGRESS);
        Audio144543.clearTrackInfoFields(this.activity);
        Audio144543.resetTrackInfoState(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        Audio144543.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio144543.DIALOG_TRACK_INFO);
    }
}
