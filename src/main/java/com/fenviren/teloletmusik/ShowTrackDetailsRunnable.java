/*
 * Opens the track-info dialog showing only the item's title and description. It removes the
 * loading dialog, clears and resets the track-info state, and blanks the artist, album, year and
 * shoutcast fields. It then resets the scroll offset to the top, marks the dialog as showing and
 * opens it. The dialog is built from these fields.
 */
package com.fenviren.teloletmusik;

final class ShowTrackDetailsRunnable implements Runnable {
    final Audio144541 activity;
    final AudioItem item;

    ShowTrackDetailsRunnable(Audio144541 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio144541.DIALOG_GET_TRACK_INFO);
        Audio144541.clearTrackInfoFields(this.activity);
        Audio144541.resetTrackInfoState(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        Audio144541.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio144541.DIALOG_TRACK_INFO);
    }
}
