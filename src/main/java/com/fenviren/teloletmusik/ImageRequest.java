/*
 * Holder with final fields that ties an image path to its loader and to the callback for the
 * drawable.
 */
package com.fenviren.teloletmusik;

final class ImageRequest {

    final ImageLoader loader;
    final String path;
    final DrawableCallback callback;

	public ImageRequest(final ImageLoader loader, final String path,
			final DrawableCallback callback) {
		this.loader = loader;
		this.path = path;
		this.callback = callback;
	}
}
