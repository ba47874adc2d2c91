/*
 * One value set serves both download progress and playback display.
 */
package com.fenviren.teloletmusik;

/**
 * What a cache entry is doing: its download, and, as the lists show it, its track's playback.
 */
public enum CacheState {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
