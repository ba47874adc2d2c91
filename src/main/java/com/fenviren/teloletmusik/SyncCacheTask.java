/*
 * Off the UI thread, brings the cache service's entries into line with the owner's playlist, then
 * refreshes the list if any entry changed. For each playlist item the cache tracks, it clears the
 * cached flag when caching is off or when the owner no longer reports the file as cached. With a
 * playback service present, it also starts preloads for queued items, resets stale playing or
 * streaming states, and marks the current track as streaming, playing or paused. owner must be
 * assigned before execute.
 */
package com.fenviren.teloletmusik;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final
class SyncCacheTask extends AsyncTask<Object, Void, Boolean>
{
    /**
     * Assigned after construction and before execute; doInBackground and onPostExecute dereference
     * it without a check.
     */
    Audio144535 owner;

    @Override
    protected Boolean doInBackground(Object... params)
    {
        // Set by any write of a status or cached flag; onPostExecute uses it to decide whether to
        // refresh the adapter.
        boolean changed = false;

        if ((owner.playlist != null) && (owner.audioCacheService != null))
        {
            // Both preferences are read once per run, so a change made during the run takes effect
            // only on the next task.
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean preloadEnabled = CachePreferences.isAutoDownload();

            if (owner.audioService != null)
            {
                // same is true only when the playback service's playlist has the same source as
                // the owner's playlist.
                boolean same = owner.playlist
                    .hasSameSource(owner.audioService.getPlaylist());

                // When the sources differ, nowPlaying is an empty item; the checks below also test
                // same, so no item counts as now playing.
                AudioItem nowPlaying = same ? owner.audioService
                    .getCurrentItem() : AudioItem.empty();

                int size = owner.playlist.size();

                // isCancelled is checked on every step so that a cancel ends the scan early;
                // writes already made stay in the service.
                for (int i = 0; (i < size) && !isCancelled(); i++)
                {
                    AudioItem item = owner.playlist.getItem(i);

                    if (item != null)
                    {
                        String trackUrl = item.getUri();
                        boolean nowPlayingItem = item.isSameTrack(nowPlaying);
                        
                        // Only items the cache already tracks get their flags and states corrected
                        // here; the now-playing status below is set even for untracked items.
                        if (owner.audioCacheService.hasItem(trackUrl))
                        {
                            CacheItem cacheItem = owner.audioCacheService
                                .getItem(trackUrl);
    
                            if (cacheItem.isCached())
                            {
                                // Example: with caching turned off, every cached flag is cleared;
                                // with caching on, only entries the owner no longer reports as
                                // cached are cleared.
                                if (!cacheEnabled || !owner.isCached(trackUrl))
                                {
                                    owner.audioCacheService.setCached(trackUrl, false);

                                    changed = true;
                                }
                            }
                            
                            CacheState state = cacheItem.getState();
                            
                            // A queued entry is downloaded only when preload is on, the item is
                            // downloadable and no live stream.
                            if (preloadEnabled && (state == CacheState.QUEUED))
                            {
                                // A queued entry starts downloading only when preload is on and
                                // the item is downloadable and not live; a queued entry with
                                // preload off falls through to the else-if.
                                if (item.isDownloadable()
                                    && !item.getType().isLive())
                                {
                                    owner.audioCacheService
                                        .download(item.getUri(), false, false);
                                }
                            }
                            else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
                            {
                                // Example: if track A is current and track B is still marked
                                // STREAMING from earlier, B is set to STOPPED, and so is every
                                // playing entry when the sources differ.
                                if (!same || !nowPlayingItem)
                                {
                                    owner.audioCacheService.setStatus(trackUrl, CacheState.STOPPED);
    
                                    changed = true;
                                }
                            }
                        }

                        // This runs after the stale-state reset, so for the current track the live
                        // service state wins; when the track is neither playing nor paused, its
                        // entry is left as it is.
                        if (same && nowPlayingItem)
                        {
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                {
                                    owner.audioCacheService.setStatus(trackUrl, CacheState.STREAMING);
    
                                    changed = true;
                                }
                                else
                                {
                                    owner.audioCacheService.setStatus(trackUrl, CacheState.PLAYING);
    
                                    changed = true;
                                }
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.audioCacheService.setStatus(trackUrl, CacheState.PAUSED);
    
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without a playback service, only cached flags are corrected; downloads and play
                // states are not touched.
                int size = owner.playlist.size();

                for (int i = 0; (i < size) && !isCancelled(); i++)
                {
                    AudioItem item = owner.playlist.getItem(i);

                    if (item != null)
                    {
                        String trackUrl = item.getUri();

                        if (owner.audioCacheService.hasItem(trackUrl))
                        {
                            CacheItem cacheItem = owner.audioCacheService
                                .getItem(trackUrl);

                            if (cacheItem.isCached())
                            {
                                if (!cacheEnabled || !owner.isCached(trackUrl))
                                {
                                    owner.audioCacheService.setCached(trackUrl, false);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // With no cache service or no playlist, the task reports no change.
            if (owner.playlist != null)
            {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }
        }

        return new Boolean(changed);
    }

    /**
     * Nothing needs undoing on cancel, because changes go to the service as they are made; only
     * the list refresh is skipped.
     */
    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected void onPostExecute(Boolean changed)
    {
        // Refreshes only after a run that was not cancelled and changed something, so unchanged
        // runs cause no redraw.
        if (!isCancelled() && changed.booleanValue())
        {
            // onPostExecute runs on the UI thread, where the adapter may be touched.
            BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
