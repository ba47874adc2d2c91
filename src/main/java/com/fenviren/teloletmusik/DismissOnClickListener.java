/*
 * Clicking any button on the dialog marks the owner as no longer showing track info, whatever
 * button was pressed.
 */
package com.fenviren.teloletmusik;

import android.content.DialogInterface;

final
class DismissOnClickListener implements DialogInterface.OnClickListener
{
    final Audio144535 owner;

    DismissOnClickListener(Audio144535 owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        owner.showingTrackInfo = false;
    }
}
