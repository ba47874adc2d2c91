/*
 * Removes the owner's loading dialog and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.fenviren.teloletmusik;

import android.widget.Toast;

final
class TrackErrorTask implements Runnable
{
    final Audio144535 owner;
    
    TrackErrorTask(Audio144535 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void run()
    {
        owner.removeDialog(Audio144535.DIALOG_ID_GETTING_TRACK_INFO);

        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
