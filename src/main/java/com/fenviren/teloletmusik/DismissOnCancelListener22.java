/*
 * Clears the activity's showingTrackInfo flag when the dialog is cancelled, so it no longer counts
 * as showing.
 */
package com.fenviren.teloletmusik;

import android.content.DialogInterface;

final class DismissOnCancelListener22 implements DialogInterface.OnCancelListener {
    final Audio144543 activity;

    DismissOnCancelListener22(Audio144543 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
