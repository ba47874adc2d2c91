/*
 * Closes the track info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.fenviren.teloletmusik;

import android.widget.Toast;

final class TrackInfoErrorRunnable3 implements Runnable {

    TrackInfoErrorRunnable3(Audio144545 audio144545)
    {
        activity = audio144545;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio144545.DIALOG_GET_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio144545 activity;
}
