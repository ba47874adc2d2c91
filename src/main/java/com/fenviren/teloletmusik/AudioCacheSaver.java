/*
 * Runs on the IntentService worker thread and writes the same record layout that AudioCacheLoader
 * reads back. The reply never carries the map, only the result action and the file name.
 */
package com.fenviren.teloletmusik;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE it is given to the app's private file FILENAME (the form
 * AudioCacheLoader reads), then broadcasts SAVED, or ERROR, with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		Intent answer = new Intent("com.fenviren.teloletmusik.AudioCacheSaver.broadcast.SAVED");
		try {
			// MODE_PRIVATE replaces any earlier file of that name, so each save is a full snapshot
			// and not an append.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
			try {
				// Takes the same monitor as AudioCacheMap's synchronized methods, so no setter on
				// this instance runs during the loop.
				synchronized (cache) {
					out.writeInt(cache.items.size());
					for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
						out.writeUTF(entry.getKey());
						out.writeUTF(entry.getValue().path);
						out.writeBoolean(entry.getValue().cached);
						out.writeUTF(entry.getValue().state.name());
						out.writeInt(entry.getValue().progress);
					}
				}
			} finally {
				// close flushes the buffer, so a write failure that only shows up here still ends
				// in ERROR.
				out.close();
			}
		} catch (IOException e) {
			answer.setAction("com.fenviren.teloletmusik.AudioCacheSaver.broadcast.ERROR");
		}
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(answer);
	}
}
