package com.fenviren.teloletmusik;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final
class Audio144537PlaybackConnection implements ServiceConnection
{
    final Audio144537 owner;

    Audio144537PlaybackConnection(Audio144537 owner)
    {
        this.owner = owner;
    }

    public void onServiceConnected(ComponentName className,
        IBinder rawBinder)
    {
        owner.audioService = ((ServiceBinder<AudioService>) rawBinder)
            .getService();

        owner.bound = true;

        owner.updateSeekBar();
        owner.initSeekBar();

        if (owner.audioService.getState() == PlaybackState.Paused)
        {
            owner.showPausedState();
        }

        if ((owner.playlist != null) && (owner.audioService != null))
        {
            Playlist current = owner.audioService.getPlaylist();

            // A non-empty service playlist is adopted when needsUpdate says so and the adapter is
            // pointed at it; a null or empty one is replaced by the owner's playlist.
            if ((current != null) && current.size() != 0)
            {
                if (owner.playlist.needsUpdate(current))
                {
                    owner.playlist = current;
                    owner.audioService.restore();
                    owner.audioService
                        .setPlayOrder(owner.getPlayOrder());
                    owner.getPlayOrder();
                    PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(current);
                    }
                }
            }
            else
            {
                owner.audioService.setPlaylist(owner.playlist);
                owner.audioService.restore();
                owner.audioService.setPlayOrder(owner.getPlayOrder());
            }

            owner.getPlayOrder();

            if (owner.needsListRefresh)
            {
                owner.refreshList();
                owner.refreshListState();
            }
        }

        // Runs last, after playlist sync and any pending refresh, even when the owner has no
        // playlist.
        owner.onPlaybackReady();
    }

    public void onServiceDisconnected(ComponentName className)
    {
        // Only the bound flag is cleared; audioService keeps its last reference.
        owner.bound = false;
    }
}
