/*
 * Mirrors the playback service's broadcasts onto the activity's controls. State changes drive the
 * play/pause buttons, seek bar, time text and title; position updates move the seek bar and the
 * time; now-playing text and error messages go to the title. Everything is gated on the service
 * playing this activity's playlist, so broadcasts about another playlist leave the screen
 * untouched. After every state change the list adapter is told its data changed, so the rows are
 * redrawn with the new state.
 */
package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

// Recebe broadcasts de AudioService.
public class Audio144533AudioServiceReceiver extends BroadcastReceiver {
    final Audio144533 activity;

    public Audio144533AudioServiceReceiver(Audio144533 audio144533) {
        super();
        this.activity = audio144533;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every broadcast is ignored unless the service holds this activity's playlist.
        if (this.activity.hasServicePlayingPlaylist()) {
            if ( "com.fenviren.teloletmusik.broadcast.STATE_CHANGED".equals(action) ) {
                String state = intent.getStringExtra("com.fenviren.teloletmusik.extra.STATE");
                // valueOf throws if STATE is missing or is not a PlaybackState constant name.
                switch (PlaybackState.valueOf( state )) {
                // Preparing shows the new title at once and resets progress to 0:00 before the
                // first position broadcast arrives, with the buttons already showing the playing
                // look.
                case Preparing:
                    if (this.activity.audioService != null) {
                        this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                    }
                    this.activity.updatePlayPauseButtons(true);
                    this.activity.showCurrentTime();
                    if (this.activity.seekBar != null) {
                        this.activity.seekBar.setProgress(0);
                    }
                    this.activity.setCurrentTime("0:00");
                    break;

                // Stopped resets the seek bar and shows the play button.
                case Stopped:
                    this.activity.resetSeekBar();
                    this.activity.updatePlayPauseButtons(false);
                    this.activity.showCurrentTime();
                    // The title is cleared unless it already shows the no_track text.
                    if (this.activity.statusText != null &&
                            !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        this.activity.setTrackTitle( "" );
                    }
                    break;

                // updatePlaybackUi runs first; the buttons and time are then set to the playing
                // look.
                case Playing:
                    this.activity.updatePlaybackUi();
                    this.activity.updatePlayPauseButtons(true);
                    this.activity.showCurrentTime();
                    break;

                // Paused shows the play button and calls startBlinking; unlike the other states,
                // it does not call showCurrentTime.
                case Paused:
                    this.activity.updatePlayPauseButtons(false);
                    this.activity.startBlinking();
                    break;

                default:
                    break;
                }

                // Redesenha a lista para mostrar o novo estado.
                BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
                // The adapter may be null before the list has been set up.
                if (adapter != null) adapter.notifyDataSetChanged();
            } else
                if ( "com.fenviren.teloletmusik.broadcast.POSITION_CHANGED".equals(action) ) {
                if (this.activity.seekBar != null) {
                    // A missing SEEK_POSITION is read as 0.
                    int position = intent.getIntExtra( "com.fenviren.teloletmusik.extra.SEEK_POSITION", 0 );
                    // The same value feeds both the seek bar and formatTime, so the bar's range
                    // must be in the unit the service sends.
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(TimeFormatter.formatTime( position ));
                }
            } else
                if ( "com.fenviren.teloletmusik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String nowPlaying = intent.getStringExtra( "com.fenviren.teloletmusik.extra.NOW_PLAYING_TEXT" );
                // Empty text shows no_track. While the player is stopped, any other text clears
                // the title instead, unless the title already shows no_track.
                if (nowPlaying == null ||
                        nowPlaying.length() == 0) {
                    nowPlaying = this.activity.getString(R.string.no_track);
                } else if (this.activity.audioService != null &&
                        this.activity.audioService.getState() == PlaybackState.Stopped &&
                        this.activity.statusText != null &&
                        !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                    // O leitor está parado: limpa o título.
                    nowPlaying = "";
                }
                // A null NOW_PLAYING_TEXT extra shows no_track, just as empty text does.
                this.activity.setTrackTitle(nowPlaying);
            } else
                if ( !"com.fenviren.teloletmusik.broadcast.TRACK_CHANGED".equals(action)
                        && "com.fenviren.teloletmusik.broadcast.ERROR".equals(action) ) {
                // Only ERROR reaches this branch, since TRACK_CHANGED is received but changes
                // nothing. A null message leaves the title unchanged.
                String message = intent.getStringExtra( "com.fenviren.teloletmusik.extra.ERROR_MESSAGE" );
                if (message != null) {
                    this.activity.setTrackTitle(message);
                }
            }
        }
    }
}
