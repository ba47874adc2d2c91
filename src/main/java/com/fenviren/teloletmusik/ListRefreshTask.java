/*
 * Background task that makes the cache service's per-item marks match the activity's playlist and
 * the playback service. doInBackground walks the playlist, clears cached marks, starts queued
 * downloads and sets PLAYING, STREAMING, PAUSED or STOPPED. It returns whether it made any change,
 * and onPostExecute then refreshes the list adapter.
 */
package com.fenviren.teloletmusik;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class ListRefreshTask extends AsyncTask {

    /**
     * Must be set before execute, because both doInBackground and onPostExecute dereference it.
     */
    Audio144533 activity;

	@Override
	protected final Object doInBackground(final Object[] params) {
		boolean changed = false;

		// Without a playlist or a cache service, no item is touched and the result is false.
		if (activity.playlist != null && activity.cacheService != null) {
			final boolean checkKeep = CachePreferences.keepCached();
			final boolean autoDownload = CachePreferences.isAutoDownload();
			if (activity.audioService != null) {
				// usePlayback holds only when the service plays a playlist from the same source.
				// When it doesn't, the status block for the current track further down is skipped
				// anyway.
				final boolean usePlayback = activity.playlist
						.hasSameSource(activity.audioService.getPlaylist());
                final AudioItem playbackItem = usePlayback ? activity.audioService
						.getCurrentItem()
						: AudioItem.empty();
                final int count = activity.playlist.size();

				for (int i = 0; i < count && !isCancelled(); i++) {
                    final AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
                        final String id = item.getUri();

						final boolean isCurrent = item.isSameTrack(playbackItem);
						if (activity.cacheService.hasItem(id)) {
                            final CacheItem cache = activity.cacheService
									.getItem(id);
							// A cached item is unmarked unless keep-all is on and isCached
							// holds for its id.
							if (cache.isCached()
									&& !(checkKeep && activity
											.isCached(id))) {
								activity.cacheService.setCached(id, false);
								changed = true;
							}
                            final CacheState state = cache.getState();
							// Queued items download only with auto download on, a downloadable item
							// and no live stream.
							if (autoDownload && state == CacheState.QUEUED) {
								if (item.isDownloadable()
										&& !item.getType().isLive()) {
									activity.cacheService.download(
											item.getUri(), false, false);
								}
							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
									&& (!usePlayback || !isCurrent)) {
								// A PLAYING or STREAMING mark on an item that isn't the service's
								// current track goes back to STOPPED. For example, if the service
								// has moved on to track 2, track 1 turns STOPPED here.
								activity.cacheService.setStatus(id,
										CacheState.STOPPED);
								changed = true;
							}
						}

						// If the current track is neither playing nor paused, it keeps its
						// previous status.
						if (usePlayback && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(id,
											CacheState.STREAMING);
									changed = true;
								} else {
									activity.cacheService.setStatus(id,
											CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(id,
										CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
                // With no playback service, only the cached marks are brought in line, and
                // statuses are left alone.
                final int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
                    final AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
                        final String id = item.getUri();
						if (activity.cacheService.hasItem(id)
								&& activity.cacheService.getItem(id).isCached()) {
							if (!(checkKeep
									&& activity.isCached(
											id))) {
								activity.cacheService.setCached(id, false);
								changed = true;
							}
						}
					}
				}
			}
		} else {
			if (activity.playlist != null) {
                final AudioCacheService cache = activity.cacheService;
            }
		}

		// changed is true once any setCached or setStatus call has been made, even if the stored
		// value was already the same.
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(final Object result) {
		// The adapter is only notified when the task wasn't cancelled, changed is true and an
		// adapter is attached.
		if (!isCancelled()) {
			final boolean changed = ((Boolean) result).booleanValue();
			if (changed) {
                final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
