/*
 * Clears the activity's showingTrackInfo flag when a dialog button is clicked, whichever button it
 * is.
 */
package com.fenviren.teloletmusik;

import android.content.DialogInterface;

final class DismissOnClickListener2 implements DialogInterface.OnClickListener {
    final Audio144541 activity;

    DismissOnClickListener2(Audio144541 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
