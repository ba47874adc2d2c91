package com.fenviren.teloletmusik;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs queued intents one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread. The volatile fields below carry cancellation and status
 * between them. Status is also written to private SharedPreferences so other components can poll
 * it through readStatus and the is* helpers.
 */
public class Audio144543_PlaylistManager extends IntentService {
	
	// Action listened to, to load Playlist objects from their source files
	public static final String ACTION_LOAD = "com.fenviren.teloletmusik.Audio144543.PlaylistManager.action.LOAD";
	// Action listened to, fill empty fields of Tracks in the current Playlist from the given resource arrays
	public static final String ACTION_EXPAND = "com.fenviren.teloletmusik.Audio144543.PlaylistManager.action.EXPAND";
	// Action listened to, to save the current Playlist to a file
	public static final String ACTION_SAVE = "com.fenviren.teloletmusik.Audio144543.PlaylistManager.action.SAVE";
	// Action listened to, to cancel the running work
	public static final String ACTION_CANCEL = "com.fenviren.teloletmusik.Audio144543.PlaylistManager.action.CANCEL";
	
	// Extra data binding intent action to name of file to load a Playlist from or save it to
	public static final String EXTRA_FILENAME = "com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME";
	// Extra data binding intent action to Id of affected Playlist
	public static final String EXTRA_PLAYLIST_ID = "com.fenviren.teloletmusik.PlaylistManager.extra.PLAYLIST_ID";
	// Extra data binding intent action to flag telling the expanded Playlist has to be saved
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenviren.teloletmusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Extra data binding intent action to max age of loaded Playlist: if older it is reported stale, else read from the file cache
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenviren.teloletmusik.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Extra data binding intent action to string array resource of Track file names used for expanding
	public static final String EXTRA_FILES_RES_ID = "com.fenviren.teloletmusik.PlaylistManager.extra.FILES_RES_ID";
	// Extra data binding intent action to string array resource of Track titles used for expanding
	public static final String EXTRA_TITLES_RES_ID = "com.fenviren.teloletmusik.PlaylistManager.extra.TITLES_RES_ID";
	// Extra data binding intent action to string array resource of Track descriptions used for expanding
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenviren.teloletmusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// Extra data binding intent action to string array resource of Track types used for expanding
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenviren.teloletmusik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Extra data holding status value in broadcast notifications
	public static final String EXTRA_STATUS = "com.fenviren.teloletmusik.PlaylistManager.extra.STATUS";
	
	// Notification broadcast message sent when Selection successfully loaded
	public static final String BROADCAST_PLAYLIST_LOADED = "com.fenviren.teloletmusik.Audio144543.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Notification broadcast message sent when Selection failed to load
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenviren.teloletmusik.Audio144543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Notification broadcast message sent when expansion of loaded Playlist succeeded
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenviren.teloletmusik.Audio144543.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Notification broadcast message sent when Selection was saved to file
	public static final String BROADCAST_PLAYLIST_SAVED = "com.fenviren.teloletmusik.Audio144543.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Notification broadcast message sent when an error occurred somewhere
	public static final String BROADCAST_ERROR = "com.fenviren.teloletmusik.Audio144543.PlaylistManager.broadcast.ERROR";
	
	// Helper object allowing this service to centralize file load/save operations
	private volatile PlaylistFile playlistStore;
	// Helper object allowing this service to centralize expansions of loaded playlists
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Both broadcastError and the NOT_LOADED broadcast copy this value's name, so it must be set
	 * before either is sent.
	 */
	private volatile CacheError status;
	
	/**
	 * Only a CANCEL intent sets this, and nothing here clears it. Every later LOAD or EXPAND
	 * handled by the same instance is therefore reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	// Playlist currently loaded, shared by all instances of this service
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist newPlaylist) {
		Audio144543_PlaylistManager.currentPlaylist = newPlaylist;
	}
	
    /**
     * The name is given to the worker thread. UNKNOWN is set in memory only; the stored status
     * keeps whatever was last written.
     */
    public Audio144543_PlaylistManager() {
        super("Audio144543_PlaylistManager");
        status = CacheError.UNKNOWN;
    }

    /**
     * Returns a playlist only when the file was read as fresh. Otherwise it returns null:
     * cancelled or failed loads, stale copies, and missing or unreadable files. When the store
     * itself reports a cancel or failure, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
    	Playlist loadedPlaylist = null;
    	playlistStore = new PlaylistFile();
    	if (playlistStore != null) {
	    	try {
	    		// This is taken before loading, so the age is counted from the request and not
	    		// from the end of a slow read.
	    		long currentTime = System.currentTimeMillis();
    			playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					setStatus(CacheError.ERROR_LOADING);
					return null;
				}
				// With maxAge 86400000 and a timestamp written 3600000 ms ago, age is 3600000,
				// which is fresh. A timestamp in the future gives a negative age, which is stale
				// unless maxAge is zero or less.
				long age = currentTime - playlistStore.savedTime;
				// Read from cache as long as this is younger than keep alive, unless keep alive is less
				// than or equal to zero, which means playlist can't expire
				if (maxAgeInMilliSecs <= 0 || (age >= 0 && age <= maxAgeInMilliSecs)) {
					loadedPlaylist = playlistStore.readPlaylist(this);
					setStatus(CacheError.FRESH);
				} else {
					loadedPlaylist = null;
					setStatus(CacheError.STALE);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of IOException, its superclass. This order
				// is what makes a missing file report NOT_FOUND rather than ERROR_LOADING.
				loadedPlaylist = null;
				setStatus(CacheError.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				loadedPlaylist = null;
				setStatus(CacheError.ERROR_LOADING);
			}
    	}
    	return loadedPlaylist;
    }
    
	/**
	 * Returns UNKNOWN until setStatus has stored something. The preference file name and the
	 * "STATUS" key must match those used in setStatus.
	 */
	static CacheError readStatus(ContextWrapper context) {
		CacheError retVal = CacheError.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.fenviren.teloletmusik.Audio144543.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is no longer a CacheError
			// name.
			retVal = CacheError.valueOf(sp.getString("STATUS", CacheError.UNKNOWN.name()));
		}
		return retVal;
	}
	
	/**
	 * A null playlist, a null name and an empty name all lead to ERROR_SAVING and an error
	 * broadcast carrying the name, which may be null.
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToSaveTo) {
		if (playlistToSave != null && filenameToSaveTo != null && !"".equals(filenameToSaveTo)) {
			setStatus(CacheError.SAVING);
			
			// This replaces any store left by a load, so a later CANCEL or onDestroy acts on this
			// save.
			playlistStore = new PlaylistFile(playlistToSave);
			if (playlistStore == null)  return;
			
			try {
				playlistStore.save(this, filenameToSaveTo);
    			setStatus(CacheError.SAVED);
    			
    			Intent notifyPlaylistSaved = new Intent();
    			notifyPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
    			notifyPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
    			notifyPlaylistSaved.putExtra(EXTRA_FILENAME, filenameToSaveTo);
    			sendBroadcast(notifyPlaylistSaved);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(CacheError.ERROR_SAVING);
				broadcastError(filenameToSaveTo, null);
			}
		} else {
			setStatus(CacheError.ERROR_SAVING);
			broadcastError(filenameToSaveTo, null);
		}
	}
	
	private void setStatus(CacheError newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("com.fenviren.teloletmusik.Audio144543.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spEdit = sp.edit();
			if (spEdit != null) {
				spEdit.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				spEdit.commit();
			}
		}
	}
	
	private void broadcastError(String affectedFilename, String affectedPlaylistId) {
		Intent notifyError = new Intent();
		notifyError.setAction(BROADCAST_ERROR);
		notifyError.addCategory(Intent.CATEGORY_DEFAULT);
    	notifyError.putExtra(EXTRA_STATUS, status.name());
		if (affectedFilename != null) {
			notifyError.putExtra(EXTRA_FILENAME, affectedFilename);
		}
		if (affectedPlaylistId != null) {
			notifyError.putExtra(EXTRA_PLAYLIST_ID, affectedPlaylistId);
		}
		sendBroadcast(notifyError);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		CacheError status = readStatus(context);
		return status == CacheError.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here and in isSaving, since an expansion can end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		CacheError status = readStatus(context);
		return status == CacheError.LOADING || status == CacheError.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		CacheError status = readStatus(context);
		return status == CacheError.SAVING || status == CacheError.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// During a save the store is not cancelled, so the file write is not cut short by
		// destruction.
		if (status != CacheError.SAVING) {
			// Cancel any loading attempt on destruction
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.cancelMode = CancelMode.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(CacheError.LOADING);
            	
            	final String filenameToLoadFrom = intent.getStringExtra(EXTRA_FILENAME);
            	// The default is one day: 24 * 60 * 60 * 1000 = 86400000 ms. That fits in an int
            	// before being widened to long.
            	final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
	        	
	        	if (filenameToLoadFrom != null && !"".equals(filenameToLoadFrom)) {
		        	Playlist loadedPlaylist = loadPlaylist(filenameToLoadFrom, maxAgeInMilliSecs);

		        	// This is checked after loading, so a cancel that arrived during the read
		        	// discards even a playlist that was read successfully.
		        	if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
		        		setStatus(CacheError.CANCELLED_LOADING);
		        		broadcastError(filenameToLoadFrom, null);
		        	} else {
				        if (loadedPlaylist != null) {
				        	if (loadedPlaylist != null) {
				    			Intent notifyPlaylistLoaded = new Intent();
				    			notifyPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
				    			notifyPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				    			// The shared playlist changes only on success; after any failure
				    			// the previous one stays current.
				    			currentPlaylist = loadedPlaylist;
				    			notifyPlaylistLoaded.putExtra(EXTRA_FILENAME, filenameToLoadFrom);
				    			sendBroadcast(notifyPlaylistLoaded);
				        	}
			        	} else { // Notify that given named Playlist failed to have valid content
			    			// The status tells why: STALE, NOT_FOUND, ERROR_LOADING, or FRESH if the
			    			// read gave nothing.
			    			Intent notifyPlaylistNotLoaded = new Intent();
			    			notifyPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    			notifyPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			    	    	notifyPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
			    	    	notifyPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filenameToLoadFrom);
			    			sendBroadcast(notifyPlaylistNotLoaded);
			        	}
		        	}
	        	} else {
	        		setStatus(CacheError.ERROR_LOADING);
	        		broadcastError(filenameToLoadFrom, null);
	        	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(CacheError.EXPANDING);
            	
            	// Playlist to expand is the one currently loaded
            	Playlist playlistToExpand = currentPlaylist;
            	String affectedPlaylistId = null;
            	Playlist expandedPlaylist = null;
            	
            	if (playlistToExpand != null) {
                	affectedPlaylistId = playlistToExpand.getId();
		        	
	            	// Zero is never a valid resource id, so getStringArray throws
	            	// Resources.NotFoundException if any of these four extras is missing.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trkTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	
	            	String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
	            	
	            	// A null filename is not equal to "", so toSave can be true without a name.
	            	// savePlaylist then reports ERROR_SAVING after the EXPANDED broadcast.
	            	boolean toSave = !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
		        	if (cancelled) {
		        		setStatus(CacheError.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistToExpand.getId());
		        		return;
		        	} else if (playlistToExpand != null) {
			        	Resources allLocalPlaylistsRes = getResources();
			        	if (allLocalPlaylistsRes != null) {
			            	playlistExpander = new PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getName());
			        		if (playlistExpander != null) {
			        			String[] filenames = allLocalPlaylistsRes.getStringArray(filesResId);
			        			String[] titles = allLocalPlaylistsRes.getStringArray(titlesResId);
			        			String[] descriptions = allLocalPlaylistsRes.getStringArray(descResId);
			        			String[] trackTypes = allLocalPlaylistsRes.getStringArray(trkTypesResId);
			        			expandedPlaylist = playlistExpander
			        				.setPlayOrder(playlistToExpand.getPlayOrder())
			        				.withTracks(playlistToExpand.getTracks())
			        				.setRepeatMode(playlistToExpand.getRepeatMode())
			        				.setCurrentIndex(playlistToExpand.getCurrentIndex())
			        				.addTracks(filenames, titles, descriptions, trackTypes)
			        				.build()
			        				;
			        		}
			        	}
		        	}
		        	
		        	// Cancellation is tested before the result, so a cancel during build wins over
		        	// a built playlist.
		        	if (playlistExpander != null && playlistExpander.isCancelled()) {
		        		setStatus(CacheError.CANCELLED_EXPANDING);
		        		broadcastError(null, affectedPlaylistId);
		        	} else if (expandedPlaylist != null) {
		        		setStatus(CacheError.EXPANDED);
			        	if (expandedPlaylist != null) {
			    			Intent notifyPlaylistExpanded = new Intent();
			    			notifyPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    			notifyPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
			    			currentPlaylist = expandedPlaylist;
			    			notifyPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
			    			sendBroadcast(notifyPlaylistExpanded);
			        	}
			        	
			        	// The status then moves past EXPANDED to SAVING and then SAVED or
			        	// ERROR_SAVING.
			        	if (toSave) savePlaylist(expandedPlaylist, saveToFilename);
		        	} else {
		        		setStatus(CacheError.ERROR_EXPANDING);
		        		broadcastError(null, affectedPlaylistId);
		        	}
            	} else {
            		// Intent extras are meaningless when there is no current playlist to expand
            		setStatus(CacheError.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVING is set before the filename is checked, so onDestroy already sees it.
            	setStatus(CacheError.SAVING);
            	
            	// Playlist to save is the one currently loaded
            	String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, saveToFilename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a CANCEL reaches the
		// helpers while the worker is still busy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.cancelMode = CancelMode.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued through super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
