package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;
    
    
    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service){
    	this.service = service;
    }
    
    
	@Override
	public void onReceive(Context context, Intent intent) {
		
            String action = intent.getAction();
            
            if ("com.fenviren.teloletmusik.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                	
            	String fromUrl = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            	if (fromUrl != null && fromUrl.length() > 0
          				&& service.cache.hasItem(fromUrl)){
    	        	String toPath=intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    	        	service.cache.setStatus(fromUrl, CacheState.DOWNLOADING);
    	        	service.broadcastDownloading(fromUrl, toPath);
            	}
            }
            
            if ("com.fenviren.teloletmusik.FileDownloader.broadcast.DOWNLOADED".equals(action)){
            	
            	String fromUrl = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            	if (fromUrl != null && fromUrl.length() > 0
          				&& service.cache.hasItem(fromUrl)){
    	        	String toPath=intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    	        	service.cache.setCached(fromUrl, true);
    	        	service.cache.setStatus(fromUrl, CacheState.DOWNLOADED);
    	        	boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
    	        	service.broadcastDownloaded(fromUrl, toPath, autoplay);
            	}
            	
            }else if ("com.fenviren.teloletmusik.FileDownloader.broadcast.CANCELLED".equals(action)){
            	
            	String fromUrl = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            	if (fromUrl != null && fromUrl.length() > 0
          				&& service.cache.hasItem(fromUrl)){
    	        	service.cache.setStatus(fromUrl, CacheState.CANCELLED);
            	}
            }else if ("com.fenviren.teloletmusik.FileDownloader.broadcast.ERROR".equals(action)){
            	
            	String fromUrl = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            	if (fromUrl != null && fromUrl.length() > 0
          				&& service.cache.hasItem(fromUrl)){
    	        	service.cache.setStatus(fromUrl, CacheState.ERROR);
    	        	String errorMessage=intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
    	        	if (errorMessage != null && errorMessage.length() > 0){
    	        		service.broadcastErrorFile(errorMessage);
    	        	}else{
                		service.broadcastEmptyError();
    	        	}
            	}
            }

	}

}
