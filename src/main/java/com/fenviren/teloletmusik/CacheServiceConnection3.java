/*
 * Binds the activity to the audio cache service. On connect it stores the service, selects the
 * activity's cache file and starts an ItemCacheRefreshTask; on disconnect it drops the reference.
 */
package com.fenviren.teloletmusik;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {

    CacheServiceConnection3(Audio144545 audio144545)
    {
        activity = audio144545;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The binder must wrap an AudioCacheService. cacheBound follows this connection: set on
        // connect, cleared on disconnect.
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.cacheBound = true;
        activity.audioCacheService.selectItem("Audio144545_cache.dat");
        // The task starts only after audioCacheService is assigned, because its background pass
        // does no work while that field is null.
        activity.cacheSyncTask = new ItemCacheRefreshTask();
        activity.cacheSyncTask.audio = activity;
        activity.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.cacheBound = false;
        activity.audioCacheService = null;
    }

    final Audio144545 activity;
}
