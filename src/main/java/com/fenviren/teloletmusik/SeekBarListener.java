/*
 * Turns the user's drags on the seek bar into seeks on the playback service and keeps the time
 * label in step.
 */
package com.fenviren.teloletmusik;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final Audio144533 activity;

	SeekBarListener(final Audio144533 audio) {
		activity = audio;
	}

	@Override
	public final void onProgressChanged(final SeekBar seekBar,
			final int progress, final boolean fromTouch) {
		// Progress set from code, with fromTouch false, is ignored here.
		if (fromTouch && activity.audioService != null) {
			// The seek only happens if the service plays this playlist; otherwise the label still
			// follows the thumb.
			if (activity.hasServicePlayingPlaylist()) {
				activity.audioService.seekTo(progress);
			}
			activity.setCurrentTime(TimeFormatter.formatTime(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar) {
		/* Do nothing. */
	}

	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar) {
		/* Do nothing. */
	}
}
