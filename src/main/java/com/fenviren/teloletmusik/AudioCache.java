/*
 * Declares a record per remote uri: setters update an entry's path, cached flag, download state
 * and percent, getters read them back, and one listener hears state changes.
 */
package com.fenviren.teloletmusik;

/**
 * The offline copies of remote tracks, by remote uri: AudioCacheMap holds them, AudioCacheService
 * serves them.
 */
public interface AudioCache {

	CacheItem getItem(String fromUri);

	/** The folder of the copies (not Context.getCacheDir(), which AudioCacheService also has). */
	String getCacheDirectory();

	void setListener(CacheListener listener);

	/**
	 * percentDownloaded is stored as given; nothing here limits it to 0..100.
	 */
	void setProgress(String fromUri, int percentDownloaded);

	void setProgressAndStatus(String fromUri, int percentDownloaded, CacheState status);

	void setStatus(String fromUri, CacheState status);

	void setPath(String fromUri, String toPath);

	void setCached(String fromUri, boolean cached);

	boolean isCached(String fromUri);

	/**
	 * Lets callers tell a uri the cache knows from one whose getters would return defaults.
	 */
	boolean hasItem(String fromUri);

	CacheState getStatus(String fromUri);

	String getPath(String fromUri);

	String getTitle(String fromUri);

	/** A new path in the cache folder for the copy of fromUri. */
	String generatePath(String fromUri);
}
