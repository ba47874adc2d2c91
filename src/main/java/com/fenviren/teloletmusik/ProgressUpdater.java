/*
 * Each run calls the blink task and posts itself again, so the blinking goes on until stopBlinking
 * removes the pending post.
 */
package com.fenviren.teloletmusik;

import android.os.Handler;

/**
 * Makes the current time blink while the player is paused: runs the screen's blink task (which
 * flips the time view between visible and invisible) every half second until stopped.
 */
final class ProgressUpdater implements Runnable {
	private static final long BLINK_INTERVAL = 500L;

	/**
	 * Created on the constructing thread's looper, so run and the blink task execute on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	private final Runnable blinkTask;

	ProgressUpdater(final Runnable blinkTask) {
		this.blinkTask = blinkTask;
	}

	void startBlinking() {
		// Removing any pending post first keeps repeated calls from starting a second chain, which
		// would toggle the view twice per interval.
		handler.removeCallbacks(this);
		handler.postDelayed(this, BLINK_INTERVAL);
	}

	// The screen makes the time visible again itself.
	void stopBlinking() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		blinkTask.run();
		handler.postDelayed(this, BLINK_INTERVAL);
	}
}
