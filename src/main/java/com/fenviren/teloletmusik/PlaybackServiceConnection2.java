/*
 * Binds an Audio144535 activity to the playback service. It stores the service, sets bound,
 * updates the seek bar and starts the time blinker if playback is paused. Then it matches up the
 * playlists, may play the first track, and finally refreshes the shuffle and repeat indicators.
 */
package com.fenviren.teloletmusik;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection2 implements ServiceConnection {

    final Audio144535 activity;

	PlaybackServiceConnection2(final Audio144535 audio) {
		activity = audio;
	}

	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		activity.audioService = (AudioService) ((ServiceBinder) service)
				.getService();
		activity.bound = true;
		activity.updateSeekBar();


		// Only the Paused state starts the blinker; other states leave it as it is.
		if (activity.audioService.getState() == PlaybackState.Paused) {
			activity.timeBlinker.startBlinking();
		}

		/* Restore playback state. */
		if (activity.playlist != null && activity.audioService != null) {
            final Playlist playlist = activity.audioService.getPlaylist();
			// An empty service receives this activity's playlist, then this screen's play order.
			if (playlist == null || playlist.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refreshPlaylist();
				activity.audioService.setPlayOrder(activity
						.getPlaylistMode());
			} else {
				// A playlist from another source stays in place on both sides, and nothing is
				// refreshed.
				if (activity.playlist.hasSameSource(playlist)) {
					// Taking the service's instance keeps the activity, the service and the
					// adapter on one shared list.
					activity.playlist = playlist;
					activity.audioService.refreshPlaylist();
					activity.audioService.setPlayOrder(activity
							.getPlaylistMode());

                    final PlaylistAdapter adapter = (PlaylistAdapter) activity
							.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
			}

			// The two steps below run only when playOnLoad is set, and only with a non-null
			// playlist.
			if (activity.playOnLoad) {
				activity.playTrack(0);
				// Reset so that a later reconnection doesn't play track 0 again.
				activity.playOnLoad = false;
			}
		}
		// The indicators are refreshed even when no playlist was set, and after any playback
		// started above.
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// audioService isn't cleared here, only the bound flag.
		activity.bound = false;
	}
}
