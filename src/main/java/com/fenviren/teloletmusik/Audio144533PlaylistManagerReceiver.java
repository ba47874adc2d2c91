/*
 * Brings the playlist manager's results into the activity. On a load or an expansion it swaps in
 * the manager's static playlist and reapplies the activity's repeat and shuffle modes. It then
 * syncs the service, refreshes the list and indicators, and moves the service onto the new
 * playlist when it was playing the old one. A load also saves and refreshes the playback UI, while
 * a failed load asks for an expansion. Both an expansion result and an expansion error hide the
 * refresh progress.
 */
package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Recebe broadcasts de Audio144533_PlaylistManager.
 */
public class Audio144533PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Held while registered, from the activity's onStart to its onStop.
     */
    final Audio144533 activity;

    public Audio144533PlaylistManagerReceiver(Audio144533 audio144533) {
        super();
        this.activity = audio144533;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ( "com.fenviren.teloletmusik.Audio144533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
            // Playlist carregada com sucesso.
            // O serviço só passa a tocar a nova playlist se estava a tocar a antiga.
            boolean isPlayingPlaylist = (this.activity.audioService != null &&
                    (this.activity.audioService.getPlaylist() == null ||
                    this.activity.audioService.getPlaylist().hasSameSource(this.activity.playlist)));
            // The stored modes override whatever the loaded playlist carried.
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder shuffleMode = this.activity.getShuffleMode();
            // The manager hands over the playlist through a static field, not the intent; when
            // that field is null the broadcast changes nothing.
            Playlist inPlaylist = Audio144533_PlaylistManager.getPlaylist();
            if (inPlaylist != null) {
                // Replaced only after isPlayingPlaylist was computed against the old playlist.
                // Swapping these steps would always compare the new playlist with itself.
                this.activity.playlist = inPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(shuffleMode);

                // Sincroniza o serviço, que pode estar a tocar a playlist antiga.
                this.activity.syncServicePlaylist(this.activity.playlist);

                // Forçar a interface a ser actualizada.
                this.activity.updateListAdapter( this.activity.getListView());
                // The loaded playlist is written straight back to the saved file.
                this.activity.updateModeIndicators();

                this.activity.savePlaylist();

                // Se a antiga fila estava a ser lida, ler agora esta fila.
                if (isPlayingPlaylist) {
                    // The service takes the new object first, then refreshes from it.
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }

                this.activity.updatePlaybackUi();

                // Se o leitor está em pausa, faz piscar o tempo actual.
                if (this.activity.audioService != null && this.activity.hasServicePlayingPlaylist()
                        && this.activity.audioService.getState() == PlaybackState.Paused) {
                    this.activity.startBlinking();
                }
            }
        } else
            if ( "com.fenviren.teloletmusik.Audio144533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
            // Cria a nova versão.
            this.activity.expandPlaylist();
        } else if ( "com.fenviren.teloletmusik.Audio144533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
            // Same order rule as for PLAYLIST_LOADED: compare with the old playlist before
            // replacing it.
            boolean isPlayingPlaylist = (this.activity.audioService != null &&
                    (this.activity.audioService.getPlaylist() == null ||
                    this.activity.audioService.getPlaylist().hasSameSource(this.activity.playlist)));
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder shuffleMode = this.activity.getShuffleMode();
            Playlist inPlaylist = Audio144533_PlaylistManager.getPlaylist();
            // Unlike a load, an expansion neither saves here nor refreshes the playback UI; the
            // manager saves on its own side when SAVE_AFTER_EXPANDING was set.
            if (inPlaylist != null) {
                this.activity.playlist = inPlaylist;
                this.activity.playlist.setRepeatMode( repeatMode );
                this.activity.playlist.setPlayOrder( shuffleMode );

                // Sincroniza o serviço, que pode estar a tocar a playlist antiga.
                this.activity.syncServicePlaylist(this.activity.playlist);

                // Need to refresh the interface.
                this.activity.updateListAdapter( this.activity.getListView());
                this.activity.updateModeIndicators();

                // Se a antiga playlist já estava a ser lida reproduzir a playlist nova.
                if (isPlayingPlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }
            }
            // Progress is hidden even when the manager had no playlist to hand over.
            this.activity.hideRefreshProgress();
        } else
            if ( !"com.fenviren.teloletmusik.Audio144533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenviren.teloletmusik.Audio144533.PlaylistManager.broadcast.ERROR".equals(action) ) {
            // STATUS must be a CacheError constant name, or valueOf throws. Only ERROR_EXPANDING
            // changes anything here.
            String state = intent.getStringExtra( "com.fenviren.teloletmusik.PlaylistManager.extra.STATUS" );
            // A missing STATUS is skipped. Loading and saving errors leave the screen as it is,
            // while ERROR_EXPANDING hides the progress that was started for the expansion.
            if (state != null) {
                CacheError cacheError = CacheError.valueOf( state );
                switch (cacheError) {
                case ERROR_EXPANDING:
                    this.activity.hideRefreshProgress();
                    break;

                    // Do nothing on other states.
                default:
                    break;
                }
            }
        }
    }
}
