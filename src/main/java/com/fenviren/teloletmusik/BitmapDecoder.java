/*
 * Decodes with BitmapFactory's default options and full size. The caller keeps ownership of the
 * stream and closes it.
 */
package com.fenviren.teloletmusik;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Decodes the image loader's assets.
 */
final class BitmapDecoder {

	/**
	 * Decodes a stream into a bitmap.
	 * @return Bitmap, or null if the stream holds no image.
	 */
	static Bitmap decode(final InputStream is) {
		return BitmapFactory.decodeStream(is);
	}
}
