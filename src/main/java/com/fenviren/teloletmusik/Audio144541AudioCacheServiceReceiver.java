/*
 * Plays a cached track in the activity by looking up the intent's FROM_URI extra in the activity's
 * playlist and playing that index when it is found.
 */
package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * DOWNLOADED and ALREADY_IN_CACHE: a copy asked for with AUTOPLAY plays its track.
 */
public class Audio144541AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * Must be assigned before the first broadcast arrives, because onReceive reads it without a
	 * null check.
	 */
	Audio144541 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && activity.playlist != null) {
			int index = activity.playlist.indexOfUri(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
			if (index != -1) {
				activity.playTrack(index);
			}
		}
	}

}
