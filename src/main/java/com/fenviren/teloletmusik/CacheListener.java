/*
 * AudioCacheMap.setStatus calls it only when the state really changes.
 */
package com.fenviren.teloletmusik;

/**
 * Told when a cache entry's state changes.
 */
public interface CacheListener {

	void onStatusChanged(String fromUri, CacheState status);
}
