/*
 * Removes dialog 3 from the activity, then shows a long toast saying the track info could not be
 * got.
 */
package com.fenviren.teloletmusik;

import android.widget.Toast;

final class ErrorToastTask implements Runnable {

    final Audio144533 activity;

	ErrorToastTask(final Audio144533 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
