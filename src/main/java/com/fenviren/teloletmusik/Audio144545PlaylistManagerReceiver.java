/*
 * Reacts to the playlist manager's broadcasts for Audio144545. LOADED and EXPANDED run the same
 * install steps. They take the manager's current playlist, impose the screen's repeat mode and
 * play order, pass it to mergeIntoService, redraw the list and mode icons, and hand it to the
 * audio service if that service was on the old playlist. LOADED also saves and refreshes the
 * player controls, while EXPANDED always hides the refresh spinner. NOT_LOADED starts an
 * expansion, which later arrives here as EXPANDED.
 */
package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles playlist manager results. LOADED and EXPANDED install the manager's playlist, NOT_LOADED
 * starts an expansion, and ERROR_EXPANDING hides the spinner.
 */
public class Audio144545PlaylistManagerReceiver extends BroadcastReceiver {

	/**
	 * Fixed at construction; every branch works on this activity.
	 */
	final Audio144545 activity ;
    public Audio144545PlaylistManagerReceiver(Audio144545 activity) {
        super();
        this.activity = activity;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.fenviren.teloletmusik.Audio144545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so it compares against the old
            // playlist. It is also true when the service has no playlist.
            boolean alreadyPlaying = activity.audioService != null &&
                (activity.audioService.getPlaylist() == null ||
                activity.audioService.getPlaylist().hasSameSource(activity.playlist));
            // The stored modes are reapplied because the loaded playlist carries its own.
            RepeatMode repeatMode = activity.getRepeatMode();
            // Read before the new playlist is fetched; getPlaylistMode supplies the play order.
            PlayOrder playOrder = activity.getPlaylistMode();
            // Null when the manager holds no playlist; nothing below then changes, and LOADED ends
            // without effect.
            Playlist newPlaylist = Audio144545_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                Audio144545.mergeIntoService(activity, activity.playlist);
                Audio144545.refreshList(activity, activity.getListView());
                Audio144545.updateModeIcons(activity);
                
                // The loaded playlist is written back through the manager's save action.
                activity.savePlaylist();
                // E.g. a service with no playlist, or one playing the same source as the replaced
                // playlist, is switched to the new one and refreshed; a service on another
                // playlist keeps its own.
                if (alreadyPlaying) {
                	activity.audioService.setPlaylist(activity.playlist);
                	activity.audioService.refreshPlaylist();
                }
                Audio144545.isControlsRefreshEnabled();
                activity.updatePlayerControls();
                Audio144545.isPositionFallbackEnabled();
                // Blinking starts only when the service is on this playlist and Paused; any other
                // state leaves the display as updatePlayerControls set it.
                if (activity.audioService != null && activity.isPlayingPlaylist()
                        && activity.audioService.getState() == PlaybackState.Paused) {
                    Audio144545.startBlinking(activity);
                }
                Audio144545.isCacheRefreshEnabled();
            }
        } else if ("com.fenviren.teloletmusik.Audio144545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so it is built again from the resource arrays.
            activity.expandPlaylist();
        } else if ("com.fenviren.teloletmusik.Audio144545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same check as for LOADED, taken before activity.playlist is replaced.
            boolean alreadyPlaying = activity.audioService != null &&
                (activity.audioService.getPlaylist() == null ||
                activity.audioService.getPlaylist().hasSameSource(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlaylistMode();
            Playlist newPlaylist = Audio144545_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                Audio144545.mergeIntoService(activity, activity.playlist);
                Audio144545.refreshList(activity, activity.getListView());
                Audio144545.updateModeIcons(activity);

                // Unlike LOADED, an expanded playlist is neither saved nor followed by a refresh
                // of the player controls.
                if (alreadyPlaying) {
                	activity.audioService.setPlaylist(activity.playlist);
                	activity.audioService.refreshPlaylist();
                }
                Audio144545.isCacheRefreshEnabled();
            }
            // The spinner is hidden even when the manager's slot held no playlist.
            activity.hideRefreshProgress();
        } else if ("com.fenviren.teloletmusik.Audio144545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.fenviren.teloletmusik.Audio144545.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A missing STATUS extra is ignored.
            String stateString = intent.getStringExtra("com.fenviren.teloletmusik.PlaylistManager.extra.STATUS");
            if (stateString != null) {
                // valueOf throws for a status that is not a CacheError name; only ERROR_EXPANDING
                // has an effect.
                final CacheError state = CacheError.valueOf(stateString);
                // Any other CacheError leaves the spinner showing.
                switch (state) {
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
