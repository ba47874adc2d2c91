/*
 * When the loading dialog is cancelled, cancels the owner's pending track-info loader and removes
 * the progress indicator and the loading dialog.
 */
package com.fenviren.teloletmusik;

import android.content.DialogInterface;

final
class CancelLoadListener implements DialogInterface.OnCancelListener
{
    final Audio144535 owner;
    
    CancelLoadListener(Audio144535 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        if (owner.currentLoader != null)
        {
            owner.currentLoader.cancel(true);
            // Clearing the field means that a second cancel, or a later check, finds no pending
            // load and does nothing.
            owner.currentLoader = null;
            owner.hideProgressIndicator();
            owner.removeDialog(Audio144535.DIALOG_ID_GETTING_TRACK_INFO);
        }
    }
}
