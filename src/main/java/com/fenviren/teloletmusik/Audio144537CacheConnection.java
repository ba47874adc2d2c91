/*
 * Keeps Audio144537's cache service reference and cacheBound flag in step with the binding, and
 * selects the screen's own cache file on connect. getPlayOrder is called after each change, and
 * its result is not used.
 */
package com.fenviren.teloletmusik;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final
class Audio144537CacheConnection implements ServiceConnection
{
    final Audio144537 owner;

    Audio144537CacheConnection(Audio144537 owner)
    {
        this.owner = owner;
    }

    public void onServiceConnected(ComponentName className,
        IBinder rawBinder)
    {

        owner.audioCacheService = ((ServiceBinder<AudioCacheService>) rawBinder)
            .getService();
        owner.cacheBound = true;
        owner.audioCacheService.selectItem("Audio144537_cache.dat");
        owner.getPlayOrder();
    }

    public void onServiceDisconnected(ComponentName className)
    {

        owner.cacheBound = false;
        owner.audioCacheService = null;
        owner.getPlayOrder();
    }
}
