package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio144535$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio144535 activity;

	/**
	 * Receives cache broadcasts and ignores every one of them.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here.
	}
}
