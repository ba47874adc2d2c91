/*
 * Empties the image loader's shared request queue. Each request is answered from the bitmap cache
 * if it has the bitmap; otherwise the image is decoded from the app's assets, cached and
 * delivered. Results are never handed to callbacks here: they are posted to the loader's handler
 * as CachedDelivery or DrawableDelivery runnables.
 */
package com.fenviren.teloletmusik;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Asset image loader task.
 */
final class LoaderTask implements Runnable {
	// === VARIABLES ===

	/** Image loader. */
    final ImageLoader loader;

	// === PUBLIC METHODS ===
	/**
	 * Constructor.
	 */
    private LoaderTask(final ImageLoader imageLoader) {
		super();

		loader = imageLoader;
	}

	/**
	 * Package-visible constructor.
	 */
    LoaderTask(final ImageLoader imageLoader, final byte unused) {
		this(imageLoader);
	}

	/**
	 * Main processing method for the LoaderTask object.
	 */
    @Override
    public final void run() {
        // The lock on this instance lets only one thread at a time run the loop for this task.
        synchronized (this) {
			while (loader.requests.size() > 0) {
				final ImageRequest request = (ImageRequest) loader.requests
						.remove(0);
				// A null entry ends the whole run and leaves any later requests in the queue.
				if (request == null) {
                    final String resultStart = ImageLoader.TAG;
					return;
				}

				// Both checks matter: an entry can exist while its bitmap is null, and then the
				// image is decoded again.
				if (loader.cache.hasBitmap(request.path)
						&& loader.cache.getBitmap(request.path) != null) {
					loader.handler.post(new CachedDelivery(this, request));
				} else {
					Context context = null;
					if (loader.contextRef != null) {
						context = (Context) loader.contextRef.get();
					}

					// If the context reference is missing or cleared, the request is dropped
					// without any callback.
					if (context != null) {
						InputStream is = null;
						try {
                            final AssetManager assets = context.getResources().getAssets();
							is = assets.open(request.path);
							try {
                                final Bitmap bmp = BitmapDecoder.decode(is);
								if (bmp != null) {
									loader.cache.putBitmap(request.path, bmp);

                                    final Resources resources = context.getResources();
                                    final BitmapDrawable result = new BitmapDrawable(
											resources, bmp);
									loader.handler.post(new DrawableDelivery(
											this, request, result));
								}
							} finally {
								// The stream is closed whether or not decoding works. An
								// IOException from open or close only drops this request.
								is.close();
							}
                        } catch (final IOException e) {
							/* Ignore. */
						}
					}
				}
			}
		}
	}
}
