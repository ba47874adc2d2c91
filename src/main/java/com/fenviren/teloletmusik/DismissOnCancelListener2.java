/*
 * Clears the activity's showingTrackInfo flag when the dialog is cancelled, so it no longer counts
 * as showing.
 */
package com.fenviren.teloletmusik;

import android.content.DialogInterface;

final class DismissOnCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio144541 activity;

    DismissOnCancelListener2(Audio144541 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
