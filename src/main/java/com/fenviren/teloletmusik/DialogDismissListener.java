/*
 * Cancel handler that sets the activity's showingTrackInfo flag to false when the dialog is
 * cancelled, for example with the back key.
 */
package com.fenviren.teloletmusik;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnCancelListener {

    DialogDismissListener(Audio144545 audio144545)
    {
        activity = audio144545;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        activity.showingTrackInfo = false;
    }

    final Audio144545 activity;
}
