/*
 * Scrolls the track info view back to the activity's saved vertical offset trackInfoScrollY, with
 * x fixed at 0.
 */
package com.fenviren.teloletmusik;

import android.widget.ScrollView;

final class ScrollToTask implements Runnable {

    final Audio144533 activity;
    final ScrollView scrollView;

	ScrollToTask(final Audio144533 audio, final ScrollView scroll) {
		activity = audio;
		scrollView = scroll;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
