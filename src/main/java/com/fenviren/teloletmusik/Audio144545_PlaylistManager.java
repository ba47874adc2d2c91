package com.fenviren.teloletmusik;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} responsible for handling requests to
 * save, expand and load stored playlists.
 * <p/>
 * <p>The service responds to events that start its actions that are triggered by intents.</p>
 * <p/>
 * <p>Status reports are done with broadcasts.</p>
 * <p/>
 * <p>If the service is currently handling an intent request, additional intents are
 * added to a queue until the IntentService stops.</p>
 */
public class Audio144545_PlaylistManager extends IntentService {
    /**
     * Desc: holds a reference to the currently loaded playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent, while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistFile playlistFile;
    private volatile boolean cancelled;
    private volatile CacheError status = CacheError.UNKNOWN;

    /**
     * Desc: creates a new instance of this service.
     */
    public Audio144545_PlaylistManager() {
        super("Audio144545_PlaylistManager");
    }

    /**
     * Desc: returns the currently loaded playlist.
     *
     * @return the current loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Desc: loads and returns the {@link Playlist} instance with the specified name, or null if it does not exist or is too old.
     *
     * @param playlistName the name of the saved playlist to load
     * @param maxAgeMillis specifies how old the saved playlist can be
     * @return the playlist instance or null if it does not exist.
     */
    private Playlist loadPlaylist(String playlistName, long maxAgeMillis) {
        final PlaylistFile saver = playlistFile = new PlaylistFile();
        Playlist playlist = null;

        if (saver != null) {
            try {
                // The time is captured before loading, so the age is measured from when the load
                // started.
                final long currentTimeMillis = System.currentTimeMillis();

                saver.load(this, playlistName);

                // If the saver was cancelled or failed without throwing, the status is
                // ERROR_LOADING and null is returned.
                if (!saver.isCancelled() && !saver.hasFailed()) {
                    final long dateSavedDiff = (currentTimeMillis - saver.savedTime);

                    // A maxAgeMillis of zero or less turns off the age check. A negative
                    // difference, meaning the saved time is later than now, counts as stale. For
                    // example, with the 86400000 ms (24 h) default, a file saved 25 h ago gives
                    // 90000000 > 86400000, so the status is STALE and null is returned.
                    if (maxAgeMillis <= 0 || (!(dateSavedDiff < 0) && !(dateSavedDiff > maxAgeMillis))) {
                        playlist = saver.readPlaylist(this);

                        setStatus(CacheError.FRESH);
                    } else {
                        setStatus(CacheError.STALE);
                    }
                } else {
                    setStatus(CacheError.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(CacheError.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(CacheError.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Desc: returns a {@link CacheError} describing the general status of the service.
     *
     * @param ctx - the current context
     * @return an {@link CacheError} describing the status of the service.
     */
    static CacheError readStatus(ContextWrapper ctx) {
        CacheError status = CacheError.UNKNOWN;

        // The preferences file name and the "STATUS" key must match the ones used in setStatus.
        final SharedPreferences prefs = ctx.getSharedPreferences("com.fenviren.teloletmusik.Audio144545.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // Enum.valueOf throws IllegalArgumentException if the stored name is not a CacheError
            // constant. When the key is absent, UNKNOWN is returned.
            status = CacheError.valueOf(prefs.getString("STATUS", status.name()));
        }

        return status;
    }

    /**
     * Desc: sets the specified playlist as the current playlist.
     *
     * @param playlist the playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Desc: saves the specified playlist to the specified file name.
     *
     * @param playlist the playlist to save.
     * @param fileName the name of the file to save to.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty file name is reported as ERROR_SAVING, with the file
        // name extra only when it is not null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(CacheError.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(CacheError.SAVING);

        final PlaylistFile saver = playlistFile = new PlaylistFile(playlist);

        if (saver == null) {
            return;
        }

        try {
            saver.save(this, fileName);

            setStatus(CacheError.SAVED);

            final Intent broadcast = new Intent();

            // A successful save is broadcast as PLAYLIST_SAVED with the file name. Failures go out
            // through broadcastError instead.
            broadcast.setAction("com.fenviren.teloletmusik.Audio144545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME", fileName);

            sendBroadcast(broadcast);
        } catch (IOException ex) {
            ex.printStackTrace();

            setStatus(CacheError.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Desc: updates and saves the current status of the service.
     *
     * @param status the {@link CacheError} representing the status of the service.
     */
    private void setStatus(CacheError status) {
        // The status is written to preferences with commit(), which writes synchronously, so the
        // static readStatus helpers can see it from any component. The field copy is what
        // broadcastError and the NOT_LOADED broadcast report, so setStatus must run before those
        // broadcasts.
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences("com.fenviren.teloletmusik.Audio144545.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Desc: sends a broadcast detailing the current status of the service.
     *
     * @param filename   if not null, adds this to the broadcast as extra data.
     * @param playlistID if not null, adds this to the broadcast as extra data.
     */
    private void broadcastError(final String filename, final String playlistID) {
        // The status extra is whatever the status field holds at the time of the call, so callers
        // set it first.
        final Intent broadcast = new Intent();

        broadcast.setAction("com.fenviren.teloletmusik.Audio144545.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcast.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistID != null) {
            broadcast.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        sendBroadcast(broadcast);
    }

    /**
     * Desc: checks if a playlist is currently being expanded.
     *
     * @param ctx - the current context.
     * @return true if the current status is {@link CacheError#EXPANDING}, false otherwise.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return (readStatus(ctx) == CacheError.EXPANDING);
    }

    /**
     * Desc: checks if a playlist is currently being loaded or expanded.
     *
     * @param ctx - the current context
     * @return true if the current status is CacheError.LOADING or CacheError.EXPANDING, false otherwise.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        CacheError status = readStatus(ctx);

        return (status == CacheError.LOADING || status == CacheError.EXPANDING);
    }

    /**
     * Desc: checks if a playlist is currently being saved or expanded.
     *
     * @param ctx - the current context
     * @return true if the current status is CacheError.SAVING or CacheError.EXPANDING, false otherwise.
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        CacheError status = readStatus(ctx);

        return (status == CacheError.SAVING || status == CacheError.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Desc: cancels any actions currently being performed if they exist.
     */
    @Override
    public void onDestroy() {
        // A running or pending load is cancelled unless the status is SAVING, so an ongoing save
        // is allowed to finish. The expander is cancelled in either case.
        if (status != CacheError.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.cancelMode = CancelMode.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Desc: handles incoming actions to be performed from intent requests.
     *
     * @param intent the intent request made.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.fenviren.teloletmusik.Audio144545.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(CacheError.LOADING);

                final String filename = intent.getStringExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.fenviren.teloletmusik.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(CacheError.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel takes priority over the result, so even a successfully loaded playlist
                // is dropped and not made current.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(CacheError.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();

                        broadcast.setAction("com.fenviren.teloletmusik.Audio144545.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // The status extra tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    final Intent broadcast = new Intent();

                    broadcast.setAction("com.fenviren.teloletmusik.Audio144545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }

            } else if ("com.fenviren.teloletmusik.Audio144545.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(CacheError.EXPANDING);

                final Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    final String playlistID = playlist.getId();

                    // All four resource IDs are needed. With the default of 0, res.getStringArray
                    // throws Resources.NotFoundException.
                    final int filesResID = intent.getIntExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.fenviren.teloletmusik.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.fenviren.teloletmusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.fenviren.teloletmusik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME");

                    // An empty file name turns off saving after expanding. A null name still
                    // passes this check, but savePlaylist then reports ERROR_SAVING.
                    final boolean bSaveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.fenviren.teloletmusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(CacheError.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // The expander is kept in a field so that onStartCommand and onDestroy
                            // can cancel it while it builds.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());

                            if (expander != null) {
                                final String[] filePaths = res.getStringArray(filesResID),
                                        titles = res.getStringArray(titlesResID),
                                        descriptions = res.getStringArray(descriptionsResID),
                                        trackTypes = res.getStringArray(trackTypesResID);

                                // The result keeps the current tracks, play mode, repeat mode and
                                // position, and appends the tracks read from the resource arrays.
                                expandedPlaylist = expander.withTracks(playlist.getTracks())
                                        .setPlayOrder(playlist.getPlayOrder()).setRepeatMode(playlist.getRepeatMode())
                                        .setCurrentIndex(playlist.getCurrentIndex()).addTracks(filePaths, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(CacheError.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // EXPANDED is set before the optional save, which then moves the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(CacheError.EXPANDED);

                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();

                            broadcast.setAction("com.fenviren.teloletmusik.Audio144545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcast);
                        }

                        if (bSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(CacheError.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }

                } else {
                    setStatus(CacheError.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.fenviren.teloletmusik.Audio144545.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(CacheError.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME"));
            } else if ("com.fenviren.teloletmusik.Audio144545.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Cancellation is handled here and not in onHandleIntent because this runs on the main thread
     * as soon as the intent arrives. onHandleIntent works through its queue one intent at a time,
     * so a CANCEL placed there would only be seen after the current load or expand had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.fenviren.teloletmusik.Audio144545.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Once set, this flag is never cleared in this class, so any load or expand that
                // this instance handles afterwards reports itself as cancelled.
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.cancelMode = CancelMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
