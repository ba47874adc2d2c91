/*
 * Mirrors the audio service's broadcasts onto the Audio144543 screen. Each action is matched by
 * its string, and its extras drive the title, play controls, blinking, seek bar and time label
 * through the activity's methods. The isPlaylistPlaying check gates every action, and
 * STATE_CHANGED ends by redrawing the list rows.
 */
package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Follows the service's broadcasts registered in onStart, while the service plays this screen's
 * playlist.
 */
public class Audio144543AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * Set once by the constructor; every branch reaches the screen's views and audioService
	 * through it.
	 */
	final Audio144543 activity;

	public Audio144543AudioServiceReceiver(Audio144543 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!activity.isPlaylistPlaying()) {
			// another playlist's news
		} else if ("com.fenviren.teloletmusik.broadcast.STATE_CHANGED".equals(action)) {
			// valueOf throws on a missing or unknown state.
			switch (PlaybackState.valueOf(intent.getStringExtra("com.fenviren.teloletmusik.extra.STATE"))) {
			// Preparing resets the seek bar and time to zero and takes the title directly from
			// audioService.
			case Preparing:
				activity.setTrackTitle(activity.audioService.getNowPlayingText());
				activity.setPlaybackControls(true);
				activity.stopBlinking();
				if (activity.seekBar != null) {
					activity.seekBar.setProgress(0);
				}
				activity.setTimeCurrent("0:00");
				break;
			case Playing:
				activity.updateSeekBar();
				activity.setPlaybackControls(true);
				activity.stopBlinking();
				break;
			// Paused leaves the seek bar where it is; only the controls switch and the paused
			// display is shown.
			case Paused:
				activity.setPlaybackControls(false);
				Audio144543.showPausedState(activity);
				break;
			// Stopped clears progress like Preparing but turns the controls off.
			case Stopped:
				if (activity.seekBar != null) {
					activity.seekBar.setProgress(0);
				}
				activity.setTimeCurrent("0:00");
				activity.setPlaybackControls(false);
				activity.stopBlinking();
				// The title is blanked unless it already shows the no-track text.
				if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
					activity.setTrackTitle("");
				}
				break;
			default:
				break;
			}
			// The rows show the new state.
			((BaseAdapter)activity.getListAdapter()).notifyDataSetChanged();
		} else if ("com.fenviren.teloletmusik.broadcast.POSITION_CHANGED".equals(action)) {
			if (activity.seekBar != null) {
				// A POSITION_CHANGED without the SEEK_POSITION extra moves the bar to 0, and the
				// same value is formatted for the time label so the two agree.
				int position = intent.getIntExtra("com.fenviren.teloletmusik.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(position);
				activity.setTimeCurrent(Audio144543.formatTime(position));
			}
		} else if ("com.fenviren.teloletmusik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String text = intent.getStringExtra("com.fenviren.teloletmusik.extra.NOW_PLAYING_TEXT");
			// Empty text shows the no-track text; while stopped, a track's text blanks the title
			// unless it shows the no-track text.
			if (text == null || text.length() == 0) {
				// E.g. a null or "" text shows the no_track string, while "Song" arriving when the
				// service is Stopped and the title shows anything else becomes "".
				text = activity.getString(R.string.no_track);
			} else if (activity.audioService.getState() == PlaybackState.Stopped && activity.statusText != null
					&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
				text = "";
			}
			activity.setTrackTitle(text);
		} else if ("com.fenviren.teloletmusik.broadcast.ERROR".equals(action)) {
			String message = intent.getStringExtra("com.fenviren.teloletmusik.extra.ERROR_MESSAGE");
			// An ERROR without a message leaves the title unchanged.
			if (message != null) {
				activity.setTrackTitle(message);
			}
		}
	}
}
