/*
 * Periodic task that copies the service's playback position onto the seek bar and the time label,
 * posting itself again every second while playback continues.
 */
package com.fenviren.teloletmusik;

final class ProgressUpdateRunnable implements Runnable {

    ProgressUpdateRunnable(Audio144545 audio144545)
    {
        activity = audio144545;
    }

    @Override
    public final void run()
    {
        if(activity.audioService != null)
            if(activity.seekBar != null)
            {
                int position = activity.audioService.getPosition();
                // -1 means there is no position: the bar is set to -1 and the label shows 0:00
                // instead of a formatted time.
                if(position != -1)
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(Audio144545.formatTimeString(position));
                } else
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }
                // The loop ends on the first run after playback stops; progressRunnable has to be
                // posted again to restart it.
                if(activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
            } else
            {
                Audio144545.isPositionFallbackEnabled();
            }
    }

    final Audio144545 activity;
}
