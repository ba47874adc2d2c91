/*
 * Static helpers that every screen calls to read its manifest theme and set up its
 * ActionBarSherlock action bar. getThemeId finds the style resource. applyTheme lays that style
 * over the activity's theme, sets the title and then calls updateActionBar, which resolves the
 * theme's actionBarStyle and copies that style's background onto the bar. handleOptionsItem serves
 * the shared home and about menu items; about goes through DIALOG_ABOUT, an id each screen's
 * onCreateDialog must answer.
 */
package com.fenviren.teloletmusik;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' action bar and theme: the theme each screen is given in the manifest, the action
 * bar's title, logo, home-as-up and background, and the options every screen hands on to it
 * (about and home).
 */
final class ActionBarHelper {
	// === CONSTANTS ===

	/** Dialog id of the About box in every screen's onCreateDialog. */
	static final int DIALOG_ABOUT = 0;

	// === PUBLIC METHODS ===

	/**
	 * Gets the theme the manifest gives the activity (or, for any other context, the application).
	 * @return Style resource id, 0 if none is given.
	 */
	static int getThemeId(final Context context) {
		// Only an activity has a component of its own to look up; any other context goes straight
		// to the application's theme.
		if (context instanceof Activity) {
			try {
				// getThemeResource already falls back to the application's theme when the activity
				// sets none, so the catch below is reached only when the component can't be found.
				return context.getPackageManager().getActivityInfo(
						((Activity) context).getComponentName(), 0).getThemeResource();
			} catch (final PackageManager.NameNotFoundException ignore) {
				/* Falls back to the application's theme. */
			}
		}
		return context.getApplicationInfo().theme;
	}

	/**
	 * Gets the name of the activity's theme.
	 * @return Style name, or null when the manifest gives none.
	 */
	static String resolveTheme(final Activity activity) {
		final int themeId = getThemeId(activity);
		// A theme id of 0 short-circuits to null, since there is no resource entry to name.
		return themeId != 0 ? activity.getResources().getResourceEntryName(themeId) : null;
	}

	/**
	 * Gets the title a screen shows under the theme: its label, or the application's label when it
	 * has none.
	 */
	static String getDisplayName(final Context context, final int themeId) {
		if (context instanceof Activity) {
			// The activity's title is whatever was set on it, or its manifest label; themeId plays
			// no part in either branch.
			return ((Activity) context).getTitle().toString();
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * Sets up the action bar's home area.
	 * @param useLogo Whether the logo is shown in place of the icon.
	 * @param homeAsUp Whether the home area shows the up caret and answers taps.
	 */
	static void configure(final ActionBar actionBar, final boolean useLogo, final boolean homeAsUp) {
		// The title is always shown. The up caret and home taps are switched together, so the
		// caret never shows on a home area that ignores taps.
		actionBar.setDisplayUseLogoEnabled(useLogo);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		actionBar.setHomeButtonEnabled(homeAsUp);
	}

	/**
	 * Applies the theme to the activity (views and dialogs made from now on take it) and to its
	 * action bar: the screen's title and the theme's action bar background.
	 */
	static void applyTheme(final Activity activity, final ActionBar actionBar, final int themeId) {
		if (themeId != 0) {
			// force set to true lets the style's values override ones the current theme already
			// holds.
			activity.getTheme().applyStyle(themeId, true);
		}
		actionBar.setTitle(getDisplayName(activity, themeId));
		updateActionBar(actionBar, themeId);
	}

	/**
	 * Gives the action bar the background of the theme's action bar style again (screens call this
	 * on every start).
	 */
	static void updateActionBar(final ActionBar actionBar, final int themeId) {
		// A missing bar or a theme of 0 leaves the current background as it is.
		if (actionBar == null || themeId == 0) {
			return;
		}
		final Context context = actionBar.getThemedContext();
		// Resolved through the bar's themed context, so the attribute is looked up in the theme
		// the bar is built with.
		final TypedArray theme = context.obtainStyledAttributes(themeId,
				new int[] { com.actionbarsherlock.R.attr.actionBarStyle });
		final int styleId = theme.getResourceId(0, 0);
		// Recycled once the style id has been read, before the second lookup.
		theme.recycle();
		if (styleId != 0) {
			// The native action bar (Android 4.0 on) reads android:background, ActionBarSherlock's
			// own one its background attribute.
			final TypedArray style = context.obtainStyledAttributes(styleId, new int[] {
					android.R.attr.background, com.actionbarsherlock.R.attr.background });
			// Index 0 is android:background and index 1 the library's attribute; the native one
			// wins when both are set. If neither is set, getDrawable gives null and the bar keeps
			// its current background.
			final Drawable background = style.getDrawable(style.hasValue(0) ? 0 : 1);
			style.recycle();
			if (background != null) {
				actionBar.setBackgroundDrawable(background);
			}
		}
	}

	/**
	 * Handles the options every screen shares: home (leaves the screen, which is a launcher entry
	 * of its own) and about (shows the About box).
	 * @return <code><b>true</b></code> if the item was handled.
	 */
	static boolean handleOptionsItem(final Activity activity, final MenuItem item) {
		// android.R.id.home is the id reported for a tap on the home area, which configure enables
		// only when homeAsUp is true.
		switch (item.getItemId()) {
			case android.R.id.home:
				activity.finish();
				return true;
			case R.id.about:
				activity.showDialog(DIALOG_ABOUT);
				return true;
			default:
				return false;
		}
	}
}
