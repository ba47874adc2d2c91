/*
 * Reacts to the player service binding by storing the service, marking it bound and refreshing the
 * seek bar and playback views. It shows the paused state when needed, then reconciles the
 * activity's and the service's playlists before updating the controls. A play-on-load request is
 * cleared right after the first track starts, so it fires once per request. On disconnect only the
 * bound flag is cleared and the service reference stays set.
 */
package com.fenviren.teloletmusik;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
    final Audio144543 activity;

    PlayerServiceConnection(Audio144543 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        Audio144543.refreshPlaybackViews();
        if (this.activity.audioService.getState() == PlaybackState.Paused) {
            Audio144543.showPausedState(this.activity);
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist serviceList = this.activity.audioService.getPlaylist();
            // A missing or empty service playlist takes the activity's; one with the same source
            // replaces the activity's and the adapter's, so the service's list wins.
            if (serviceList == null || serviceList.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refreshPlaylist();
                // The activity's play order is pushed in both branches. When the service holds a
                // different non-empty playlist, neither branch runs, and the service keeps its own
                // list and order.
                this.activity.audioService.setPlayOrder(this.activity.getPlayOrder());
            } else if (this.activity.playlist.hasSameSource(serviceList)) {
                this.activity.playlist = serviceList;
                this.activity.audioService.refreshPlaylist();
                this.activity.audioService.setPlayOrder(this.activity.getPlayOrder());
                PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }
            // playOnLoad is honoured only when the activity has a playlist; updateControls
            // always runs last.
            if (this.activity.playOnLoad) {
                Audio144543.playFirstTrack(this.activity);
                Audio144543.clearPlayOnLoad(this.activity);
            }
        }
        Audio144543.updateControls(this.activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        this.activity.serviceBound = false;
    }
}
