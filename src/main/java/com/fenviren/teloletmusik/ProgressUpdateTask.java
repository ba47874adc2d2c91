/*
 * Copies the service position to the seek bar and the time label. While playback goes on, it
 * reposts activity.progressTask one second later, which makes a polling loop.
 */
package com.fenviren.teloletmusik;

final class ProgressUpdateTask implements Runnable {

    final Audio144533 activity;

	ProgressUpdateTask(final Audio144533 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
                final int pos = activity.audioService.getPosition();
                // A position of -1 still goes to setProgress, but the label shows 0:00 instead of
                // a formatted time.
                if (pos != -1) {
					activity.seekBar.setProgress(pos);
					activity
							.setCurrentTime(TimeFormatter
									.formatTime(pos));
				} else {
					activity.seekBar.setProgress(pos);
					activity.setCurrentTime("0:00");
				}

				// Once playback stops or pauses, nothing is reposted, so the loop ends until
				// something posts it again.
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.progressTask,
							1000);
				}

			} else {
				// No seek bar while the screen is stopped: the loop ends here.
			}
		}
	}
}
