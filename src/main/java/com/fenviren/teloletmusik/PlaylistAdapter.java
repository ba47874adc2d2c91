/*
 * Adapts the playlist a screen shows into list rows inflated from the row layout the screen passes
 * in. The screen swaps in a new playlist through setPlaylist, and each row reads the playlist's
 * current index and playback state at bind time. The current row gets its state label and the
 * activated state.
 */
package com.fenviren.teloletmusik;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, in the row layout the screen gives: each track's title and
 * description, and on the playlist's current track the player's state.
 */
final class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayoutId;
	private Playlist playlist;

	PlaylistAdapter(final Context context, final Playlist playlist, final int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// The list redraws every row, so changes to the current index or state show once the
		// playlist is set again.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	// Null outside the playlist.
	@Override
	public Object getItem(final int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// A recycled row is reused as it is, so every field below is set on each bind.
		final View row = convertView != null ? convertView : inflater.inflate(rowLayoutId, parent, false);
		final AudioItem item = playlist.getItem(position);
		((TextView) row.findViewById(R.id.row_title)).setText(item.getTitle());
		((TextView) row.findViewById(R.id.row_description)).setText(item.getDescription());
		final boolean current = playlist.isCurrentIndex(position);
		final TextView state = (TextView) row.findViewById(R.id.row_state);
		// Non-current rows get their state cleared and hidden; otherwise a recycled row could keep
		// the label of the track it showed before.
		state.setText(current ? playlist.getPlaybackState().name() : "");
		state.setVisibility(current ? View.VISIBLE : View.GONE);
		row.setActivated(current);
		return row;
	}
}
