/*
 * Closes the track-info progress dialog and shows a long toast reporting that the track info could
 * not be obtained.
 */
package com.fenviren.teloletmusik;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
    final Audio144543 activity;

    TrackInfoErrorRunnable2(Audio144543 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio144543.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
