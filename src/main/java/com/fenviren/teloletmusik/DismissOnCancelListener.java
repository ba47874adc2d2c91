/*
 * When the dialog this listener is attached to is cancelled, marks the owner as no longer showing
 * track info.
 */
package com.fenviren.teloletmusik;

import android.content.DialogInterface;

final
class DismissOnCancelListener implements DialogInterface.OnCancelListener
{
    final Audio144535 owner;

    DismissOnCancelListener(Audio144535 owner)
    {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        owner.showingTrackInfo = false;
    }
}
