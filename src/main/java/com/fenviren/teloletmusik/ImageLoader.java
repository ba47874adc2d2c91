/*
 * Each load call appends a request to a synchronized list and starts a new thread running the same
 * LoaderTask, which takes requests from the front. Results reach callbacks through a handler on
 * the main looper, with decoded bitmaps shared through the soft cache.
 */
package com.fenviren.teloletmusik;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads images from the app's assets off the main thread and hands them, as drawables, to each
 * request's callback on the main thread. Decoded bitmaps are kept in a soft cache.
 */
final class ImageLoader {
	// === CONSTANTS ===

	static final String TAG = "ImageLoader";

	// === VARIABLES ===

	/** Pending requests, taken from the front by the loader task. */
	final List requests = Collections.synchronizedList(new ArrayList());

	/** Decoded bitmaps by asset path. */
	final BitmapCache cache = new SoftBitmapCache();

	/** Delivers the results on the main thread. */
	final Handler handler = new Handler(Looper.getMainLooper());

	/** The context whose assets are read; the loader does not keep it alive. */
	final WeakReference contextRef;

	/** The one task that drains the requests; its runs do not overlap. */
	private final LoaderTask task = new LoaderTask(this, (byte) 0);

	// === PUBLIC METHODS ===

	ImageLoader(final Context context) {
		// A weak reference only, so a screen that has gone can be collected while loads are
		// pending.
		contextRef = new WeakReference(context);
	}

	/**
	 * Queues the asset at path and starts a run of the loader task.
	 */
	final void load(final String path, final DrawableCallback callback) {
		requests.add(new ImageRequest(this, path, callback));
		// A thread is started for every request, even when one is already draining the queue.
		new Thread(task, TAG).start();
	}
}
