/*
 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts for the activity given to its
 * constructor. The stored activity reference is never read in onReceive, so these broadcasts cause
 * no visible change on the screen.
 */
package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio144535SetRingtoneReceiver extends BroadcastReceiver {
	final Audio144535 activity; 
	
	public Audio144535SetRingtoneReceiver(Audio144535 audio144535) {
		activity = audio144535;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        
		// Both the success and the error broadcast are accepted here, and neither one leads to any
		// action.
		if ("com.fenviren.teloletmusik.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    	
	    }
	    else if ("com.fenviren.teloletmusik.SetRingtoneService.ERROR".equals(action)) {
	    	
	    }
	}
}
