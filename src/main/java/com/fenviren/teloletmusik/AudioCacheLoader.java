/*
 * Runs on the IntentService worker thread. It fills a fresh AudioCacheMap from the file, then
 * replies with that map attached, whatever the outcome.
 */
package com.fenviren.teloletmusik;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the app's private file FILENAME (an empty
 * one when there is no such file yet) and broadcasts it as LOADED, or ERROR, with the FILENAME.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = new AudioCacheMap();
		Intent answer = new Intent("com.fenviren.teloletmusik.AudioCacheLoader.broadcast.LOADED");
		try {
			// openFileInput throws FileNotFoundException when the file is missing; that is caught
			// below, so the reply stays LOADED with an empty map.
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			try {
				// The record count comes first. Each record is then uri, path, cached flag, state
				// name and progress, the order AudioCacheSaver writes. A count of zero or less
				// reads nothing.
				for (int count = in.readInt(); count > 0; count--) {
					String fromUri = in.readUTF();
					cache.setPath(fromUri, in.readUTF());
					cache.setCached(fromUri, in.readBoolean());
					cache.setStatus(fromUri, CacheState.valueOf(in.readUTF()));
					cache.setProgress(fromUri, in.readInt());
				}
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// nothing saved under this name yet: the cache starts empty
		} catch (IOException e) {
			// On a read error the entries read so far still travel in the reply, now under ERROR.
			answer.setAction("com.fenviren.teloletmusik.AudioCacheLoader.broadcast.ERROR");
		}
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		answer.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
		sendBroadcast(answer);
	}
}
