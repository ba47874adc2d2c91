/*
 * Each run shows or hides the activity's current-time view and then flips blinkVisible, so posting
 * it again and again makes the time blink.
 */
package com.fenviren.teloletmusik;

import android.view.View;

final class ButtonBlinkTask implements Runnable {

    final Audio144533 activity;

	ButtonBlinkTask(final Audio144533 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		// With no view, blinkVisible is left as it is.
		if (activity.currentTimeView != null) {
			if (activity.blinkVisible) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			activity.blinkVisible = activity.blinkVisible ? false : true;
		}
	}
}
