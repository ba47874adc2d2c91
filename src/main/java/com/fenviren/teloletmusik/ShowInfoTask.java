package com.fenviren.teloletmusik;

final class ShowInfoTask implements Runnable {

    final Audio144533 activity;
    final AudioItem item;

	ShowInfoTask(final Audio144533 audio, final AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.pendingItem = null;

		activity.infoTask = null;

		// Only the title and description come from the item. The other fields are blanked so values from a
		// previous track don't show.
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
