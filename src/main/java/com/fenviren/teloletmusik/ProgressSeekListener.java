/*
 * Seek bar listener that moves playback and the time label when the user drags the bar.
 */
package com.fenviren.teloletmusik;

import android.widget.SeekBar;

final class ProgressSeekListener implements android.widget.SeekBar.OnSeekBarChangeListener {

    ProgressSeekListener(Audio144545 audio144545)
    {
        activity = audio144545;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        // Calls to setProgress from code, such as the periodic refresh, arrive with fromUser false
        // and are ignored. The label follows the drag even when the playlist isn't playing, but
        // the service seeks only when it is.
        if(fromUser && activity.audioService != null)
        {
            if(activity.isPlayingPlaylist())
                activity.audioService.seekTo(progress);
            activity.setCurrentTime(Audio144545.formatTimeString(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }

    final Audio144545 activity;
}
