/*
 * Clears the activity's showingTrackInfo flag on any button click in the dialog, whatever the
 * value of which is.
 */
package com.fenviren.teloletmusik;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {

    final Audio144533 activity;

	DialogClickListener(final Audio144533 audio) {
		activity = audio;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.showingTrackInfo = false;
	}
}
