/*
 * Handles seek bar drags and acts only on changes made by the user while a player is bound. It
 * updates the current-time label and seeks the player when the playlist is playing.
 */
package com.fenviren.teloletmusik;

import android.widget.SeekBar;

final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {
    final Audio144543 activity;

    SeekBarListener3(Audio144543 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && this.activity.audioService != null) {
            // When nothing is playing, the label still follows the thumb, but the player position
            // is left unchanged.
            if (this.activity.isPlaylistPlaying()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setTimeCurrent(Audio144543.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
