/*
 * Clears the activity's showingTrackInfo flag when a dialog with this listener is cancelled.
 */
package com.fenviren.teloletmusik;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {

    final Audio144533 activity;

	CancelDialogListener(final Audio144533 audio) {
		activity = audio;
	}

    @Override
    public final void onCancel(final DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
