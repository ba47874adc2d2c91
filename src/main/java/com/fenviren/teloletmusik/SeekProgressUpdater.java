/*
 * Syncs the seek bar and current-time label with the player position. While the player is playing,
 * it reposts the activity's seekUpdater every 1000 ms, so updates stop when playback stops.
 */
package com.fenviren.teloletmusik;

final class SeekProgressUpdater implements Runnable {
    final Audio144543 activity;

    SeekProgressUpdater(Audio144543 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.audioService == null) {
            return;
        }
        if (this.activity.seekBar != null) {
            int pos = this.activity.audioService.getPosition();
            // A position of -1 still reaches setProgress as is, while the label is set to 0:00.
            if (pos != -1) {
                this.activity.seekBar.setProgress(pos);
                this.activity.setTimeCurrent(Audio144543.formatTime(pos));
            } else {
                this.activity.seekBar.setProgress(pos);
                this.activity.setTimeCurrent("0:00");
            }
            if (this.activity.audioService.isPlaying()) {
                this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000L);
            }
        } else {
            // With no seek bar the playback views are refreshed instead, and no further tick is
            // scheduled.
            Audio144543.refreshPlaybackViews();
        }
    }
}
