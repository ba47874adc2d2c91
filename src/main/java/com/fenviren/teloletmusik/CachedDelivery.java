/*
 * Looks up the request's path in the loader's bitmap cache and hands the bitmap to the request's
 * callback as a BitmapDrawable.
 */
package com.fenviren.teloletmusik;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

final class CachedDelivery implements Runnable {

    final LoaderTask loaderTask;
    final ImageRequest request;

	CachedDelivery(final LoaderTask task, final ImageRequest request) {
		loaderTask = task;
		this.request = request;
	}

	@Override
	public final void run() {
		if (request.callback != null) {
            final Bitmap bitmap = loaderTask.loader.cache.getBitmap(request.path);
			// The lookup runs again when this task runs, so nothing is delivered if it now returns
			// null.
			if (bitmap != null) {
				request.callback.onDrawableLoaded(new BitmapDrawable(bitmap));
			}
		}
	}
}
