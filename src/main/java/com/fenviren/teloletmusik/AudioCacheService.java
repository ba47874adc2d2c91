/*
 * Keeps an in-memory cache map of audio items keyed by source URI, serves it to bound clients
 * through the AudioCache interface, and drives three helper services: FileDownloader for
 * downloads, AudioCacheSaver and AudioCacheLoader for writing and reading the map. Work is started
 * here by intents, and the results come back as broadcasts. Three inner receivers, registered in
 * onCreate, turn those broadcasts into cache state changes and resend them under this class's own
 * BROADCAST_ actions. The loading, saving and pending filename fields tie the save-then-load
 * sequence of selectItem together, and the saver receiver finishes it by starting the pending
 * load.
 */
package com.fenviren.teloletmusik;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

	
	/**
	 * Actions read by onStartCommand; START and SET_ITEM do nothing beyond starting the service,
	 * which runs onCreate on the first start.
	 */
	public static final String ACTION_START = "com.fenviren.teloletmusik.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.fenviren.teloletmusik.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.fenviren.teloletmusik.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.fenviren.teloletmusik.AudioCache.action.SET_ITEM";
	
	public static final String ACTION_DOWNLOAD = "com.fenviren.teloletmusik.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.fenviren.teloletmusik.AudioCache.action.DELETE";
	

	/**
	 * Extra keys shared by the intents sent to the helper services, the broadcasts they send back,
	 * and this service's own broadcasts.
	 */
	public static final String EXTRA_FROM_URI = "com.fenviren.teloletmusik.extra.FROM_URI";
	public static final String EXTRA_FILENAME = "com.fenviren.teloletmusik.extra.FILENAME";
	public static final String EXTRA_TO_PATH = "com.fenviren.teloletmusik.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.fenviren.teloletmusik.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "com.fenviren.teloletmusik.extra.FILE";
	public static final String EXTRA_OVERWRITE = "com.fenviren.teloletmusik.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.fenviren.teloletmusik.extra.AUTOPLAY";
	public static final String EXTRA_AUDIO_CACHE = "com.fenviren.teloletmusik.extra.AUDIO_CACHE";
			
	
	/**
	 * Broadcasts sent to clients, all with CATEGORY_DEFAULT, so a client filter must include that
	 * category to receive them.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.fenviren.teloletmusik.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = "com.fenviren.teloletmusik.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.fenviren.teloletmusik.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.fenviren.teloletmusik.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.fenviren.teloletmusik.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_DELETED = "com.fenviren.teloletmusik.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_STATUS_CHANGE = "com.fenviren.teloletmusik.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_LOADED = "com.fenviren.teloletmusik.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.fenviren.teloletmusik.AudioCache.broadcast.SAVED";	
	public static final String EXTRA_STATUS = "com.fenviren.teloletmusik.extra.STATUS";

	
	/**
	 * Used by onStartCommand when a save or load intent has a missing or empty filename.
	 */
	public static final String DEFAULT_FILENAME = "com.fenviren.teloletmusik_cache.dat";

	private final Handler handler = new Handler();
	
	/**
	 * Replaced wholesale when a load finishes and set to null in onDestroy, which is why every
	 * delegating method checks it for null.
	 */
	AudioCache cache = new AudioCacheMap();
	
	/**
	 * Name of the load in flight, or empty; loadCache refuses a second load of the same name, and
	 * the loader receiver acts only on broadcasts that match it.
	 */
	String loadingFilename;
	boolean loading;

	/**
	 * Name of the data set held in memory; set only after a successful load, so empty means
	 * nothing has loaded yet and selectItem loads instead of saving first.
	 */
	String savedFilename = "";
	/**
	 * Name of the save in flight, or empty; it blocks a repeated save of the same name, and the
	 * saver receiver matches broadcasts against it.
	 */
	String savingFilename;
	boolean saving;

	/**
	 * Set that selectItem wants loaded once the current save reports back; empty when nothing is
	 * waiting.
	 */
	String pendingFilename = "";
	
	CacheListener listener;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	
	
	/**
	 * Each bind gets a new binder built around this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}
	

	@Override
	public final CacheItem getItem(String fromUri){
		// After onDestroy has nulled the cache, lookups return empty values instead of throwing.
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirectory(){
		return cache != null ? cache.getCacheDirectory() : "";
	}
	
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	
	@Override
	public final void setProgress(String mFromUri, int mPercentDownloaded) {
		if (cache != null)cache.setProgress(mFromUri, mPercentDownloaded);
	}

	
	@Override
	public final void setProgressAndStatus(String mFromUri,int mPercentDownloaded, CacheState mStatus) {
		if (cache != null)cache.setProgressAndStatus(mFromUri, mPercentDownloaded, mStatus);
	}
	
	
	
	@Override
	public final void setStatus(String mFromUri, CacheState mStatus) {
		if (cache != null)cache.setStatus(mFromUri, mStatus);
	}

	
	@Override
	public final void setPath(String mFromUri, String mToPath) {
		if (cache != null)cache.setPath(mFromUri, mToPath);
	}

	
	@Override
	public final void setCached(String mFromUri, boolean mCached) {
		if (cache != null)cache.setCached(mFromUri, mCached);
	}
	

	/**
	 * 
	 * @return true if the item is already cached or a download was started
	 */
	public final boolean download(String mFromUri, boolean mOverwrite, boolean mAutoPlay){
		// A null or empty URI, or a null cache, returns false with no broadcast and no status
		// change.
		if (cache != null && mFromUri != null && mFromUri.length() > 0){
			// The cached shortcut needs the overwrite flag to be false, the item to be marked
			// cached, and the file to still exist; if the file has gone, control falls through to
			// a fresh download.
			if (!mOverwrite && cache.isCached(mFromUri)){
				// if file already exists, broadcast it for auto play
				String mToPath = cache.getPath(mFromUri);
				if (new File(mToPath).exists()){
					// The item is marked READY, and the ALREADY_IN_CACHE broadcast carries the
					// autoplay flag, so the client can play the stored path with no download.
					cache.setStatus(mFromUri, CacheState.READY);
			         Intent intent = new Intent();
			         intent.setAction(BROADCAST_ALREADY_IN_CACHE);
			         intent.addCategory(Intent.CATEGORY_DEFAULT);
			         intent.putExtra(EXTRA_FROM_URI, mFromUri); 	
			         intent.putExtra(EXTRA_TO_PATH, mToPath);
			         intent.putExtra(EXTRA_AUTOPLAY, mAutoPlay);
			         sendBroadcast(intent);
			         return true;
				}
			}
			
			// With caching turned off in preferences, no download starts and the status is left
			// unchanged.
			if (CachePreferences.isCacheEnabled()){
				// The status is set, the directory is created and the path is generated and stored
				// before the intent is built, so EXTRA_TO_PATH reads back the path just stored.
				cache.setStatus(mFromUri, CacheState.QUEUED);
				new File(cache.getCacheDirectory()).mkdirs();	// make sure the cache dir exists
				String toPath = cache.generatePath(mFromUri);
				cache.setPath(mFromUri, toPath);
				// start downloading file
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, mFromUri);
		        intent.putExtra(EXTRA_TO_PATH, cache.getPath(mFromUri));
		        intent.putExtra("com.fenviren.teloletmusik.extra.ACCEPT_HEADER", "audio/*");
		        intent.putExtra(EXTRA_AUTOPLAY, mAutoPlay);
		        // The downloader always receives overwrite false; mOverwrite only decides whether
		        // the cached shortcut above is skipped.
		        intent.putExtra(EXTRA_OVERWRITE, false);
		        ArrayList<String> unacceptableList = new ArrayList<String>();
		        unacceptableList.add("text/html");
		        intent.putStringArrayListExtra("com.fenviren.teloletmusik.extra.UNACCEPTABLE_MIME_TYPES", unacceptableList);
		        startService(intent);
            	// True means the downloader was started, not that the file has arrived; completion
            	// comes back through FileDownloaderReceiver.
            	return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	
	@Override
	public final boolean isCached(String fromUri) {
		return cache != null ? cache.isCached(fromUri) : false;
	}
	
	
	@Override
	public final boolean hasItem(String fromUri) {
		return cache != null ? cache.hasItem(fromUri) : false;
	}

	
	
	@Override
	public final CacheState getStatus(String fromUri) {
		return cache != null ? cache.getStatus(fromUri) : CacheState.NONE;
	}
	
	
	@Override
	public final String getPath(String fromUri) {
		return cache != null ? cache.getPath(fromUri) : "";
	}
	
	@Override
	public final String getTitle(String fromUri) {
		return cache != null ? cache.getTitle(fromUri) : "";
	}

	
	@Override
	public final String generatePath(String fromUri) {
		return cache != null ? cache.generatePath(fromUri) : "";
	}
	
	
	/**
	 * Sends the whole map as a parcelable extra, which needs cache to be an AudioCacheMap. A
	 * second save of the name already being saved is ignored until the saver receiver clears
	 * savingFilename.
	 */
	private void saveCache(String filename){
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)){
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
			intent.putExtra(EXTRA_FILENAME, filename);
			saving = true;
			savingFilename = filename;
			startService(intent);
		}
	}
	
	
	/**
	 * The loaded map does not come back here: AudioCacheLoaderReceiver swaps it into cache.
	 * Clearing pendingFilename stops the saver receiver from loading the same set a second time.
	 */
	final void loadCache(String filename){
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFilename)){
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loading = true;
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(pendingFilename)){
				pendingFilename = "";
			}
		}
	}
   

	/**
	 * Save and load files from/to disk based on filename.
	 */
	public final void selectItem(String filename){
		if (filename != null && filename.length() > 0){
			// While the first load is still running, savedFilename is still empty, so another call
			// with a different name starts a second load straight away.
			if (savedFilename == null || savedFilename.length() == 0){
	        	// This is the very first time, so try load up first.
				loadCache(filename);
			}else{
				// This is not the first time but different set of data.
				// Save to disk first before loading up new data.
				if (!filename.equals(savedFilename)){
					pendingFilename = filename;
					saveCache(savedFilename);
				}else{
					pendingFilename = "";
				}
			}
		}
	}
	
	
	public final void cancelDownload(String fromUri){
		// Only a DOWNLOADING item gets a CANCEL intent; QUEUED and all other states are left
		// alone. The status changes to CANCELLED only when the downloader's CANCELLED broadcast
		// arrives.
		if (cache != null && fromUri != null && fromUri.length() > 0){
			CacheState status = cache.getStatus(fromUri);
			if (status == CacheState.QUEUED){
				// queued downloads are not cancelled
			}else if (status == CacheState.DOWNLOADING){
	        	Intent intent = new Intent("com.fenviren.teloletmusik.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
	        	intent.putExtra(EXTRA_FROM_URI, fromUri);
	        	startService(intent);
			}
		}
	}
	
	
	/**
	 * Returns true for any cached item while caching is enabled, even when the stored path is
	 * empty and nothing is deleted. An existing file is removed by a background task, and
	 * DeleteCompleteListener handles the outcome.
	 */
	public final boolean deleteItem(String fromUri){
	    if (cache != null && fromUri != null && fromUri.length() > 0){
	    	if (CachePreferences.isCacheEnabled()){
	    		if (cache.isCached(fromUri)){
	    			String toPath = cache.getPath(fromUri);
	    			if (toPath != null && toPath.length() > 0){
		    			if (new File(toPath).exists()){
			    			DeleteFileTask task = new DeleteFileTask(new DeleteCompleteListener(this, fromUri, toPath));
			    			task.execute(new String[]{toPath});
		    			}else{
		    				// A cached item whose file has already gone is just marked uncached
		    				// and READY, with no DELETED broadcast.
		    				cache.setCached(fromUri, false);
		    				cache.setStatus(fromUri, CacheState.READY);
		    			}
	    			}
	    			return true;
	    		}
	    	}
	    }
    	return false;		
	}
	
	

	
	/**
	 * Carries the autoplay flag from the original download request, which the downloader returns
	 * in its DOWNLOADED broadcast.
	 */
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
	}
	
	
	final void broadcastDownloading(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
	}
	
	
	final void broadcastErrorMessage(String file, String message){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
	}

	
	/**
	 * The text goes under EXTRA_FILE, with no EXTRA_ERROR_MESSAGE, so clients read a downloader's
	 * error text from that key.
	 */
	final void broadcastErrorFile(String message){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, message);
        sendBroadcast(intent);
	}

	
	final void broadcastDeleted(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
	}

	
	/**
	 * Sent when a save or load fails, or when a download error comes with no message; EXTRA_FILE
	 * is empty and no message is attached.
	 */
	final void broadcastEmptyError(){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
	}

	
	/**
	 * The status goes as the enum name string, which a client can turn back with
	 * CacheState.valueOf.
	 */
	final void broadcastStatus(String fromUri, CacheState status){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(intent);
	}
	
	
	
	final void broadcastLoaded(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
	}
	
	
	final void broadcastSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
	}

	
	/**
	 * Shared by cancelled saves and cancelled loads; only the filename tells them apart.
	 */
	final void broadcastCancelled(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
	}
	

	
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null){
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null){
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFilename here means the final saveCache below is not blocked by an
			// unfinished save of the same name.
			savingFilename = "";
		}
		
		if (loaderReceiver != null){
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		
		// save all data before destroy
		saveCache(savedFilename);
		
		if (cache != null){
			cache.setListener(null);
		}
		
		// From here on, the delegating methods return their fallback values.
		cache = null;
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		String action = intent.getAction();
		if (action.equals(ACTION_START)){
			
		}else if (action.equals(ACTION_SAVE_CACHE)){
			String f = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (f == null || f.length() == 0){f = DEFAULT_FILENAME;}
			saveCache(f);			
		}else if (action.equals(ACTION_LOAD_CACHE)){
			String f = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (f == null || f.length() == 0){f = DEFAULT_FILENAME;}
			loadCache(f);
		}else if (action.equals(ACTION_SET_ITEM)){
			
		}else if (action.equals(ACTION_DOWNLOAD)){
			download(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI), intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false), intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		}else if (action.equals(ACTION_DELETE)){
			deleteItem(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		}
	
		return START_NOT_STICKY;
	}

	
	/**
	 * Returning true asks the system to call onRebind when clients bind again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
	return true;
	}
	
	
	@Override
	public void onCreate() {
		// A fresh map is made unless a usable non-EMPTY one already exists, and it gets a listener
		// that points back at this service.
		if (cache == null || cache == AudioCacheMap.EMPTY){
			cache = new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));

		if (downloaderReceiver == null){
			// These action strings must match the ones FileDownloader broadcasts, along with
			// CATEGORY_DEFAULT, or the replies are never received.
			IntentFilter ifilter = new IntentFilter("com.fenviren.teloletmusik.FileDownloader.broadcast.DOWNLOADED");
			ifilter.addAction("com.fenviren.teloletmusik.FileDownloader.broadcast.DOWNLOADING");
			ifilter.addAction("com.fenviren.teloletmusik.FileDownloader.broadcast.CANCELLED");
			ifilter.addAction("com.fenviren.teloletmusik.FileDownloader.broadcast.ERROR");
	        ifilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        downloaderReceiver = new FileDownloaderReceiver(this);
	        if (downloaderReceiver != null)registerReceiver(downloaderReceiver, ifilter);
		}

		if (saverReceiver == null){
			IntentFilter ifilter = new IntentFilter("com.fenviren.teloletmusik.AudioCacheSaver.broadcast.SAVED");
			ifilter.addAction("com.fenviren.teloletmusik.AudioCacheSaver.broadcast.CANCELLED");
			ifilter.addAction("com.fenviren.teloletmusik.AudioCacheSaver.broadcast.ERROR");
	        ifilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        saverReceiver = new AudioCacheSaverReceiver(this);
	        if (saverReceiver != null){
	        	registerReceiver(saverReceiver, ifilter);
	        	// The flags are reset only at registration, so anything started before a receiver
	        	// existed is forgotten.
	        	saving = false;
	        	savingFilename = "";
	        }
		}
		
		if (loaderReceiver == null){
			IntentFilter ifilter = new IntentFilter("com.fenviren.teloletmusik.AudioCacheLoader.broadcast.LOADED");
			ifilter.addAction("com.fenviren.teloletmusik.AudioCacheLoader.broadcast.CANCELLED");
			ifilter.addAction("com.fenviren.teloletmusik.AudioCacheLoader.broadcast.ERROR");
	        ifilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        loaderReceiver = new AudioCacheLoaderReceiver(this);
	        if (loaderReceiver != null){
	        	registerReceiver(loaderReceiver, ifilter);
	        	loading = false;
	        	loadingFilename = "";
	        }
		}

	}

	/**
	 * Turns FileDownloader broadcasts into cache status changes. URIs the current map does not
	 * hold are ignored, so replies for items dropped when a new set was loaded have no effect.
	 */
	static class FileDownloaderReceiver extends BroadcastReceiver {

	    final AudioCacheService service;
    
    
	    FileDownloaderReceiver(AudioCacheService service){
	    	this.service = service;
	    }
    
    
		@Override
		public void onReceive(Context context, Intent intent) {
		
	            String action = intent.getAction();
            
	            // DOWNLOADING is tested in its own if, apart from the if/else chain below; the
	            // actions cannot overlap, so only one branch runs.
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
	    	        	// The cached flag is set before the DOWNLOADED status, so the item is
	    	        	// already cached when the status changes.
	    	        	service.cache.setCached(fromUrl, true);
	    	        	service.cache.setStatus(fromUrl, CacheState.DOWNLOADED);
	    	        	boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
	    	        	service.broadcastDownloaded(fromUrl, toPath, autoplay);
	            	}
            	
	            }else if ("com.fenviren.teloletmusik.FileDownloader.broadcast.CANCELLED".equals(action)){
            	
	            	String fromUrl = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
	            	if (fromUrl != null && fromUrl.length() > 0
	          				&& service.cache.hasItem(fromUrl)){
	    	        	// A cancelled download only changes the status; no client broadcast is
	    	        	// sent from here.
	    	        	service.cache.setStatus(fromUrl, CacheState.CANCELLED);
	            	}
	            }else if ("com.fenviren.teloletmusik.FileDownloader.broadcast.ERROR".equals(action)){
            	
	            	String fromUrl = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
	            	if (fromUrl != null && fromUrl.length() > 0
	          				&& service.cache.hasItem(fromUrl)){
	    	        	service.cache.setStatus(fromUrl, CacheState.ERROR);
	    	        	String errorMessage=intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
	    	        	// A non-empty message goes out through broadcastErrorFile, otherwise an
	    	        	// empty error is sent.
	    	        	if (errorMessage != null && errorMessage.length() > 0){
	    	        		service.broadcastErrorFile(errorMessage);
	    	        	}else{
	                		service.broadcastEmptyError();
	    	        	}
	            	}
	            }

		}

	}

	/**
	 * Reacts to save results only when the filename matches savingFilename, so replies for older
	 * saves are ignored. Saved, cancelled and failed saves all clear the saving state and then
	 * start any pending load, so switching sets goes ahead even when the save fails.
	 */
	static class AudioCacheSaverReceiver extends BroadcastReceiver {

	    final AudioCacheService service;
    
    
	    AudioCacheSaverReceiver(AudioCacheService service){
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
	            			// loadCache already clears pendingFilename when it matches the name it
	            			// loads, so the clear below changes nothing on that path.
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

	/**
	 * LOADED swaps the parceled map into service.cache, dropping every item of the previous map. A
	 * cancelled or failed load leaves cache and savedFilename unchanged.
	 */
	static class AudioCacheLoaderReceiver extends BroadcastReceiver {

	    final AudioCacheService service;

    
	    AudioCacheLoaderReceiver(AudioCacheService service){
	    	this.service = service;
	    }
    
    
		@Override
		public void onReceive(Context context, Intent intent) {
		
	            String action = intent.getAction();
            
	            if ("com.fenviren.teloletmusik.AudioCacheLoader.broadcast.LOADED".equals(action)){
	            	String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
	            	if (filename != null && filename.equals(service.loadingFilename)){
	            		// Recording the loaded name makes later selectItem calls save this set
	            		// before switching to another.
	            		service.savedFilename = filename;
	            		service.cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
	            		if (filename.equals(service.pendingFilename)){
	            			service.pendingFilename = "";
	            		}
	            		// The map rebuilt from the parcel gets a new listener here, so its changes
	            		// reach the service the same way as in onCreate.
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
}
