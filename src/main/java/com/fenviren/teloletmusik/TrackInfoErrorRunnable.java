/*
 * Removes the track-info loading dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.fenviren.teloletmusik;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio144541 activity;

    TrackInfoErrorRunnable(Audio144541 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio144541.DIALOG_GET_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
