/*
 * Cancels a pending track info load when its progress dialog is cancelled, clearing the loader and
 * the pending item and removing DIALOG_GET_TRACK_INFO.
 */
package com.fenviren.teloletmusik;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {

    CancelTaskListener(Audio144545 audio144545)
    {
        activity = audio144545;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        // With no loader running, cancelling does nothing further.
        if(activity.trackInfoLoader != null)
        {
            activity.trackInfoLoader.cancel(true);
            Audio144545.clearTrackInfoLoader(activity);
            Audio144545.clearPendingItem(activity);
            activity.removeDialog(Audio144545.DIALOG_GET_TRACK_INFO);
        }
    }

    final Audio144545 activity;
}
