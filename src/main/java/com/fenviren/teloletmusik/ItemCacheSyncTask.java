/*
 * Background pass over the Audio144543 playlist that brings each item's audio cache entry up to
 * date. It clears cached flags that should not be kept, starts queued downloads, resets stale
 * PLAYING or STREAMING marks and writes the current item's play status. doInBackground reads
 * audio, its playlist, its cache service and, if bound, its audio service, and returns a Boolean
 * that tells onPostExecute whether to redraw the list. audio has to be set before execute is
 * called.
 */
package com.fenviren.teloletmusik;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class ItemCacheSyncTask extends AsyncTask {

    Audio144543 audio;

    @Override
    protected final Object doInBackground(Object params[])
    {
        // Result of the pass; false when the playlist or the cache service is null.
        boolean changed = false;
        if(audio.playlist != null && audio.audioCacheService != null)
        {
            // Preferences are read once at the start and apply to the whole pass.
            boolean keepCached = CachePreferences.keepCached();
            boolean cacheQueued = CachePreferences.isAutoDownload();
            boolean isCurrentPlaylist;
            AudioItem currentItem;
            AudioItem item;
            // Player bound: full pass. Not bound: only cached flags, with no status writes or
            // downloads.
            if(audio.audioService != null)
            {
                // isCurrentItem matters only when the service's playlist has the same source as
                // this one.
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
                    // A cancel stops the loop between items; earlier updates are kept.
                    if(isCancelled())
                        break;
                    item = audio.playlist.getItem(index);
                    // Null items are skipped; each cache entry is keyed by the item's URI.
                    if(item != null)
                    {
                        String key = item.getUri();
                        boolean isCurrentItem = item.isSameTrack(currentItem);
                        if(audio.audioCacheService.hasItem(key))
                        {
                            CacheItem cacheItem = audio.audioCacheService.getItem(key);
                            // A cached item keeps its flag only when keepCached is on and
                            // isCached returns true for its key. Otherwise the flag is cleared.
                            if(cacheItem.isCached())
                            {
                                boolean keep = false;
                                if(keepCached)
                                    keep = Audio144543.isCached(audio, key);
                                if(!keep)
                                {
                                    audio.audioCacheService.setCached(key, false);
                                    changed = true;
                                }
                            }
                            CacheState status = cacheItem.getState();
                            // Queued items download only when queueing is enabled, the item is
                            // downloadable and not live. Otherwise a PLAYING or
                            // STREAMING mark on anything but the current item is reset to STOPPED.
                            if(cacheQueued && status == CacheState.QUEUED)
                            {
                                // Live streams and items that cannot be downloaded stay QUEUED;
                                // starting a download leaves changed as it was.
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
                        // pass; for example, a paused current track gets PAUSED again on each run.
                        // A stopped one is left alone.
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
                // Same cached-flag check as above, with no current-item or status handling.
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
                                    keep = Audio144543.isCached(audio, key);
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
        // Boxed to fit the AsyncTask result type.
        return new Boolean(changed);
    }

    /**
     * No work on cancel, so the list is not redrawn.
     */
    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean result = (Boolean)obj;
        // No redraw after a cancel or when nothing changed; a null adapter is skipped.
        if(!isCancelled() && result.booleanValue())
        {
            BaseAdapter listadapter = (BaseAdapter)audio.getListAdapter();
            if(listadapter != null)
                listadapter.notifyDataSetChanged();
        }
    }
}
