/*
 * IntentService handles each intent on its worker thread, one at a time. The track source is
 * opened, a MediaStore audio row is inserted with a folder and flags chosen by type, the bytes are
 * streamed into it, and its uri becomes the default. Any exception turns the reply into ERROR, and
 * exactly one broadcast goes out per intent.
 */
package com.fenviren.teloletmusik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes AUDIO_ITEM the default sound of RINGTONE_TYPE (a RingtoneManager type): copies the track
 * (from the assets under AUDIO_FOLDER, or the cached copy of a remote track) into the public
 * folder for that kind of sound as a MediaStore entry marked as such, sets that entry as the
 * default, then broadcasts RINGTONE_SET, or ERROR with the failure's ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.fenviren.teloletmusik.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.fenviren.teloletmusik.SetRingtoneService.AUDIO_FOLDER");
		// A missing RINGTONE_TYPE means TYPE_RINGTONE.
		int type = intent.getIntExtra("com.fenviren.teloletmusik.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// The reply starts as success; only the catch below changes its action.
		Intent answer = new Intent("com.fenviren.teloletmusik.SetRingtoneService.RINGTONE_SET");
		try {
			InputStream in;
			if (item.isAsset()) {
				in = getAssets().open(item.getAssetPath(folder));
			} else {
				// A remote track needs a cached copy; without one, the FileNotFoundException
				// carries the title into the error message.
				String cached = AudioCacheMap.cachedPath(item.getUri());
				if (cached == null) {
					throw new FileNotFoundException(item.getTitle() + ": not in the cache");
				}
				in = new FileInputStream(cached);
			}
			ContentValues values = new ContentValues();
			// The display name is the last path segment of the track uri: a uri ending in
			// tracks/a.ogg gives a.ogg.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(item.getUri()).getName());
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			// Alarm and notification types each get their own public folder; any other value, not
			// only TYPE_RINGTONE, goes to the ringtones folder.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
			// For the three known types exactly one flag is true, and for any other value none is.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// The media store names the file in the public folder; the track is copied into it.
			OutputStream out = getContentResolver().openOutputStream(uri);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
				in.close();
			}
			// Reached only after the copy has finished, so the default is set to a fully written
			// entry.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (Exception e) {
			answer.setAction("com.fenviren.teloletmusik.SetRingtoneService.ERROR");
			answer.putExtra("com.fenviren.teloletmusik.extra.ERROR_MESSAGE", e.getMessage());
		}
		sendBroadcast(answer);
	}
}
