/*
 * On cancel, stops a running info task with interruption, then clears the pending item and removes
 * dialog 3.
 */
package com.fenviren.teloletmusik;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {

    final Audio144533 activity;

	TaskCancelListener(final Audio144533 audio) {
		activity = audio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// Does nothing when no info task is running.
		if (activity.infoTask != null) {
			activity.infoTask.cancel(true);

			activity.infoTask = null;

			activity.pendingItem = null;
			activity.removeDialog(3);
		}
	}
}
