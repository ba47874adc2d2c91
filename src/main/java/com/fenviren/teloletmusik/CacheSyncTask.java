package com.fenviren.teloletmusik;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass over the playlist that corrects cache flags and item statuses, then refreshes
 * the list only if something changed.
 */
final class CacheSyncTask extends AsyncTask {
    Audio144541 activity;

    @Override
    protected final Object doInBackground(Object[] objArr) {
        boolean changed;
        // The activity field has no constructor and must be assigned before execute; without both
        // playlist and cacheService the result is no change.
        if (this.activity.playlist != null && this.activity.cacheService != null) {
            boolean isKeepCached = CachePreferences.keepCached();
            boolean isAutoDownload = CachePreferences.isAutoDownload();
            if (this.activity.audioService != null) {
                boolean samePlaylist = this.activity.playlist.hasSameSource(this.activity.audioService.getPlaylist());
                // With another playlist in the service, the current-track logic below never fires,
                // because each of those checks also needs samePlaylist.
                AudioItem audioItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.activity.playlist.size();
                changed = false;
                // Cancelling stops the loop early; changes already made to the cache service stay.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem2 = this.activity.playlist.getItem(i);
                    if (audioItem2 != null) {
                        String itemId = audioItem2.getUri();
                        boolean isSameTrack = audioItem2.isSameTrack(audioItem);
                        if (this.activity.cacheService.hasItem(itemId)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(itemId);
                            // The cached flag is cleared on every cached item, except a pinned
                            // item while keep-cached is on.
                            if (cacheItem.isCached() && (!isKeepCached || !Audio144541.isPinnedItem(this.activity, itemId))) {
                                this.activity.cacheService.setCached(itemId, false);
                                changed = true;
                            }
                            CacheState status = cacheItem.getState();
                            if (isAutoDownload && status == CacheState.QUEUED) {
                                if (audioItem2.isDownloadable() && !audioItem2.getType().isLive()) {
                                    this.activity.cacheService.download(audioItem2.getUri(), false, false);
                                }
                            } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!samePlaylist || !isSameTrack)) {
                                // A PLAYING or STREAMING mark on any item that is not the
                                // service's current track is reset to STOPPED.
                                this.activity.cacheService.setStatus(itemId, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track takes STREAMING, PLAYING or PAUSED from the service; a
                        // stopped service leaves its status unchanged.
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
                // Without a player service, only cached flags are cleared; statuses are left
                // alone.
                int size2 = this.activity.playlist.size();
                changed = false;
                for (int i2 = 0; i2 < size2 && !isCancelled(); i2++) {
                    AudioItem audioItem3 = this.activity.playlist.getItem(i2);
                    if (audioItem3 != null) {
                        String itemId2 = audioItem3.getUri();
                        if (this.activity.cacheService.hasItem(itemId2) && this.activity.cacheService.getItem(itemId2).isCached() && (!isKeepCached || !Audio144541.isPinnedItem(this.activity, itemId2))) {
                            this.activity.cacheService.setCached(itemId2, false);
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
        Boolean bool = (Boolean) obj;
        // A cancelled task or an unchanged result skips the adapter refresh.
        if (!isCancelled() && bool.booleanValue()) {
            BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
