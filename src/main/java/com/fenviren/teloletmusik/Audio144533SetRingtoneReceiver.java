/*
 * Receives the ringtone service's results but acts on none of them; the activity reference is kept
 * but never read.
 */
package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Recebe broadcasts from SetRingtoneService.
 */
public class Audio144533SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * Held while registered, from the activity's onStart to its onStop.
     */
    final Audio144533 activity;

    public Audio144533SetRingtoneReceiver(Audio144533 audio144533) {
        super();
        this.activity = audio144533;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is read and compared, but neither comparison's result is used.
        String action = intent.getAction();

        // Registered for RINGTONE_SET and ERROR. Neither action changes any activity state here.
        if ( !"com.fenviren.teloletmusik.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            "com.fenviren.teloletmusik.SetRingtoneService.ERROR".equals(action);
        }
    }
}
