/*
 * Tells whether the device's manufacturer string matches one name, compared case-insensitively.
 */
package com.fenviren.teloletmusik;

import android.os.Build;

/**
 * Checks of the device the app runs on.
 */
final class DeviceCheck {

	/**
	 * Amazon's Fire devices keep their own home screen images and let no app set the wallpaper.
	 * @return <code><b>true</b></code> on devices where apps cannot set the wallpaper.
	 */
	static boolean hasWallpaperRestriction() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}
}
