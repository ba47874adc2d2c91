/*
 * On cancel of the track-info progress dialog, a running info task is cancelled with interruption,
 * its state is reset, the collected fields are cleared and the dialog is removed; without a task
 * nothing happens.
 */
package com.fenviren.teloletmusik;

import android.content.DialogInterface;

final class CancelTrackInfoListener2 implements DialogInterface.OnCancelListener {
    final Audio144543 activity;

    CancelTrackInfoListener2(Audio144543 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            Audio144543.resetTrackInfoState(this.activity);
            Audio144543.clearTrackInfoFields(this.activity);
            this.activity.removeDialog(Audio144543.DIALOG_TRACK_INFO_PROGRESS);
        }
    }
}
