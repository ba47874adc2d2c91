/*
 * Turns AudioService broadcasts into updates of an Audio144537 activity, which is passed in once
 * at construction. STATE_CHANGED sets the play and pause buttons, the time blinker, the seek bar
 * and the title from the PlaybackState, then redraws the list rows. POSITION_CHANGED moves the
 * seek bar and the time text, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title. Every branch
 * reads and writes the activity's fields and views directly, so the receiver keeps no state of its
 * own.
 */
package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Mirrors service broadcasts onto the activity's controls, seek bar and title.
 */
public class Audio144537AudioServiceReceiver extends BroadcastReceiver {
	final Audio144537 activity;

	public Audio144537AudioServiceReceiver(final Audio144537 audio144537) {
		activity = audio144537;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {

		// A null action matches none of the equals checks below, so such an intent is ignored.
		final String action = intent.getAction();
		// Broadcasts are ignored unless the service is playing this activity's playlist, so
		// playback of another playlist never changes this screen.
		if (activity.isPlayingCurrentPlaylist()) {

			if ("com.fenviren.teloletmusik.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent
						.getStringExtra("com.fenviren.teloletmusik.extra.STATE");

				// A missing or unknown STATE extra makes valueOf throw.
				switch (PlaybackState.valueOf(state)) {
				// Preparing shows the pause button and resets the time to 0:00.
				case Preparing: {
					// The service may not be bound yet, so the title is read from it only when the
					// reference is set.
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					// The time view is made visible again after the blinker stops, so it cannot
					// stay hidden if the blink ended on its hidden phase.
					if ((activity.timeBlinker != null)
							&& (activity.currentTimeView != null)) {
						activity.timeBlinker.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
				}
				case Playing: {
					// The position and duration come from the activity's updateSeekBar, not from
					// this broadcast.
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					if ((activity.timeBlinker != null)
							&& (activity.currentTimeView != null)) {
						activity.timeBlinker.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				}
				// While paused, the current time blinks until the next state change.
				case Paused: {
					activity.updatePlayPauseButtons(false);
					if (activity.timeBlinker != null) {
						activity.timeBlinker.startBlinking();
					}
					break;
				}
				case Stopped: {
					// The seek bar field may have been dropped, so it is looked up in the layout
					// again before it is reset.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity
								.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					activity.updatePlayPauseButtons(false);
					if ((activity.timeBlinker != null)
							&& (activity.currentTimeView != null)) {
						activity.timeBlinker.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					// Clears the title unless it already shows the no_track text.
					if ((activity.statusText != null)
							&& (!activity.statusText
									.equals(activity
											.getString(R.string.no_track)))) {
						activity.setTrackTitle("");
					}
					break;
				}
				default:
					break;
				}
				// Redrawn after every state change, so the rows show the new state.
				final BaseAdapter adapter = (BaseAdapter) activity
						.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenviren.teloletmusik.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar the time text is not updated either. A missing SEEK_POSITION
				// extra reads as 0.
				if (activity.seekBar != null) {
					final int position = intent.getIntExtra(
							"com.fenviren.teloletmusik.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.formatTime(position));
				}
			} else if ("com.fenviren.teloletmusik.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String title = intent
						.getStringExtra("com.fenviren.teloletmusik.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A real text arriving while stopped blanks the
				// title, unless the title already reads no_track.
				if ((title == null) || (title.length() == 0)) {
					title = activity.getString(R.string.no_track);
				} else if ((activity.audioService != null)
						&& (activity.audioService.getState() == PlaybackState.Stopped)
						&& (activity.statusText != null)
						&& (!activity.statusText.equals(activity
								.getString(R.string.no_track)))) {
					title = "";
				}
				activity.setTrackTitle(title);
			} else if ("com.fenviren.teloletmusik.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes
			} else if ("com.fenviren.teloletmusik.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title as it is.
				final String message = intent
						.getStringExtra("com.fenviren.teloletmusik.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
