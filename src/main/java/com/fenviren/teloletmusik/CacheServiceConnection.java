/*
 * Takes the cache service binding for an Audio144533 activity, stores the service and the bound
 * flag on it, and starts a list refresh once connected.
 */
package com.fenviren.teloletmusik;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {

    final Audio144533 activity;

	CacheServiceConnection(final Audio144533 audio) {
		activity = audio;
	}

	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		activity.cacheService = (AudioCacheService) ((ServiceBinder) service)
				.getService();
		activity.cacheServiceBound = true;

		// The cache file is selected first, because the refresh task started next reads items
		// through cacheService.
		activity.cacheService.selectItem("Audio144533_cache.dat");
		activity.listTask = new ListRefreshTask();
		// The task reads everything through this field, so it has to be set before execute.
		activity.listTask.activity = activity;
		activity.listTask.execute();

    }

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// The flag and cacheService are cleared, so requests go out as intents again.
		activity.cacheServiceBound = false;

		activity.cacheService = null;

    }

}
