package com.fenviren.teloletmusik;

final class TrackLoadHandler implements AudioLoadListener {

    final Audio144533 activity;
    final AudioItem item;

	TrackLoadHandler(final Audio144533 audio, final AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final LoadedTrack track) {
		activity.postTrackInfo(item, track);
	}

	@Override
	public final void onError(final String source, final int errorCode) {
		// Only codes -3 and -1 record lastBadHtml; other codes change nothing.
		switch (errorCode) {
			case ShoutcastInfoTask.ERROR_BAD_PAGE:
			case ShoutcastInfoTask.ERROR_NO_PAGE:
				/* Remember the source that failed. */
				activity.lastBadHtml = source;
				break;
			default:
				break;
		}
	}
}
