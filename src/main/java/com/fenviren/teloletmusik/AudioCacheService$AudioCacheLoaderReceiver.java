package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    
    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service){
    	this.service = service;
    }
    
    
	@Override
	public void onReceive(Context context, Intent intent) {
		
            String action = intent.getAction();
            
            if ("com.fenviren.teloletmusik.AudioCacheLoader.broadcast.LOADED".equals(action)){
            	String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            	if (filename != null && filename.equals(service.loadingFilename)){
            		service.savedFilename = filename;
            		service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
            		if (filename.equals(service.pendingFilename)){
            			service.pendingFilename = "";
            		}
            		service.cache.setListener(new ServiceCacheListener(service));
            		service.broadcastLoaded(filename);
            		service.loading = false;
            		service.loadingFilename = "";
            	}
            }else if ("com.fenviren.teloletmusik.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
            	String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            	if (filename != null && filename.equals(service.loadingFilename)){
            		service.broadcastCancelled(filename);
            		service.loading = false;
            		service.loadingFilename = "";
            	}
            }else if ("com.fenviren.teloletmusik.AudioCacheLoader.broadcast.ERROR".equals(action)){
            	String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            	if (file != null && file.equals(service.loadingFilename)){
            		service.broadcastEmptyError();
            		service.loading = false;
            		service.loadingFilename = "";
            	}
            }

	}

}
