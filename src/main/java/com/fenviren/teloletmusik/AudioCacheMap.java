/*
 * Keeps the cache entries in a HashMap guarded by the map's own monitor, with every accessor
 * synchronized on it. Entries appear on the first write for a uri, and reads of an unknown uri
 * give defaults without adding one. The parcel form and the saver's file form write the same five
 * fields in the same order.
 */
package com.fenviren.teloletmusik;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by remote uri; a setter adds the entry it names. Parcelable, so that
 * AudioCacheSaver and AudioCacheLoader can take it and give it back.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

	/**
	 * One shared instance. Its setters would add entries to everything that holds it.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Package-visible so AudioCacheSaver can walk it while it holds this map's lock.
	 */
	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

	/**
	 * Worked out from external storage for each new instance, so every map, including the
	 * throwaway one in cachedPath, gets the same folder.
	 */
	private final String cacheDirectory = new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.fenviren.teloletmusik/cache").getPath();

	private CacheListener listener;

	/**
	 * Creates and stores a default entry for an unknown uri. Only the setters call it, and they
	 * already hold the lock.
	 */
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An unknown uri gets a new detached item, so changes made to it never reach the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return cacheDirectory;
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String fromUri, int percentDownloaded) {
		item(fromUri).progress = percentDownloaded;
	}

	@Override
	public synchronized void setProgressAndStatus(String fromUri, int percentDownloaded, CacheState status) {
		setProgress(fromUri, percentDownloaded);
		setStatus(fromUri, status);
	}

	@Override
	public synchronized void setStatus(String fromUri, CacheState status) {
		CacheItem item = item(fromUri);
		// The listener hears only real changes. Setting the same state twice notifies once, and a
		// listener set after a parcel is read hears nothing of the entries loaded.
		if (item.state != status) {
			item.state = status;
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	}

	@Override
	public synchronized void setPath(String fromUri, String toPath) {
		item(fromUri).path = toPath;
	}

	@Override
	public synchronized void setCached(String fromUri, boolean cached) {
		item(fromUri).cached = cached;
	}

	@Override
	public synchronized boolean isCached(String fromUri) {
		return getItem(fromUri).cached;
	}

	@Override
	public synchronized boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized CacheState getStatus(String fromUri) {
		return getItem(fromUri).state;
	}

	@Override
	public synchronized String getPath(String fromUri) {
		return getItem(fromUri).path;
	}

	/** The remote file's name, for a known entry. */
	@Override
	public synchronized String getTitle(String fromUri) {
		return hasItem(fromUri) ? fromUri.substring(fromUri.lastIndexOf('/') + 1) : "";
	}

	/** The remote file's name after its uri's hash, so that two uris don't share a copy. */
	@Override
	public String generatePath(String fromUri) {
		// A uri whose hashCode is 31 and whose name is song.mp3 becomes
		// "<cacheDirectory>/1f_song.mp3". toHexString is unsigned, so a negative hash gives eight
		// hex digits and no minus sign.
		return new File(cacheDirectory, Integer.toHexString(fromUri.hashCode()) + "_"
				+ fromUri.substring(fromUri.lastIndexOf('/') + 1)).getPath();
	}

	/** The offline copy of fromUri, at the path generatePath gives it, or null when there is none. */
	static String cachedPath(String fromUri) {
		// A new map is built only to reach generatePath and the cache folder. Only an existing
		// plain file counts as a copy.
		File copy = new File(new AudioCacheMap().generatePath(fromUri));
		return copy.isFile() ? copy.getPath() : null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// The count goes first, then per entry uri, path, cached as 1 or 0, state name and
		// progress; createFromParcel reads in exactly this order.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeString(entry.getValue().path);
			dest.writeInt(entry.getValue().cached ? 1 : 0);
			dest.writeString(entry.getValue().state.name());
			dest.writeInt(entry.getValue().progress);
		}
	}

	/**
	 * Rebuilds through the setters, so every entry is added in the same way as a live write.
	 */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap cache = new AudioCacheMap();
			for (int count = source.readInt(); count > 0; count--) {
				String fromUri = source.readString();
				cache.setPath(fromUri, source.readString());
				cache.setCached(fromUri, source.readInt() != 0);
				cache.setStatus(fromUri, CacheState.valueOf(source.readString()));
				cache.setProgress(fromUri, source.readInt());
			}
			return cache;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
