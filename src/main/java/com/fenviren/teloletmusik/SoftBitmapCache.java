package com.fenviren.teloletmusik;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Bitmap cache based on SoftReferences.
 */
public final class SoftBitmapCache implements BitmapCache {
	// === VARIABLES ===

	/** Bitmap references. */
	private final HashMap bitmaps = new HashMap();

	// === PUBLIC METHODS ===

	/**
	 * Gets a bitmap from the cache.
	 * 
	 * @param id
	 *            ID.
	 * @return Bitmap.
	 */
	@Override
	public final Bitmap getBitmap(final String id) {
		// Callers must check hasBitmap first, since an id that was never stored has no reference
		// to read here. A stored id can still give null once its soft reference is cleared.
		return (Bitmap) ((SoftReference) bitmaps.get(id)).get();
	}

	/**
	 * Stores a bitmap in the cache.
	 * 
	 * @param id
	 *            ID.
	 * @param bitmap
	 *            Bitmap.
	 */
	@Override
	public final void putBitmap(final String id, final Bitmap bitmap) {
		// Storing the same id again replaces the earlier reference.
		bitmaps.put(id, new SoftReference(bitmap));
	}

	/**
	 * Determines if the cache has a bitmap.
	 * 
	 * @param id
	 *            ID.
	 * @return <code><b>true</b></code> if the cache has a bitmap,
	 *         <code><b>false</b></code> otherwise.
	 */
	@Override
	public final boolean hasBitmap(final String id) {
		// Stays true after the bitmap is reclaimed, so getBitmap may still return null.
		return bitmaps.containsKey(id);
	}
}
