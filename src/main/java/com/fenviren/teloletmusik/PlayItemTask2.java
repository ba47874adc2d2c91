package com.fenviren.teloletmusik;

final class PlayItemTask2 implements Runnable {

    final Audio144535 activity;
    final AudioItem item;
    final LoadedTrack callback;

	PlayItemTask2(final Audio144535 audio, final AudioItem item,
			final LoadedTrack callback) {
		activity = audio;
		this.item = item;
		this.callback = callback;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the track is handed on and dialog 2 is shown.
		activity.removeDialog(3);

		activity.setStreamTrackInfo(item, callback);

		activity.trackInfoScrollY = 0;
		// Set before showDialog(2). The cancel and click listeners clear it again when that dialog
		// closes.
		activity.showingTrackInfo = true;
		activity.showDialog(2);

	}
}
