/*
 * Turns the user's drags on an Audio144535 seek bar into service seeks and updates the time label
 * to match.
 */
package com.fenviren.teloletmusik;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {

    final Audio144535 activity;

	SeekBarListener2(final Audio144535 audio) {
		activity = audio;
	}

	@Override
	public final void onProgressChanged(final SeekBar seekBar,
			final int progress, final boolean fromTouch) {
		// Changes that don't come from touch, such as progress set from code, do nothing.
		if (fromTouch && activity.audioService != null) {
			// The seek only happens for the playlist the service is playing, but the label always
			// follows the thumb.
			if (activity.isPlayingCurrentPlaylist()) {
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
