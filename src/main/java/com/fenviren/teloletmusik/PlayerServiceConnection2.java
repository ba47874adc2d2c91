/*
 * Binds the activity to the playback service. On connect it stores the service, refreshes the
 * controls and starts blinking when paused. It then reconciles the activity's playlist with the
 * service's, and may start the first track. Disconnect only clears serviceBound and leaves the
 * audioService field set.
 */
package com.fenviren.teloletmusik;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2 implements ServiceConnection {

    PlayerServiceConnection2(Audio144545 audio144545)
    {
        activity = audio144545;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        activity.serviceBound = true;
        activity.updatePlayerControls();
        Audio144545.isControlsRefreshEnabled();
        if(activity.audioService.getState() == PlaybackState.Paused)
            Audio144545.startBlinking(activity);
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist = activity.audioService.getPlaylist();
            // A missing or empty service playlist takes the activity's own, with the play order
            // taken from the activity's mode.
            if(playlist == null || playlist.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setPlayOrder(activity.getPlaylistMode());
            } else
            if(activity.playlist.hasSameSource(playlist))
            {
                // Same source: the activity adopts the service's playlist object and points the
                // adapter at it, so both share one list. A different source leaves each playlist
                // unchanged.
                activity.playlist = playlist;
                activity.audioService.refreshPlaylist();
                activity.audioService.setPlayOrder(activity.getPlaylistMode());
                PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            // The first track is started on load only after the service is bound.
            if(activity.playOnLoad)
            {
                Audio144545.playFirstTrack(activity);
                // Clearing playOnLoad means one load request starts the first track at most once,
                // not again on every reconnect.
                Audio144545.clearPlayOnLoad(activity);
            }
        }
        // Mode icons are refreshed even when there is no playlist.
        Audio144545.updateModeIcons(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.serviceBound = false;
    }

    final Audio144545 activity;
}
