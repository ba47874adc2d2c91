/*
 * Implemented per request, so each caller can check its view still wants the image.
 */
package com.fenviren.teloletmusik;

import android.graphics.drawable.Drawable;

/**
 * Receives the drawable of an image request on the loader's handler thread.
 */
interface DrawableCallback {

	void onDrawableLoaded(Drawable drawable);
}
