package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;
    
    
    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service){
    	this.service = service;
    }
    
    
	@Override
	public void onReceive(Context context, Intent intent) {
		
            String action = intent.getAction();

            if ("com.fenviren.teloletmusik.AudioCacheSaver.broadcast.SAVED".equals(action)){
            	String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            	if (filename != null && filename.equals(service.savingFilename)){
            		service.broadcastSaved(filename);
            		service.saving = false;
            		service.savingFilename = "";
            		
            		// load just after saving if there're pending
            		if (service.pendingFilename != null && service.pendingFilename.length() > 0){
            			service.loadCache(service.pendingFilename);
            			service.pendingFilename = "";
            		}
            	}
            }else if ("com.fenviren.teloletmusik.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
            	String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            	if (filename != null && filename.equals(service.savingFilename)){
            		service.broadcastCancelled(filename);
            		service.saving = false;
            		service.savingFilename = "";
            		
            		// load just after saving if there're pending
            		if (service.pendingFilename != null && service.pendingFilename.length() > 0){
            			service.loadCache(service.pendingFilename);
            			service.pendingFilename = "";
            		}
            	}
            }else if ("com.fenviren.teloletmusik.AudioCacheSaver.broadcast.ERROR".equals(action)){
            	String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            	if (filename != null && filename.equals(service.savingFilename)){
            		service.broadcastEmptyError();
            		service.saving = false;
            		service.savingFilename = "";
            		
            		// load just after saving if there're pending
            		if (service.pendingFilename != null && service.pendingFilename.length() > 0){
            			service.loadCache(service.pendingFilename);
            			service.pendingFilename = "";
            		}
            	}
            }

	}

}
