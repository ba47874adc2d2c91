/*
 * Tracks the binding to the audio cache service for Audio144535. On connect it stores the service,
 * selects this screen's cache file, starts a new SyncCacheTask and refreshes the UI. On disconnect
 * it clears the reference and the bound flag and refreshes again.
 */
package com.fenviren.teloletmusik;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final
class Audio144535CacheConnection implements ServiceConnection
{
    final Audio144535 owner;

    Audio144535CacheConnection(Audio144535 owner)
    {
        this.owner = owner;
    }

    public void onServiceConnected(ComponentName className,
        IBinder rawBinder)
    {
        // The binder must be a ServiceBinder; any other binder type makes this cast throw.
        owner.audioCacheService = ((ServiceBinder<AudioCacheService>) rawBinder)
            .getService();
        owner.cacheServiceBound = true;
        owner.audioCacheService.selectItem("Audio144535_cache.dat");
        owner.cacheSyncTask = new SyncCacheTask();
        // owner is set before execute because doInBackground reads it without a null check.
        owner.cacheSyncTask.owner = owner;
        owner.cacheSyncTask.execute();
        owner.updateUi();
    }
    
    public void onServiceDisconnected(ComponentName className)
    {
        owner.cacheServiceBound = false;
        owner.audioCacheService = null;
        owner.updateUi();
    }
}
