/*
 * Installs the playlists that the playlist manager reports for Audio144543. The manager's current
 * playlist is taken, given the screen's stored repeat mode and play order, and shown. It is handed
 * to the audio service when that service was on the old playlist. NOT_LOADED falls back to
 * expansion, whose EXPANDED broadcast re-enters the same install path.
 */
package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The playlist manager's results: a loaded or expanded playlist becomes the screen's, a playlist
 * that could not be loaded is expanded, and the refresh spinner ends with the expansion.
 */
public class Audio144543PlaylistManagerReceiver extends BroadcastReceiver {

	/**
	 * Prefix of every manager action handled below, e.g. BROADCAST + "ERROR".
	 */
	private static final String BROADCAST = "com.fenviren.teloletmusik.Audio144543.PlaylistManager.broadcast.";

	final Audio144543 activity;

	public Audio144543PlaylistManagerReceiver(Audio144543 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ((BROADCAST + "PLAYLIST_LOADED").equals(action) || (BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
			// Asked before the playlist is replaced; a service without a playlist counts too.
			boolean playingPlaylist = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().hasSameSource(activity.playlist));
			Playlist playlist = Audio144543_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				// The stored modes win over those the playlist was saved with.
				activity.playlist = playlist;
				playlist.setRepeatMode(activity.getRepeatMode());
				playlist.setPlayOrder(activity.getPlayOrder());
				activity.applyPlaylist(playlist);
				activity.refreshList(activity.getListView());
				Audio144543.updateControls(activity);
				// Only a loaded playlist is saved again; an expanded one is not.
				if ((BROADCAST + "PLAYLIST_LOADED").equals(action)) {
					activity.savePlaylist();
				}
				// The service gets the new playlist only when it had none or was playing the same
				// source as the playlist just replaced.
				if (playingPlaylist) {
					activity.audioService.setPlaylist(playlist);
					activity.audioService.refreshPlaylist();
				}
				activity.updateSeekBar();
				if (activity.isPlaylistPlaying() && activity.audioService.getState() == PlaybackState.Paused) {
					Audio144543.showPausedState(activity);
				}
			}
			// EXPANDED hides the spinner even when getCurrentPlaylist returned null.
			if ((BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
				activity.hideProgress();
			}
		} else if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
			// No saved playlist young enough: the arrays are expanded again.
			activity.expandPlaylist();
		} else if ((BROADCAST + "ERROR").equals(action)) {
			String status = intent.getStringExtra("com.fenviren.teloletmusik.PlaylistManager.extra.STATUS");
			// valueOf throws on a status that names no CacheError; every other error leaves the
			// spinner showing.
			if (status != null && CacheError.valueOf(status) == CacheError.ERROR_EXPANDING) {
				activity.hideProgress();
			}
		}
	}
}
