package com.fenviren.teloletmusik;

final class PlayItemTask2 implements Runnable {

    final Audio144535 activity;
    final AudioItem item;
    final LoadedTrack track;

	PlayItemTask2(final Audio144535 audio, final AudioItem item,
			final LoadedTrack track) {
		activity = audio;
		this.item = item;
		this.track = track;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the track is handed on and dialog 2 is shown.
		activity.removeDialog(Audio144535.DIALOG_ID_GETTING_TRACK_INFO);

		activity.setStreamTrackInfo(item, track);

		activity.trackInfoScrollY = 0;
		// Set before the info dialog is shown. The cancel and click listeners clear it again when it
		// closes.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio144535.DIALOG_ID_TRACK_INFO);

	}
}
