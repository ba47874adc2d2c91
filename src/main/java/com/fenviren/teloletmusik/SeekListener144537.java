/*
 * Handles seek-bar changes on Audio144537. A change made by the user updates the time text, and it
 * moves playback only when the service is playing the current playlist.
 */
package com.fenviren.teloletmusik;

import android.widget.SeekBar;

final
class SeekListener144537 implements SeekBar.OnSeekBarChangeListener
{
    final Audio144537 owner;

    SeekListener144537(Audio144537 owner)
    {
        this.owner = owner;
    }

    public void onProgressChanged(SeekBar seekBar, int progress,
        boolean fromUser)
    {
        // Changes made by the program, such as setProgress calls, fail the fromUser test, so they
        // never seek.
        if (fromUser && (owner.audioService != null))
        {
            if (owner.isPlayingCurrentPlaylist())
            {
                owner.audioService.seekTo(progress);
            }

            // The time text follows the thumb even when no seek is made.
            owner.setCurrentTime(TimeFormatter.formatTime(progress));
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }
}
