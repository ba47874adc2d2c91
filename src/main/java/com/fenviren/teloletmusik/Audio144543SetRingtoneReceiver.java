/*
 * Listens for the ringtone service's two result actions on behalf of Audio144543 and compares the
 * action string against each. It acts on neither, so the activity's state is never changed.
 */
package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService. Both actions are
 * matched, and neither changes anything.
 */
public class Audio144543SetRingtoneReceiver extends BroadcastReceiver {

	final Audio144543 activity;

	public Audio144543SetRingtoneReceiver(Audio144543 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.fenviren.teloletmusik.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.fenviren.teloletmusik.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
