package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Recebe broadcasts de AudioCacheService.
public class Audio144533$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Package-private and not set in any constructor here, so it starts as null.
     */
    Audio144533 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
