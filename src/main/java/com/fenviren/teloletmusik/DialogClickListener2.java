/*
 * Dialog button handler that sets the activity's showingTrackInfo flag to false, whichever button
 * is pressed.
 */
package com.fenviren.teloletmusik;

import android.content.DialogInterface;

final class DialogClickListener2 implements android.content.DialogInterface.OnClickListener {

    DialogClickListener2(Audio144545 audio144545)
    {
        activity = audio144545;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int which)
    {
        activity.showingTrackInfo = false;
    }

    final Audio144545 activity;
}
