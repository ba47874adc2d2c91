/*
 * Stores and looks up decoded bitmaps by a string id.
 */
package com.fenviren.teloletmusik;

import android.graphics.Bitmap;

/**
 * Bitmap cache of the image loader, keyed by asset path.
 */
interface BitmapCache {

	Bitmap getBitmap(String id);

	void putBitmap(String id, Bitmap bitmap);

	boolean hasBitmap(String id);
}
