/*
 * Handles playlist load, expand and save intents one at a time on the IntentService worker thread
 * and announces the outcomes through broadcasts. LOAD reads a cached playlist file and, when its
 * age allows, makes it the static current playlist. EXPAND adds tracks taken from string-array
 * resources to that playlist and can then save it, and SAVE writes the current playlist to a file.
 * Each phase is recorded in private shared preferences, which the static helpers read so other
 * components can check progress. A CANCEL intent raises a flag and asks the active file or
 * expander work to stop.
 */
package com.fenviren.teloletmusik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists in the background and reports progress via broadcasts
public class Audio144537_PlaylistManager extends IntentService 
{
	/**
	 * File object of the most recent load or save. It is swapped on each one and read from the
	 * main thread by onDestroy and the cancel path.
	 */
	private volatile PlaylistFile store;
	/**
	 * Builder of the most recent expansion. Its cancelled state is checked after build, and also
	 * after a later load in this instance.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Current phase of this instance. saveStatus copies each change to shared preferences, and
	 * broadcasts report it in EXTRA_STATUS.
	 */
	private volatile CacheError status = CacheError.UNKNOWN;
	/**
	 * Raised on the main thread by CANCEL and read on the worker. It is never cleared, so every
	 * later LOAD and EXPAND in this instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Playlist shared across instances in the process. LOAD and EXPAND overwrite it, and EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * Reads the status that saveStatus stored in the same preferences file, or returns UNKNOWN
	 * when none exists yet. valueOf throws IllegalArgumentException if the stored text names no
	 * CacheError constant.
	 */
	static CacheError readStatus(ContextWrapper context) {
		CacheError status = CacheError.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.fenviren.teloletmusik.Audio144537.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = CacheError.valueOf(prefs.getString(KEY_STATUS, CacheError.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * True during a load or an expansion, judged only from the stored status.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		CacheError status = readStatus(context);
		return (status == CacheError.LOADING || status == CacheError.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == CacheError.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts, because an expansion can continue into savePlaylist when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper context) {
		CacheError status = readStatus(context);
		return (status == CacheError.SAVING || status == CacheError.EXPANDING);
	}
	
	/**
	 * IntentService gives its worker thread this name.
	 */
	public Audio144537_PlaylistManager() {
		super("Audio144537_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any ongoing store operation
		if (status != CacheError.SAVING && store != null && (store.isPending() || store.isRunning())) {
			// Left alone while status is SAVING, so an ongoing save can complete. Otherwise a
			// pending or running file operation is marked cancelled.
			store.cancelMode = CancelMode.CANCELLED;
		}
		
		// Cancel any ongoing expanding
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
			
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is validated, so pollers see the service
				// as busy at once.
				status = CacheError.LOADING;
				saveStatus();

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, which is 24 hours. A value of zero or
				// below means the cache never expires.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					status = CacheError.ERROR_LOADING;
					saveStatus();
					broadcastError(filename, null);
				} else {
					// Load playlist from cache
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes precedence over the load result. The flag, a cancelled
					// file, or an expander cancelled during an earlier EXPAND all yield
					// CANCELLED_LOADING, even when a playlist came back.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						status = CacheError.CANCELLED_LOADING;
						saveStatus();
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Load successful
                    	if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.fenviren.teloletmusik.Audio144537.PlaylistManager.broadcast.PLAYLIST_LOADED");
						    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist changes only on a successful load. A failed or
                            // cancelled load keeps the previous one.
                            currentPlaylist = playlist;
						    broadcast.putExtra(EXTRA_FILENAME, filename);
						    sendBroadcast(broadcast);
                    	}
					}
					else {
						// Load unsuccessful
						Intent broadcast = new Intent();
                        // EXTRA_STATUS holds the reason loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcast.setAction("com.fenviren.teloletmusik.Audio144537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);						
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Recording EXPANDING first makes isBusyLoading, isExpanding and isSaving all
				// return true while the expansion runs.
				status = CacheError.EXPANDING;
				saveStatus();

				Playlist playlist = null;
				// Copied once into a local, so later writes to currentPlaylist do not affect this
				// expansion.
				Playlist loadedPlaylist = currentPlaylist;          	
				final String playlistId = (loadedPlaylist != null ? loadedPlaylist.getId() : null);
				if (loadedPlaylist == null) {
					status = CacheError.ERROR_EXPANDING;
					saveStatus();
					broadcastError(null, playlistId);
				} else {
					// Missing resource id extras default to 0. All four arrays are fetched before
					// the expander gets them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the chained save off. An absent filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A CANCEL that arrived before this intent began stops the expansion here,
					// before any resources are read.
					if (cancelled) {
						status = CacheError.CANCELLED_EXPANDING;
						saveStatus();
						broadcastError(null, loadedPlaylist.getId());
						return;
					} else {
						if (loadedPlaylist != null) {		
							// Expand playlist
                            Resources resources = getResources();
                            if (resources != null) {
                            	expander = new PlaylistExpander(loadedPlaylist.getId(), loadedPlaylist.getName());
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
                            		// Seeds the expander with the loaded playlist's play order,
                            		// tracks, repeat mode and current index. The resource tracks
                            		// are appended after that, and build returns the result.
                            		playlist = expander
                       				.setPlayOrder(loadedPlaylist.getPlayOrder())
                       				.withTracks(loadedPlaylist.getTracks())
                       				.setRepeatMode(loadedPlaylist.getRepeatMode())
                       				.setCurrentIndex(loadedPlaylist.getCurrentIndex())
		                            .addTracks(files, titles, descriptions, trackTypes)
		                            .build();
                            	}
                            }
						}
					}
					// A cancel that came while the expander ran
					if (expander != null && expander.isCancelled()) {
						status = CacheError.CANCELLED_EXPANDING;
						saveStatus();
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// Expansion successful
						status = CacheError.EXPANDED;
						saveStatus();
	                	if (playlist != null) {
	                        Intent broadcast = new Intent();
	                        broadcast.setAction("com.fenviren.teloletmusik.Audio144537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The expanded playlist becomes the shared one, so a later SAVE stores
	                        // the expanded version.
	                        currentPlaylist = playlist;
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
	                        sendBroadcast(broadcast);
	                	}
	                	if (saveAfterExpanding) {
	                		savePlaylist(playlist, filename);
	                	}
					}
					else {
						// Expansion unsuccessful
						status = CacheError.ERROR_EXPANDING;
						saveStatus();
						broadcastError(null, playlistId);						
					}
					
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE ignores the cancel flag and writes the current playlist. A null playlist or
				// an empty filename gives ERROR_SAVING.
				status = CacheError.SAVING;
				saveStatus();
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on the main thread before the intent joins the queue, so a cancel can reach work
		// already running on the worker.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel ongoing work and any further work from occurring
			cancelled = true;
			
			// Stop current store operation
			if (store != null) {
				// When the file reports itself cancelled after load, loadPlaylist records
				// ERROR_LOADING, and onHandleIntent then reports CANCELLED_LOADING.
				store.cancelMode = CancelMode.CANCELLED;
			}
			
			// Stop expanding
			if (expander != null) {
				expander.cancel();
			}
			
			// Stopping the service triggers onDestroy, which cancels any store or expander work
			// still pending or running.
			stopSelf();
		}
	    // The cancel intent still goes to IntentService, so it is queued too and reaches
	    // onHandleIntent, which ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Gives back the cached playlist only when the cache is fresh. All other paths return null and
	 * leave the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist response = null;
		store = new PlaylistFile();
		if (store != null) {
			try {
				// The time is taken before loading, so the time spent reading does not add to the
				// cache's age.
				long timeNow = System.currentTimeMillis();
				store.load(this, filename);
				if (!(store.isCancelled() || store.hasFailed())) {
					// Age of the cache in milliseconds. Example: a file saved 7200000 ms before
					// timeNow is within the default 86400000 limit, so it is FRESH. A savedTime
					// after timeNow makes the age negative, which falls through to STALE.
					long timeCached = (timeNow - store.savedTime); 
					if (maxAgeMillis <= 0) {
						// Cache never expires
						response = store.readPlaylist(this);
						status = CacheError.FRESH;
						saveStatus();
					}
					else if ((timeCached >= 0) && (timeCached <= maxAgeMillis)) {
						// Cache has not expired
						response = store.readPlaylist(this);
						status = CacheError.FRESH;
						saveStatus();
					} else {
						// Cache has expired
						status = CacheError.STALE;
						saveStatus();
					}
				} else {
					status = CacheError.ERROR_LOADING;
					saveStatus();
				}
			}
			catch (FileNotFoundException e) {
				// Not in cache
				status = CacheError.NOT_FOUND;
				// An absent file is reported as NOT_FOUND, not ERROR_LOADING. This catch has to
				// precede the one for its superclass IOException.
				saveStatus();
			}
			catch (IOException e) {
				// Could not retrieve from cache
				e.printStackTrace();
				status = CacheError.ERROR_LOADING;
				saveStatus();
			}
		}
		
		return response;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename goes straight to the ERROR_SAVING
		// tail below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			status = CacheError.SAVING;
			saveStatus();
		
			// The new file object wraps the playlist and becomes store, so onDestroy and a cancel
			// now target this save.
			store = new PlaylistFile(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				status = CacheError.SAVED;
				saveStatus();
				Intent broadcast = new Intent();
                broadcast.setAction("com.fenviren.teloletmusik.Audio144537.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				// This return bypasses the error tail. Only an IOException from save, or a
				// rejected argument, reaches it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		status = CacheError.ERROR_SAVING;
		saveStatus();
		broadcastError(filename, null);
	}
	
	/**
	 * Stores status under KEY_STATUS in this class's private preferences file, which readStatus
	 * also uses. commit is synchronous, so the value is stored before any broadcast that follows.
	 */
	private void saveStatus() {
		SharedPreferences preferences = getSharedPreferences("com.fenviren.teloletmusik.Audio144537.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null ) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status. The filename and playlist id are included
	 * only when non-null, so receivers must handle their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
        broadcast.setAction("com.fenviren.teloletmusik.Audio144537.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	/**
	 * Preference key that saveStatus and readStatus share for the status name.
	 */
	public static final String KEY_STATUS = "STATUS"; 
	
	/**
	 * The action strings carry this class's name, so each PlaylistManager class receives only the
	 * requests meant for it.
	 */
	public static final String ACTION_LOAD = "com.fenviren.teloletmusik.Audio144537.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.fenviren.teloletmusik.Audio144537.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.fenviren.teloletmusik.Audio144537.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.fenviren.teloletmusik.Audio144537.PlaylistManager.action.CANCEL";
	
	/**
	 * The extra keys have no class name in them, so they match those of
	 * Audio144535_PlaylistManager.
	 */
	public static final String EXTRA_FILENAME = "com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenviren.teloletmusik.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.fenviren.teloletmusik.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.fenviren.teloletmusik.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenviren.teloletmusik.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenviren.teloletmusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenviren.teloletmusik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.fenviren.teloletmusik.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenviren.teloletmusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
}
