/*
 * Same autoplay handling as for Audio144533, for Audio144535: a cached track flagged AUTOPLAY
 * plays if its uri is in the playlist.
 */
package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio144535AudioCacheServiceReceiver extends BroadcastReceiver {
	
	/**
	 * Not assigned here, and onReceive reads it without a null check once AUTOPLAY is true, so it
	 * must be set before such a broadcast arrives.
	 */
	Audio144535 activity;

	/**
	 * DOWNLOADED and ALREADY_IN_CACHE: a copy asked for with AUTOPLAY plays its track.
	 */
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
