/*
 * Runs on an AsyncTask thread over the Audio144545 playlist, bringing each item's entry in the
 * audio cache service in line with the cache preferences and, when the player is bound, with what
 * is playing. doInBackground needs audio, its playlist and its cache service set, and returns
 * whether any entry changed. onPostExecute then tells the list adapter to redraw. The audio field
 * must be assigned before execute, as CacheServiceConnection3 does.
 */
package com.fenviren.teloletmusik;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Same reconciling pass as the sync task, but keepCached is decided by isCached. The result
 * tells onPostExecute whether to redraw.
 */
final class ItemCacheRefreshTask extends AsyncTask {

    Audio144545 audio;

    @Override
    protected final Object doInBackground(Object params[])
    {
        // Stays false when the playlist or the cache service is missing, so nothing is redrawn.
        boolean changed = false;
        if(audio.playlist != null && audio.audioCacheService != null)
        {
            // Both preferences are read once per pass, so a change made during a pass takes effect
            // on the next run.
            boolean keepCached = CachePreferences.keepCached();
            boolean cacheQueued = CachePreferences.isAutoDownload();
            boolean isCurrentPlaylist;
            AudioItem currentItem;
            AudioItem item;
            // With the player bound, the full pass runs: cached flags, queued downloads and play
            // status. Without it, only the cached flags are checked.
            if(audio.audioService != null)
            {
                // Items can count as current only when the service plays a playlist with the same
                // source; otherwise AudioItem.empty() is the item they are compared with.
                isCurrentPlaylist = audio.playlist.hasSameSource(audio.audioService.getPlaylist());
                if(isCurrentPlaylist)
                    currentItem = audio.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                int count = audio.playlist.size();
                int index = 0;
                changed = false;
                while(index < count) 
                {
                    // Cancellation is checked before each item; entries already updated stay
                    // updated, and changed reports only those.
                    if(isCancelled())
                        break;
                    item = audio.playlist.getItem(index);
                    // Null playlist slots are skipped; the cache key is the item's URI.
                    if(item != null)
                    {
                        String key = item.getUri();
                        boolean isCurrentItem = item.isSameTrack(currentItem);
                        if(audio.audioCacheService.hasItem(key))
                        {
                            CacheItem cacheItem = audio.audioCacheService.getItem(key);
                            // A cached item keeps its flag only when keepCached is on and
                            // isCached returns true for its key. Otherwise the flag is
                            // cleared.
                            if(cacheItem.isCached())
                            {
                                boolean keep = false;
                                if(keepCached)
                                    keep = Audio144545.isCached(audio, key);
                                if(!keep)
                                {
                                    audio.audioCacheService.setCached(key, false);
                                    changed = true;
                                }
                            }
                            CacheState status = cacheItem.getState();
                            // Queued items download only when queueing is enabled, the item is
                            // downloadable and no live stream. Otherwise a PLAYING or STREAMING mark
                            // off the current item becomes STOPPED.
                            if(cacheQueued && status == CacheState.QUEUED)
                            {
                                // Starting a download does not set changed.
                                if(item.isDownloadable() && !item.getType().isLive())
                                    audio.audioCacheService.download(item.getUri(), false, false);
                            } else
                            if((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                            {
                                audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Runs whether or not the item had a cache entry. While the current track
                        // plays or is paused, its status is written and changed is set on every
                        // pass, so the list redraws; for example, a streaming current track gets
                        // STREAMING again on each run. A stopped current track is left as it is.
                        if(isCurrentPlaylist && isCurrentItem)
                            if(audio.audioService.isPlaying())
                            {
                                if(audio.audioService.isStreaming())
                                {
                                    audio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    audio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(audio.audioService.isPaused())
                            {
                                audio.audioCacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                    }
                    index++;
                }
            } else
            {
                // Without a bound player, no status is written and no download is started.
                int count = audio.playlist.size();
                int index = 0;
                changed = false;
                while(index < count) 
                {
                    if(isCancelled())
                        break;
                    item = audio.playlist.getItem(index);
                    if(item != null)
                    {
                        String key = item.getUri();
                        if(audio.audioCacheService.hasItem(key))
                        {
                            CacheItem cacheItem = audio.audioCacheService.getItem(key);
                            if(cacheItem.isCached())
                            {
                                boolean keep = false;
                                if(keepCached)
                                    keep = Audio144545.isCached(audio, key);
                                if(!keep)
                                {
                                    audio.audioCacheService.setCached(key, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                    index++;
                }
            }
        } else
        {
            if(audio.playlist != null)
            {
                AudioCacheService audiocacheservice = audio.audioCacheService;
            }
            changed = false;
        }
        // Boxed result that onPostExecute reads back.
        return new Boolean(changed);
    }

    /**
     * Empty, so a cancelled pass leaves the list as it is drawn.
     */
    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean result = (Boolean)obj;
        // Redraws only when the pass finished uncancelled and reported a change; a missing adapter
        // is ignored.
        if(!isCancelled() && result.booleanValue())
        {
            BaseAdapter listadapter = (BaseAdapter)audio.getListAdapter();
            if(listadapter != null)
                listadapter.notifyDataSetChanged();
        }
    }
}
