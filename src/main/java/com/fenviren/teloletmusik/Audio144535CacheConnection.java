package com.fenviren.teloletmusik;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the owner to the cache service: connecting selects this screen's cache file,
 * disconnecting resets cache state, and both redraw the UI.
 */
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
        owner.audioCacheService = ((ServiceBinder<AudioCacheService>) rawBinder)
            .getService();
        owner.pendingTrackInfo = true;
        owner.audioCacheService.selectItem("Audio144535_cache.dat");
        owner.trackInfoTask = new SyncCacheTask();
        owner.trackInfoTask.owner = owner;
        owner.trackInfoTask.execute();
        owner.updateUi();
    }
    
    public void onServiceDisconnected(ComponentName className)
    {
        owner.pendingTrackInfo = false;
        owner.audioCacheService = null;
        owner.updateUi();
    }
}
