/*
 * AudioCacheMap, the loader and the saver write the package-private fields directly. A new item
 * has an empty path, cached false, NONE state and zero progress.
 */
package com.fenviren.teloletmusik;

/**
 * One entry of the AudioCacheMap: where the remote track's copy goes, whether it is there, its
 * state and its saved progress.
 */
public final class CacheItem {

	String path = "";
	boolean cached;
	CacheState state = CacheState.NONE;
	int progress;

	/** The entry of a track the cache doesn't know. */
	static CacheItem empty() {
		return new CacheItem();
	}

	public boolean isCached() {
		return cached;
	}

	public CacheState getState() {
		return state;
	}
}
