/*
 * Both checks come from the one DeviceCheck test and always give opposite answers. The fallback
 * only shows a message; it never sets a wallpaper.
 */
package com.fenviren.teloletmusik;

import android.app.Activity;
import android.widget.Toast;

/**
 * What the gallery does where the "Set as" chooser cannot set a wallpaper. Where no app answers the
 * chooser, the gallery sets the wallpaper itself, except on the devices where apps cannot set it
 * (see DeviceCheck): there the user is told.
 */
final class ChooserFallback {

	/**
	 * @return <code><b>true</b></code> if a photo sent to the "Set as" chooser can become the
	 *         wallpaper.
	 */
	static boolean isWallpaperSupported() {
		return !DeviceCheck.hasWallpaperRestriction();
	}

	/**
	 * @return <code><b>true</b></code> if, with no app answering the chooser, nothing can set the
	 *         wallpaper either.
	 */
	static boolean isChooserMissing() {
		return DeviceCheck.hasWallpaperRestriction();
	}

	/**
	 * Tells the user that the photo could not become the wallpaper.
	 */
	static void showChooserFallback(final Activity activity) {
		// Shows a long toast with the failed_to_set_wallpaper string, using the activity as the
		// toast's context.
		Toast.makeText(activity, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
	}
}
