/*
 * Queued downloads run one at a time on the IntentService worker thread, while cancel requests are
 * read on the main thread as they arrive. The two threads share downloadingUri and cancelled,
 * which are volatile for that reason. Each request's status is broadcast with its source URI,
 * target path and autoplay flag copied from the request, so receivers can match the outcome to the
 * request they sent.
 */
package com.fenviren.teloletmusik;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, sending the ACCEPT_HEADER it is
 * given and refusing a reply whose type is in UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. CANCEL stops the running
 * download of its FROM_URI at once, rather than waiting in the queue behind it.
 */
public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.fenviren.teloletmusik.FileDownloader.action.CANCEL";
	public static final String BROADCAST_DOWNLOADING = "com.fenviren.teloletmusik.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.fenviren.teloletmusik.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.fenviren.teloletmusik.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.fenviren.teloletmusik.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_ACCEPT_HEADER = "com.fenviren.teloletmusik.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fenviren.teloletmusik.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Set only while a request is being handled, and cleared in its finally block, so a CANCEL
	 * that arrives later matches nothing.
	 */
	private volatile String downloadingUri;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent is delivered. The flag can
		// therefore be raised while onHandleIntent is still copying bytes. A CANCEL whose URI is
		// only waiting in the queue sets nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && downloadingUri != null
				&& downloadingUri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
			cancelled = true;
		}
		// CANCEL is queued too, as a request that does nothing, so that the service stops once
		// its queue is empty.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		downloadingUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		// Reset per request so that a cancel meant for an earlier download does not stop this one.
		cancelled = false;
		broadcast(BROADCAST_DOWNLOADING, intent, null);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(downloadingUri).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any status other than 200 goes to the catch below, which deletes the partial file
			// and broadcasts ERROR with the code and message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + type);
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				// The flag is checked before each read, so a cancel takes effect after at most one
				// more 8192-byte chunk.
				while (!cancelled && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
				in.close();
			}
			// A cancelled download leaves no partial file behind.
			if (cancelled) {
				file.delete();
				broadcast(BROADCAST_CANCELLED, intent, null);
			} else {
				broadcast(BROADCAST_DOWNLOADED, intent, null);
			}
		} catch (IOException e) {
			file.delete();
			broadcast(BROADCAST_ERROR, intent, e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			downloadingUri = null;
		}
	}

	/**
	 * errorMessage is null for every broadcast except ERROR.
	 */
	private void broadcast(String action, Intent request, String errorMessage) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}
}
