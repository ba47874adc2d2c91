/*
 * Runs playlist loads, expansions and saves one at a time on an IntentService worker thread, and
 * reports each result as a broadcast under its own broadcast prefix. Every step writes its status
 * both to a volatile field and to private preferences, so other components can read progress
 * through the static getStatus helpers without binding. The playlist passes between the worker and
 * the activity through a static field: a load or an expansion puts its result there before
 * broadcasting, and an expansion or a save starts from it. A CANCEL intent bypasses the queue in
 * onStartCommand and flags the running store or expander.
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

// Carrega, expande e guarda a playlist de Audio144533 em segundo plano; responde com broadcasts.
public class Audio144533_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistFile store;
    private volatile PlaylistExpander expander;
    private volatile CacheError status = CacheError.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read by receivers on the main thread once the matching
     * broadcast arrives.
     */
    private static Playlist currentPlaylist;

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    // The status kept in the preferences; UNKNOWN before the first one.
    static CacheError getStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A stored name that is not a CacheError constant would make valueOf throw.
        return CacheError.valueOf(prefs.getString(KEY_STATUS, CacheError.UNKNOWN.name()));
    }

    // Loading or expanding.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        CacheError status = getStatus(context);
        return (status == CacheError.LOADING || status == CacheError.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == CacheError.EXPANDING);
    }

    // Saving or expanding, since an expansion may end with a save.
    static boolean isBusy(ContextWrapper context) {
        CacheError status = getStatus(context);
        return (status == CacheError.SAVING || status == CacheError.EXPANDING);
    }

    public Audio144533_PlaylistManager() {
        // The name given becomes the name of the worker thread.
        super("Audio144533_PlaylistManager");
    }

    // A save is let finish; a load or an expansion under way is cancelled.
    @Override
    public void onDestroy() {
        if (status != CacheError.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.cancelMode = CancelMode.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike the store above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without touching the status.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so even a bad filename passes
            // through LOADING before ERROR_LOADING.
            saveStatus(CacheError.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 24 horas por omissão; zero ou menos: nunca expira.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                saveStatus(CacheError.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked before the result, so a playlist that loaded just as CANCEL
            // arrived is still reported as CANCELLED_LOADING. The expander checked here is any one
            // left over from an earlier expansion in this instance.
            if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                saveStatus(CacheError.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                // The status stays at FRESH, as set by loadPlaylist; only the static field changes
                // here.
                currentPlaylist = playlist;
                Intent broadcast = broadcast("PLAYLIST_LOADED");
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            } else {
                // The status says why: NOT_FOUND, STALE or ERROR_LOADING.
                Intent broadcast = broadcast("PLAYLIST_NOT_LOADED");
                // This is the last status loadPlaylist stored.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            saveStatus(CacheError.EXPANDING);
            // Read once, so the whole expansion works on one playlist.
            Playlist loadedPlaylist = currentPlaylist;
            if (loadedPlaylist == null) {
                saveStatus(CacheError.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = loadedPlaylist.getId();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename passes this test; savePlaylist then refuses it and reports
            // ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist playlist = null;
            if (!cancelled) {
                Resources resources = getResources();
                // Stored in the field before building, so a CANCEL arriving on the main thread can
                // reach it while it builds.
                expander = new PlaylistExpander(playlistId, loadedPlaylist.getName());
                // Starts from the loaded playlist's order, tracks, repeat mode and index, then
                // appends tracks from four parallel string-array resources whose ids come in the
                // extras; a missing extra reads as 0.
                playlist = expander
                        .setPlayOrder(loadedPlaylist.getPlayOrder())
                        .withTracks(loadedPlaylist.getTracks())
                        .setRepeatMode(loadedPlaylist.getRepeatMode())
                        .setCurrentIndex(loadedPlaylist.getCurrentIndex())
                        .addTracks(resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0)),
                                resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)),
                                resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)),
                                resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0)))
                        .build();
            }
            if (cancelled || expander.isCancelled()) {
                saveStatus(CacheError.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                // EXPANDED is stored and broadcast before any save, so receivers may take the new
                // playlist while it is still being written; the save then moves the status to
                // SAVING and then SAVED or ERROR_SAVING.
                saveStatus(CacheError.EXPANDED);
                currentPlaylist = playlist;
                Intent broadcast = broadcast("PLAYLIST_EXPANDED");
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                sendBroadcast(broadcast);
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                saveStatus(CacheError.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            saveStatus(CacheError.SAVING);
            // Saves whatever the static field holds at this moment: the last loaded or expanded
            // playlist, or one set through setPlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        // ACTION_CANCEL is handled in onStartCommand.
    }

    /**
     * A CANCEL is handled here, on the main thread as it arrives: onHandleIntent would only see it
     * after the work it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL also goes on to super.onStartCommand and so is queued as well, but onHandleIntent
        // matches no action for it and does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Never reset on this instance, so any later load or expansion it handles is reported
            // as cancelled.
            cancelled = true;
            if (store != null) {
                store.cancelMode = CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks for the service to stop; its onDestroy cancels the store and the expander
            // again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // The saved playlist if it is no older than maxAgeMillis (zero or less: any age), else null.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist response = null;
        store = new PlaylistFile();
        try {
            // Taken before loading, so the time spent reading does not count toward the age.
            long timeNow = System.currentTimeMillis();
            // store was assigned before this call, so a CANCEL during the read can flag it.
            store.load(this, filename);
            // A cancelled or failed read is stored as ERROR_LOADING here; onHandleIntent then
            // turns a cancelled one into CANCELLED_LOADING.
            if (!(store.isCancelled() || store.hasFailed())) {
                long timeCached = (timeNow - store.savedTime);
                // With the 24-hour default, a file saved an hour ago has timeCached 3,600,000,
                // within 86,400,000, so it is FRESH. A savedTime ahead of the clock gives a
                // negative age and so STALE, unless maxAgeMillis is 0 or less.
                if (maxAgeMillis <= 0 || (timeCached >= 0 && timeCached <= maxAgeMillis)) {
                    response = store.readPlaylist(this);
                    saveStatus(CacheError.FRESH);
                } else {
                    saveStatus(CacheError.STALE);
                }
            } else {
                saveStatus(CacheError.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            saveStatus(CacheError.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            saveStatus(CacheError.ERROR_LOADING);
        }
        return response;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            saveStatus(CacheError.SAVING);
            // Replaced so that a CANCEL during the save reaches this store.
            store = new PlaylistFile(playlist);
            try {
                store.save(this, filename);
                saveStatus(CacheError.SAVED);
                Intent broadcast = broadcast("PLAYLIST_SAVED");
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                // The return skips the error report below; an IOException falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        saveStatus(CacheError.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // commit writes at once, so getStatus sees the new status when this returns.
    private void saveStatus(CacheError newStatus) {
        status = newStatus;
        getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_STATUS, status.name()).commit();
    }

    private static Intent broadcast(String name) {
        Intent broadcast = new Intent("com.fenviren.teloletmusik.Audio144533.PlaylistManager.broadcast." + name);
        // CATEGORY_DEFAULT is added, so a receiver's filter must include that category to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    // The filename and playlist id go only when known.
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = broadcast("ERROR");
        // status is read as the broadcast is built, so it is whatever the caller stored just
        // before.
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
     * Private preferences file shared by getStatus and saveStatus.
     */
    private static final String PREFERENCES = "com.fenviren.teloletmusik.Audio144533.PlaylistManager";
    public static final String KEY_STATUS = "STATUS";

    public static final String ACTION_LOAD = "com.fenviren.teloletmusik.Audio144533.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.fenviren.teloletmusik.Audio144533.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.fenviren.teloletmusik.Audio144533.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.fenviren.teloletmusik.Audio144533.PlaylistManager.action.CANCEL";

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
