package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This receiver ignores the intent; its only call returns a constant.
 */
public class Audio144545$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio144545 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Audio144545.isCacheRefreshEnabled();
	}

}
