/*
 * Walks the activity's playlist on a background thread and brings each item's cache-service record
 * in line with the preferences and the player. It clears cached flags that should not be kept and
 * starts downloads for queued items when auto-download is on. It also marks the player's current
 * track as streaming, playing or paused and stops stale playing or streaming records.
 * doInBackground returns whether any flag or status changed, and onPostExecute then refreshes the
 * list adapter. The activity field must be set before execute, since every step reads through it.
 */
package com.fenviren.teloletmusik;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {
    Audio144541 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        // With no playlist or no cache service nothing is touched and the result is false.
        if (this.activity.playlist != null && this.activity.cacheService != null) {
            boolean isKeepCached = CachePreferences.keepCached();
            boolean isAutoDownload = CachePreferences.isAutoDownload();
            if (this.activity.audioService != null) {
                // The player's item counts only when its playlist has the same source as the
                // activity's; otherwise currentItem is AudioItem.empty(), and the samePlaylist
                // checks below keep any match from changing a status.
                boolean samePlaylist = this.activity.playlist.hasSameSource(this.activity.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.activity.playlist.size();
                changed = false;
                // The loop stops early once the task is cancelled; changed keeps whatever was done
                // up to then.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String itemId = item.getUri();
                        boolean isSameTrack = item.isSameTrack(currentItem);
                        if (this.activity.cacheService.hasItem(itemId)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(itemId);
                            // Example: with keep-cached on, a cached pinned item keeps its flag
                            // and a cached unpinned one is cleared; with it off, every cached item
                            // is cleared.
                            if (cacheItem.isCached() && (!isKeepCached || !Audio144541.isPinnedItem(this.activity, itemId))) {
                                this.activity.cacheService.setCached(itemId, false);
                                changed = true;
                            }
                            CacheState status = cacheItem.getState();
                            // A queued item is downloaded only when it is downloadable and not of
                            // a live type; download calls do not set changed, so they alone never
                            // trigger a list refresh.
                            if (isAutoDownload && status == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.getType().isLive()) {
                                    this.activity.cacheService.download(item.getUri(), false, false);
                                }
                            } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!samePlaylist || !isSameTrack)) {
                                this.activity.cacheService.setStatus(itemId, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs even when the cache service has no record for the item. The
                        // current track gets STREAMING or PLAYING while playing and PAUSED while
                        // paused, and is left unchanged otherwise.
                        if (samePlaylist && isSameTrack) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(itemId, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.cacheService.setStatus(itemId, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setStatus(itemId, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the player service only cached flags are cleared; no status is changed
                // and no download starts.
                int size = this.activity.playlist.size();
                changed = false;
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String itemId = item.getUri();
                        if (this.activity.cacheService.hasItem(itemId) && this.activity.cacheService.getItem(itemId).isCached() && (!isKeepCached || !Audio144541.isPinnedItem(this.activity, itemId))) {
                            this.activity.cacheService.setCached(itemId, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean result = (Boolean) obj;
        // The adapter is notified only when the task was not cancelled and reported a change.
        if (!isCancelled() && result.booleanValue()) {
            BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
