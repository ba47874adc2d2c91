/*
 * When track info arrives, removes dialog 3, clears the pending item and the info task, fills the
 * activity's track info fields and shows dialog 2.
 */
package com.fenviren.teloletmusik;

final class ShowInfoCallback implements InfoCallback2 {

    final Audio144533 activity;
    final AudioItem item;

	ShowInfoCallback(final Audio144533 audio, final AudioItem item) {
		activity = audio;
		this.item = item;
	}

    @Override
    public final void onInfoLoaded(final TrackInfo info) {
		activity.removeDialog(3);

		activity.pendingItem = null;

		activity.trackInfoTitle = item.getTitle();
		// Null info blanks artist, album and year so values from an earlier track don't show; the
		// title and description always come from the item.
		if (info != null) {
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		activity.infoTask = null;

		activity.showDialog(2);
	}
}
