/*
 * Passes a drawable that was decoded earlier to the request's callback, and is skipped when the
 * request has no callback.
 */
package com.fenviren.teloletmusik;

import android.graphics.drawable.BitmapDrawable;

final class DrawableDelivery implements Runnable {

    final LoaderTask loaderTask;
    final ImageRequest request;
    final BitmapDrawable drawable;

	DrawableDelivery(final LoaderTask task, final ImageRequest request,
			final BitmapDrawable drawable) {
		loaderTask = task;
		this.request = request;
		this.drawable = drawable;
	}

	@Override
	public final void run() {
		if (request.callback != null) {
			request.callback.onDrawableLoaded(drawable);
		}
	}
}
