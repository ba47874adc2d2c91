package com.fenviren.teloletmusik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that is responsible for :
 * - encapsulating the current {@link Playlist};
 * - accessing the flash memory storage when managing playlists (saving, loading, ...);
 * - broadcasting to other components {@link Intent}s about the result / steps in process of
 * managing playlists.
 */
public class Audio144538_PlaylistManager extends IntentService {

	// Constants for actions triggered by calling / starting this IntentService passing an Intent
	/** This service will start loading a playlist from flash memory storage. */
	private static final String ACTION_LOAD = "com.fenviren.teloletmusik.Audio144538.PlaylistManager.action.LOAD";
	/** This service will start saving the "live" playlist to flash memory storage. */
	private static final String ACTION_SAVE = "com.fenviren.teloletmusik.Audio144538.PlaylistManager.action.SAVE";
	/**
	 * This service will start expanding the "live" playlist with the string array resources passed
	 * as intent extras and optionally save the expanded playlist.
	 */
	private static final String ACTION_EXPAND = "com.fenviren.teloletmusik.Audio144538.PlaylistManager.action.EXPAND";
	/** This service will require immediate stopping and cancellation of all pending actions. */
	private static final String ACTION_CANCEL = "com.fenviren.teloletmusik.Audio144538.PlaylistManager.action.CANCEL";
	/** Name of the intent's extra carrying the filename the playlist is loaded from or saved to */
	private static final String EXTRA_SAVE_FILENAME = "com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME";
	/** Name of the intent's extra carrying the max age (in millisecs) before a saved playlist expires */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenviren.teloletmusik.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Resource ID of the tracks files string array */
	private static final String EXTRA_FILES_RES_ID = "com.fenviren.teloletmusik.PlaylistManager.extra.FILES_RES_ID";
	/** Resource ID of the tracks titles string array */
	private static final String EXTRA_TITLES_RES_ID = "com.fenviren.teloletmusik.PlaylistManager.extra.TITLES_RES_ID";
	/** Resource ID of the tracks descriptions string array */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenviren.teloletmusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Resource ID of the tracks types string array */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenviren.teloletmusik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** When true, expanding the "live" playlist will trigger saving the playlist right after expansion finished. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenviren.teloletmusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Constants for Intent actions broadcast by this service
	/** Broadcast by this IntentService when a playlist has been successfully saved to flash memory. */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.fenviren.teloletmusik.Audio144538.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast by this IntentService when a playlist has been successfully loaded from flash memory
	 * and can be retrieved using the {@link #getCurrentPlaylist()} method of this service.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.fenviren.teloletmusik.Audio144538.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast by this IntentService when a playlist has been successfully expanded and can be
	 * retrieved using the {@link #getCurrentPlaylist()} method of this service.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenviren.teloletmusik.Audio144538.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** 
	 * Broadcast by this IntentService when a playlist could not be loaded from flash memory
	 * (i.e. not found, too old, non readable, ...).
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenviren.teloletmusik.Audio144538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast by this IntentService when any error occurred while managing a request like saving
	 * or loading a playlist.
	 */
	private static final String BROADCAST_ERROR = "com.fenviren.teloletmusik.Audio144538.PlaylistManager.broadcast.ERROR";
	
	// Constants for Intent extras carried by the above intents when passed to BroadcastReceivers
	/** Returned STATUS {@link String} extra */ 
	private static final String EXTRA_STATUS = "com.fenviren.teloletmusik.PlaylistManager.extra.STATUS";
	/** ID of the playlist carried by the BROADCAST_ERROR or BROADCAST_PLAYLIST_EXPANDED intents */
	private static final String EXTRA_PLAYLIST_ID = "com.fenviren.teloletmusik.PlaylistManager.extra.PLAYLIST_ID";
	
	// Constants for SharedPreferences
	/** SharedPreferences file's name */
	private static final String PREF_FILENAME = "com.fenviren.teloletmusik.Audio144538.PlaylistManager";
	/** Key used to store the current status in the {@link SharedPreferences} file */
	private static final String PREF_STATUS = "STATUS";
	
	/** Reference to instance of the only {@link Playlist} "live" this service is managing. Note that static is necessary ! */
	private static Playlist currentPlaylist;
	/** Caches the current instance's current status */
	private volatile CacheError status = CacheError.UNKNOWN;
	/** The last playlist file operation (load or save) */
	private volatile PlaylistFile storage;
	/** The last playlist expansion */
	private volatile PlaylistExpander expander;
	
	/** When set to true by an Intent with action == ACTION_CANCEL, stops the pending operations */
	private volatile boolean cancelled;
	
	/**
	 * Retrieves the current "live" instance of the {@link Playlist} this service is handling.
	 * 
	 * @return A reference to the current instance of the {@link Playlist} handled by this service, null if none!
	 */
	static Playlist getCurrentPlaylist() {
		// The field is static so the playlist outlives each service instance, because
		// IntentService stops itself once its queue is empty.
		return currentPlaylist;
	}

	/**
	 * Retrieves the last {@link CacheError} written to the local preferences file by this service
	 * while managing playlists.
	 * 
	 * @param context Context instance used to retrieve the handle to the shared preferences file.
	 * @return The last known status or UNKNOWN if none defined yet.
	 */
	static CacheError readStatus(ContextWrapper context) {
		CacheError result = CacheError.UNKNOWN;
		// Each manager class uses its own preferences file, so their statuses are kept apart.
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// The status is stored as the enum constant's name, and valueOf needs it to match a
			// CacheError constant exactly.
			result = CacheError.valueOf(prefs.getString(PREF_STATUS, CacheError.UNKNOWN.name()));
		}
		return result;
	}
	/**
	 * Replaces the internal "live" instance of the currently handled {@link Playlist} by the
	 * provided reference.
	 * 
	 * @param playlist The {@link Playlist} to be used internally thereafter.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Saves a playlist to the given file.
	 * 
	 * @param playlist A {@link Playlist} instance to be saved to disk.
	 * @param filename The name of the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename is reported as ERROR_SAVING, and no file
		// is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(CacheError.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			writeStatus(CacheError.SAVING);
						
			storage = new PlaylistFile(playlist);
			if (storage == null) {
				// Cancel the save process
				return;
			}
			try {
				storage.save(this, filename);
				writeStatus(CacheError.SAVED);
				
				// Broadcast an Intent warning the rest of the running application that the
				// current playlist has been saved
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Faire suivre les données utilisateur
				intent.putExtra(EXTRA_SAVE_FILENAME, filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(CacheError.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	/**
	 * (Over)writes the internal instance cache for the status of the operations of this
	 * {@link IntentService} AND saves that status to the local shared preferences file.
	 * 
	 * @param newStatus The new status for the whole component / service.
	 */
	private void writeStatus(CacheError newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// the new value. It blocks the calling thread on disk I/O.
				prefsEdit.commit();
			}
		}
	}
	/**
	 * Broadcasts an {@link Intent} warning other components of an error while responding
	 * to an {@link Intent}.
	 * 
	 * @param filename The name of file used within that source intent or null for expand operation intents.
	 * @param playlistId The playlist identifier or null for load and save operation intents. 
	 */
	private void broadcastError(String filename, String playlistId) {
		// The broadcast carries the current status field, so callers must call writeStatus with
		// the failure status before calling this method.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Faire suivre les données utilisateur
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_SAVE_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	/**
	 * Static utility method returning <code>true</code> only when the last saved status is EXPANDING.
	 * 
	 * @param context Any context to obtain the preferences of this service
	 * @return true only when a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so the answer reflects the last write even when no instance
		// of this service is running.
		return readStatus(context) == CacheError.EXPANDING;
	}
	/**
	 * Static utility method returning <code>true</code> only when the last saved status is
	 * LOADING or EXPANDING.
	 * 
	 * @param context Any context to obtain the preferences of this service
	 * @return true only when a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		CacheError status = readStatus(context);
		return status == CacheError.LOADING || status == CacheError.EXPANDING;
	}
	/**
	 * Static utility method returning <code>true</code> only when the last saved status is
	 * SAVING or EXPANDING.
	 * 
	 * @param context Any context to obtain the preferences of this service
	 * @return true only when a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		CacheError status = readStatus(context);
		return status == CacheError.SAVING || status == CacheError.EXPANDING;
	}
	/**
	 * Simply calls the super implementation.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	/**
	 * Cancels any pending or running load operation and playlist expansion, then calls the super
	 * implementation.
	 */
	@Override
	public void onDestroy() {
		// We DO NOT cancel saving an on going operation: can be dangerous ! (data loss)
		if (status != CacheError.SAVING) {
			// Only a file operation still pending or running is flagged; a finished one is left
			// alone.
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.cancelMode = CancelMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Process and execute an incoming command message represented by the {@link Intent} instance
	 * parameter.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
        	String action = intent.getAction();
	    	if (ACTION_LOAD.equals(action)) {
	    		writeStatus(CacheError.LOADING);
	    		String filename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
	    		// Defaults to one day
	    		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	    		if (filename != null && !"".equals(filename)) {
	    			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	    			// A cancel request that arrives while the file is being read overrides a
	    			// successful load. The loaded playlist is discarded and currentPlaylist keeps
	    			// its previous value. The cancelled flag stays true for the rest of this
	    			// instance's life, so every later load it handles also ends here.
	    			if (cancelled || (storage != null && storage.isCancelled())
		    			|| (expander != null && expander.isCancelled())) {
	    				// This Playlist is NOT going to be returned !
		    			writeStatus(CacheError.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		    		} else if (playlist == null) {
		    			Intent intentToUser = new Intent();
		    			intentToUser.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    			intentToUser.addCategory(Intent.CATEGORY_DEFAULT);
		    			// Faire suivre les données utilisateur
		    			intentToUser.putExtra(EXTRA_STATUS, status.name());
		    			intentToUser.putExtra(EXTRA_SAVE_FILENAME, filename);
		    			sendBroadcast(intentToUser);
		    		} else {
						// The live playlist is replaced before sending, so receivers that call
						// getCurrentPlaylist get the loaded one.
						Intent intentToUser = new Intent();
						intentToUser.setAction(BROADCAST_PLAYLIST_LOADED);
						intentToUser.addCategory(Intent.CATEGORY_DEFAULT);
				    	// Met à jour la liste de lecture
						setCurrentPlaylist(playlist);
						// Faire suivre les données utilisateur
			    		intentToUser.putExtra(EXTRA_SAVE_FILENAME, filename);
						sendBroadcast(intentToUser);
		    		}
		    	} else {
		    		// Reached for a null or empty filename; no file is touched.
		    		writeStatus(CacheError.ERROR_LOADING);
			    	broadcastError(filename, null);
		    	}
	    	} else if (ACTION_EXPAND.equals(action)) {
	    		writeStatus(CacheError.EXPANDING);
	    		Playlist base = getCurrentPlaylist();
	    		if (base != null) {
	    			// Captured before expansion so every error broadcast below carries the base
	    			// playlist's ID.
	    			String playlistId = base.getId();
    				// A missing resource ID extra defaults to 0, which getStringArray rejects with
    				// Resources.NotFoundException, so all four extras are required.
    				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				String filename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
    				// A missing (null) filename passes this test. savePlaylist then rejects it
    				// with ERROR_SAVING, after the EXPANDED broadcast has already gone out.
    				boolean saveAfterExpanding = !"".equals(filename)
    						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			Playlist playlist = null;
		    		if (cancelled) {
		    			writeStatus(CacheError.CANCELLED_EXPANDING);
		    			broadcastError(null, base.getId());
		    			return;
		    		} else {
		    			Resources resources = getResources();
		    			if (resources != null) {
			    			expander = new PlaylistExpander(base.getId(), base.getName());
			    			if (expander != null) {
			    				String[] files = resources.getStringArray(filesResId);
			    				String[] titles = resources.getStringArray(titlesResId);
			    				String[] descriptions = resources.getStringArray(descriptionsResId);
			    				String[] trackTypes = resources.getStringArray(trackTypesResId);
			    				playlist = expander
			    					.withTracks(base.getTracks())
			    					.setPlayOrder(base.getPlayOrder())
			    					.setRepeatMode(base.getRepeatMode())
			    					.setCurrentIndex(base.getCurrentIndex())
			    					.addTracks(files, titles, descriptions, trackTypes)
			    					.build();
			    			}
		    			}
		    		}

					// Cancellation is checked before the result. A playlist the expander built
					// before being cancelled is dropped, and the live playlist is left unchanged.
					if (expander != null && expander.isCancelled()) {
						// This Playlist is NOT to be returned !
		    			writeStatus(CacheError.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    		} else if (playlist != null) {
		    			writeStatus(CacheError.EXPANDED);
				    	// The live playlist is replaced before the broadcast is sent, so receivers
				    	// that call getCurrentPlaylist see the expanded one.
				    	Intent intentToUser = new Intent();
				    	intentToUser.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    	intentToUser.addCategory(Intent.CATEGORY_DEFAULT);
			    		// Met à jour la liste de lecture
				    	setCurrentPlaylist(playlist);
				    	// Faire suivre les données utilisateur
				    	intentToUser.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
				    	sendBroadcast(intentToUser);
				    	// Saving starts only after the EXPANDED broadcast, so the status then
				    	// moves on from EXPANDED to SAVED or ERROR_SAVING.
				    	if (saveAfterExpanding) {
				    		savePlaylist(playlist, filename);
				    	}
		    		} else {
		    			writeStatus(CacheError.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);
		    		}
	    		} else {
	    			writeStatus(CacheError.ERROR_EXPANDING);
	    			// With no live playlist, the error broadcast carries neither a filename nor a
	    			// playlist ID.
	    			broadcastError(null, null);
	    		}
	    	} else if (ACTION_SAVE.equals(action)) {
	    		// The status is SAVING from here on, which makes onDestroy leave the file
	    		// operation running.
	    		writeStatus(CacheError.SAVING);
	    		savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_SAVE_FILENAME));
	    	} else if (ACTION_CANCEL.equals(action)) {
	    		// Handled in onStartCommand(Intent, int, int)
	    	}
    	}
    }
	/**
	 * Loads a playlist from the given file.
	 * 
	 * @param filename The name of the file to load from.
	 * @param maxAgeMillis Maximum acceptable age (in milliseconds) for the playlist. When not positive, the stale test is ignored.
	 * @return The loaded playlist, or null if it could not be loaded or is stale.
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist result = null;
    	storage = new PlaylistFile();
    	if (storage != null) {
	    	try {
	    		// The clock is read before loading, so the time spent reading the file does not
	    		// count toward the playlist's age.
	    		long now = System.currentTimeMillis(), playlistAgeMillis;
	    		storage.load(this, filename);
	    		// When the load is cancelled or reports an error without throwing, null is
	    		// returned with ERROR_LOADING.
	    		if (!storage.isCancelled() && !storage.hasFailed()) {
	    			playlistAgeMillis = now - storage.savedTime;
	    			// A non-positive maxAgeMillis disables the age test. A negative age, meaning a
	    			// save time later than now, counts as stale. With the one-day default, a
	    			// playlist saved 90,000,000 ms ago is stale and one saved 80,000,000 ms ago is
	    			// fresh.
	    			if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
	    				writeStatus(CacheError.STALE);
	        		} else {
	        			result = storage.readPlaylist(this);
			    		writeStatus(CacheError.FRESH);
	        		}
	    		} else {
	    			writeStatus(CacheError.ERROR_LOADING);
	    		}
	    	} catch (FileNotFoundException e) {
	    		// FileNotFoundException is a subclass of IOException. Its catch must stay first so
	    		// a missing file reports NOT_FOUND rather than ERROR_LOADING.
	    		writeStatus(CacheError.NOT_FOUND);
	    	} catch (IOException e) {
				e.printStackTrace();
	    		writeStatus(CacheError.ERROR_LOADING);
			}
    	}
    	return result;
    }
    
	/**
	 * Handles an ACTION_CANCEL intent right away by cancelling the pending operations and stopping
	 * this service, then calls the super implementation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent is delivered, before it reaches the worker
		// queue. That lets a cancel flag an operation onHandleIntent is still executing, and the
		// volatile fields make the flags visible to the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.cancelMode = CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, but onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Empty constructor necessary each time an {@link IntentService} is created.
	 */
	public Audio144538_PlaylistManager() {
		// The name passed here is used for the IntentService worker thread.
		super(Audio144538_PlaylistManager.class.getSimpleName());
	}
}
