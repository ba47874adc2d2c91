/*
 * When the track-info loading dialog is cancelled, this cancels the running info task with
 * interruption, resets the task state, clears the collected fields and removes the dialog; with no
 * task it does nothing.
 */
package com.fenviren.teloletmusik;

import android.content.DialogInterface;

final class CancelTrackInfoListener implements DialogInterface.OnCancelListener {
    final Audio144541 activity;

    CancelTrackInfoListener(Audio144541 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            Audio144541.resetTrackInfoState(this.activity);
            Audio144541.clearTrackInfoFields(this.activity);
            this.activity.removeDialog(Audio144541.DIALOG_GET_TRACK_INFO);
        }
    }
}
