/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * picking the work from each Intent's action and reporting outcomes as broadcasts. A LOAD reads a
 * cached playlist file and, if it is young enough, keeps it as the static current playlist. An
 * EXPAND appends tracks from string-array resources to that playlist and can chain a save, and a
 * SAVE writes the current playlist to a file. Each phase change is stored in private shared
 * preferences so other components can poll it through the static status helpers. A CANCEL intent
 * sets a flag and asks the running file or expander work to stop.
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
public class Audio144535_PlaylistManager extends IntentService 
{
	/**
	 * File object of the latest load or save. It is replaced on each load and save, and read from
	 * the main thread by onDestroy and the cancel path.
	 */
	private volatile PlaylistFile store;
	/**
	 * Builder of the latest expansion. Its cancelled state is checked after build, and also after
	 * any later load in this instance.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Last phase this instance reached. saveStatus mirrors each change to shared preferences, and
	 * broadcasts put it in EXTRA_STATUS.
	 */
	private volatile CacheError status = CacheError.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker. It is never reset, so it
	 * affects every later LOAD and EXPAND this instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Playlist shared by every instance in the process. LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * Returns the status last stored by saveStatus in the same preferences file, or UNKNOWN when
	 * nothing is stored yet. The stored text must match a CacheError constant, because valueOf
	 * throws IllegalArgumentException otherwise.
	 */
	static CacheError readStatus(ContextWrapper context) {
		CacheError status = CacheError.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.fenviren.teloletmusik.Audio144535.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = CacheError.valueOf(prefs.getString(KEY_STATUS, CacheError.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * True while a load or an expansion is under way, judged only from the stored status.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		CacheError status = readStatus(context);
		return (status == CacheError.LOADING || status == CacheError.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == CacheError.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts here, because an expansion can go on into savePlaylist when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper context) {
		CacheError status = readStatus(context);
		return (status == CacheError.SAVING || status == CacheError.EXPANDING);
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio144535_PlaylistManager() {
		super("Audio144535_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any ongoing store operation
		if (status != CacheError.SAVING && store != null && (store.isPending() || store.isRunning())) {
			// Skipped while status is SAVING, so a save in progress is left to finish. Otherwise a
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
				// LOADING is stored before the filename is checked, so pollers see the service as
				// busy from the start.
				status = CacheError.LOADING;
				saveStatus();

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The maximum age defaults to 86400000 ms, which is 24 hours. loadPlaylist treats
				// zero or a negative value as never expiring.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					status = CacheError.ERROR_LOADING;
					saveStatus();
					broadcastError(filename, null);
				} else {
					// Load playlist from cache
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation overrides the load result. The flag, a cancelled file, or a
					// cancelled expander left over from an earlier EXPAND all make the outcome
					// CANCELLED_LOADING, even if a playlist was read.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						status = CacheError.CANCELLED_LOADING;
						saveStatus();
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Load successful
                    	if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.fenviren.teloletmusik.Audio144535.PlaylistManager.broadcast.PLAYLIST_LOADED");
						    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared playlist. Failed or
                            // cancelled loads keep the previous one.
                            currentPlaylist = playlist;
						    broadcast.putExtra(EXTRA_FILENAME, filename);
						    sendBroadcast(broadcast);
                    	}
					}
					else {
						// Load unsuccessful
						Intent broadcast = new Intent();
                        // EXTRA_STATUS carries the reason left by loadPlaylist: NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        broadcast.setAction("com.fenviren.teloletmusik.Audio144535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);						
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is stored first, so isBusyLoading, isExpanding and isSaving all return
				// true during the expansion.
				status = CacheError.EXPANDING;
				saveStatus();

				Playlist playlist = null;
				// Read once into a local, so later writes to currentPlaylist do not change what
				// this expansion uses.
				Playlist loadedPlaylist = currentPlaylist;          	
				final String playlistId = (loadedPlaylist != null ? loadedPlaylist.getId() : null);
				if (loadedPlaylist == null) {
					status = CacheError.ERROR_EXPANDING;
					saveStatus();
					broadcastError(null, playlistId);
				} else {
					// Each resource id defaults to 0 when its extra is absent. All four arrays are
					// read before the expander receives them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the chained save. A missing filename passes this
					// test, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A CANCEL that arrived before this intent started ends the expansion here,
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
                            		// Copies the loaded playlist's play order, tracks, repeat mode
                            		// and current index into the expander. The resource tracks are
                            		// added after that, and build produces the result.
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
	                        broadcast.setAction("com.fenviren.teloletmusik.Audio144535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The expanded playlist replaces the shared one, so a later SAVE
	                        // writes the expanded version.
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
				// SAVE does not check the cancel flag and writes whatever playlist is current. A
				// null playlist or an empty filename ends in ERROR_SAVING.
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
		// Runs on the main thread before the intent is queued, so a cancel can reach work already
		// running on the worker.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel ongoing work and any further work from occurring
			cancelled = true;
			
			// Stop current store operation
			if (store != null) {
				// If the file reports itself cancelled after load, loadPlaylist sets
				// ERROR_LOADING, and onHandleIntent then turns that into CANCELLED_LOADING.
				store.cancelMode = CancelMode.CANCELLED;
			}
			
			// Stop expanding
			if (expander != null) {
				expander.cancel();
			}
			
			// Stopping the service leads to onDestroy, which again cancels any store or expander
			// work still pending or running.
			stopSelf();
		}
	    // The cancel intent is still passed to IntentService, so it is also queued and reaches
	    // onHandleIntent, where it does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the cached playlist only when the cache is fresh. Every other path returns null and
	 * leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist response = null;
		store = new PlaylistFile();
		if (store != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward the cache's age.
				long timeNow = System.currentTimeMillis();
				store.load(this, filename);
				if (!(store.isCancelled() || store.hasFailed())) {
					// Age of the cache in milliseconds. Example: a file saved 3600000 ms before
					// timeNow is within the default 86400000 limit, so it is FRESH. A savedTime
					// later than timeNow gives a negative age, which falls through to STALE.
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
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING. This catch
				// must come before the one for its superclass IOException.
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
	
	private void savePlaylist(Playlist playlist, String filenameSaveToWithoutType) {
		// A null playlist, a null filename or an empty filename skips straight to the ERROR_SAVING
		// tail below.
		if (playlist != null && filenameSaveToWithoutType != null && !"".equals(filenameSaveToWithoutType)) {
			status = CacheError.SAVING;
			saveStatus();
		
			// The new file object wraps the playlist and replaces store, so onDestroy and a cancel
			// now act on this save.
			store = new PlaylistFile(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filenameSaveToWithoutType);
				status = CacheError.SAVED;
				saveStatus();
				Intent broadcast = new Intent();
                broadcast.setAction("com.fenviren.teloletmusik.Audio144535.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filenameSaveToWithoutType);
				sendBroadcast(broadcast);
				// This return skips the error tail. Only an IOException from save, or a rejected
				// argument, reaches it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		status = CacheError.ERROR_SAVING;
		saveStatus();
		broadcastError(filenameSaveToWithoutType, null);
	}
	
	/**
	 * Writes status under KEY_STATUS in the class's private preferences file, the one readStatus
	 * reads. commit writes synchronously, so the stored value is current before any broadcast that
	 * follows.
	 */
	private void saveStatus() {
		SharedPreferences preferences = getSharedPreferences("com.fenviren.teloletmusik.Audio144535.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null ) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status. The filename and playlist id are added
	 * only when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
        broadcast.setAction("com.fenviren.teloletmusik.Audio144535.PlaylistManager.broadcast.ERROR");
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
	 * Preference key under which saveStatus and readStatus keep the status name.
	 */
	public static final String KEY_STATUS = "STATUS"; 
	
	/**
	 * The action strings carry this class's name, so each PlaylistManager class receives only its
	 * own requests.
	 */
	public static final String ACTION_LOAD = "com.fenviren.teloletmusik.Audio144535.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.fenviren.teloletmusik.Audio144535.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.fenviren.teloletmusik.Audio144535.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.fenviren.teloletmusik.Audio144535.PlaylistManager.action.CANCEL";
	
	/**
	 * The extra keys carry no class name, so they are identical to those of
	 * Audio144537_PlaylistManager.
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
