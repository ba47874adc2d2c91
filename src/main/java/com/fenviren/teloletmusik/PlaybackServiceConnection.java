/*
 * Binds an Audio144533 activity to the playback service. It stores the service, refreshes the
 * playback UI, starts blinking if playback is paused, then matches up the activity's and the
 * service's playlists and may start the first track.
 */
package com.fenviren.teloletmusik;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {

    final Audio144533 activity;

	PlaybackServiceConnection(final Audio144533 audio) {
		activity = audio;
	}

	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		activity.audioService = (AudioService) ((ServiceBinder) service)
				.getService();
		activity.serviceBound = true;
		activity.updatePlaybackUi();


		// Blinking only starts in the Paused state; it isn't stopped here for other states.
		if (activity.audioService.getState() == PlaybackState.Paused) {
			activity.startBlinking();
		}

		/* Restore playback state. */
		if (activity.playlist != null && activity.audioService != null) {
			final Playlist serviceList = activity.audioService.getPlaylist();
			// An empty service receives this activity's playlist, then this screen's play order.
			if (serviceList == null || serviceList.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refreshPlaylist();
				activity.audioService.setPlayOrder(activity
						.getShuffleMode());
			} else {
				// With a different source, each side keeps its own playlist and nothing is
				// refreshed.
				if (activity.playlist.hasSameSource(serviceList)) {
					// The activity takes the service's instance, and the adapter is pointed at it
					// too, so all three share one list.
					activity.playlist = serviceList;
					activity.audioService.refreshPlaylist();
					activity.audioService.setPlayOrder(activity
							.getShuffleMode());

					final PlaylistAdapter adapter = (PlaylistAdapter) activity
							.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
			}

			// The two steps below run only when playOnLoad is set, and only with a non-null
			// playlist.
			if (activity.playOnLoad) {
				activity.playTrack(0);
				// Cleared after the first play, so a later reconnection doesn't start track 0
				// again.
				activity.playOnLoad = false;
			}
		}
		activity.updateModeIndicators();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// Only the flag is cleared, and audioService keeps its last reference.
		activity.serviceBound = false;
	}
}
