/*
 * Copies Audio144537's playback position into its seek bar and current-time text. While playback
 * is running, it posts the owner's progressUpdater again after 1000 ms through the seek bar.
 */
package com.fenviren.teloletmusik;

final
class ProgressUpdater144537 implements Runnable
{
    final Audio144537 owner;

    ProgressUpdater144537(Audio144537 owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        if (owner.audioService != null)
        {
            if (owner.seekBar != null)
            {
                int trackTime = owner.audioService.getPosition();

                // A position of -1 is still passed to setProgress, but the time text shows 0:00.
                if (trackTime != -1)
                {
                    owner.seekBar.setProgress(trackTime);
                    owner.setCurrentTime(TimeFormatter.formatTime(trackTime));
                }
                else
                {
                    owner.seekBar.setProgress(trackTime);
                    owner.setCurrentTime("0:00");
                }

                // When playback is not running, nothing is reposted, so the cycle stops until the
                // updater is posted again.
                if (owner.audioService.isPlaying())
                {
                    owner.seekBar.postDelayed(owner.progressUpdater, 1000);
                }
            }
            else
            {
                // With no seek bar, the updater calls updateSeekBar and does not repost.
                owner.updateSeekBar();
            }
        }
    }
}
