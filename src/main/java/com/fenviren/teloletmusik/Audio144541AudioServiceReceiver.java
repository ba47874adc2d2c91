/*
 * Keeps the activity's player controls in step with the audio service by turning each service
 * broadcast into UI updates. The action string picks a branch: state changes drive the play
 * buttons, blinking, title and seek bar; position updates move the seek bar and the time label;
 * text updates set the title; errors show their message. Every change goes through fields and
 * static helpers of the single activity passed to the constructor, which the receiver keeps a
 * reference to.
 */
package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Handles the service broadcasts registered in onStart. Every broadcast is ignored unless the
 * service is playing this activity's playlist.
 */
public class Audio144541AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The activity must not be null, since onReceive calls isPlayingPlaylist on it for every
     * broadcast.
     */
    public Audio144541AudioServiceReceiver(Audio144541 activity) {
        super();
        this.activity = activity;

    }

    final Audio144541 activity;
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // This check runs first, so broadcasts about some other playlist, errors included, leave
        // this screen unchanged.
        if (!activity.isPlayingPlaylist()) {
            // nothing to do
        } else if ("com.fenviren.teloletmusik.broadcast.STATE_CHANGED".equals(action)) {
            final String stateString = intent.getStringExtra("com.fenviren.teloletmusik.extra.STATE");
            // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
            PlaybackState state = PlaybackState.valueOf(stateString);
            switch(state) {
            // Playing and Preparing both pass true to setPlayButtons and stop blinking, while
            // Paused passes false and starts blinking, so blinking marks a paused track.
            case Playing:
                activity.updatePlayerControls();
                Audio144541.setPlayButtons(activity, true);
                Audio144541.stopBlinking(activity);
                break;
            case Paused:
                Audio144541.setPlayButtons(activity, false);
                Audio144541.startBlinking(activity);
                break;
            // Preparing means a new track: its title is read from the service rather than the
            // intent, and the bar and time label return to the start. The title is left as it is
            // while audioService is null.
            case Preparing:
                if (activity.audioService != null) {
                    activity.setTrackTitle(activity.audioService.getNowPlayingText());
                }
                Audio144541.setPlayButtons(activity, true);
                Audio144541.stopBlinking(activity);
                if (activity.seekBar != null) {
                    activity.seekBar.setProgress(0);
                }
                activity.setCurrentTime("0:00");
                break;
            // Stopped resets the seek bar to "0:00" and blanks the title, unless the title already
            // shows the no-track placeholder.
            case Stopped:
                Audio144541.resetSeekBar(activity);
                Audio144541.setPlayButtons(activity, false);
                Audio144541.stopBlinking(activity);
                if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    activity.setTrackTitle("");
                }
                break;
            default:
                break;
            }
            // The list is redrawn after any state broadcast, so each row can reflect the new
            // state.
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.fenviren.teloletmusik.broadcast.POSITION_CHANGED".equals(action)) {
            // Nothing changes while the seek bar is null, so the time label is only ever updated
            // together with the bar.
            if (activity.seekBar != null) {
                // A missing SEEK_POSITION extra moves the bar to 0.
                final int position = intent.getIntExtra("com.fenviren.teloletmusik.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(position);
                // The bar and the label are both set from the same position value.
                activity.setCurrentTime(Audio144541.formatTime(position));
            }
        } else if ("com.fenviren.teloletmusik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String newText = intent.getStringExtra("com.fenviren.teloletmusik.extra.NOW_PLAYING_TEXT");
            // Empty or missing text shows the no-track placeholder. While the service is stopped,
            // non-empty text blanks the title instead, unless the placeholder is already showing.
            if (newText == null || newText.length() == 0) {
                newText = activity.getString(R.string.no_track);
            } else {
                // For example, text "Song" with the service Stopped and the title "Song A" becomes
                // ""; if the title already equals the no-track string, "Song" is shown.
                if (activity.audioService != null &&
                        activity.audioService.getState() == PlaybackState.Stopped &&
                        activity.statusText != null &&
                        !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    newText = "";
                }
            }
            // Show the text view
            activity.setTrackTitle(newText);
        } else if ("com.fenviren.teloletmusik.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.fenviren.teloletmusik.broadcast.ERROR".equals(action)) {
            // A missing message leaves the current title in place.
            String message = intent.getStringExtra("com.fenviren.teloletmusik.extra.ERROR_MESSAGE");
            if (message != null) {
                activity.setTrackTitle(message);
            }
        }
    }
}
