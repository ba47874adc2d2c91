/*
 * Binds the activity to the cache service. On connect it stores the service, marks it bound,
 * selects a cache file and starts an ItemCacheSyncTask for this activity. On disconnect it clears
 * the bound flag and the cache state.
 */
package com.fenviren.teloletmusik;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
    final Audio144543 activity;

    CacheServiceConnection2(Audio144543 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.activity.cacheBound = true;
        this.activity.audioCacheService.selectItem("Audio144543_cache.dat");
        // The task gets the activity through its audio field, which is set before execute starts
        // it.
        this.activity.cacheSyncTask = new ItemCacheSyncTask();
        this.activity.cacheSyncTask.audio = this.activity;
        this.activity.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // On disconnect the bound flag drops and clearCacheState drops the service's reference.
        this.activity.cacheBound = false;
        Audio144543.clearCacheState(this.activity);
    }
}
