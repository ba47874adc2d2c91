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

        if (owner.audioService.getState() == PlaybackState.Paused)
        {
            owner.timeBlinker.startBlinking();
        }

        if ((owner.playlist != null) && (owner.audioService != null))
        {
            Playlist current = owner.audioService.getPlaylist();

            // A non-empty service playlist is adopted when it has the same source and the adapter is
            // pointed at it; a null or empty one is replaced by the owner's playlist.
            if ((current != null) && current.size() != 0)
            {
                if (owner.playlist.hasSameSource(current))
                {
                    owner.playlist = current;
                    owner.audioService.refreshPlaylist();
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
                owner.audioService.refreshPlaylist();
                owner.audioService.setPlayOrder(owner.getPlayOrder());
            }

            owner.getPlayOrder();

            if (owner.playOnLoad)
            {
                owner.playTrack(0);
                owner.playOnLoad = false;
            }
        }

        // Runs last, after playlist sync and any play on load, even when the owner has no
        // playlist.
        owner.updateShuffleIndicator(owner.getPlayOrder());
        owner.updateRepeatIndicator(owner.getRepeatMode());
    }

    public void onServiceDisconnected(ComponentName className)
    {
        // Only the bound flag is cleared; audioService keeps its last reference.
        owner.bound = false;
    }
}
