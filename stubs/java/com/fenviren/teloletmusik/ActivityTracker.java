// Stand-in for the screens' ads and analytics tracker: the real one gets each screen's lifecycle
// and puts an ad banner into its content layout. Here it shows nothing and sends nothing.
package com.fenviren.teloletmusik;

import android.app.Activity;
import android.widget.LinearLayout;

final class ActivityTracker {

	static void onCreate(final Activity activity, final LinearLayout contentLayout) {
	}

	static void onStart(final Activity activity) {
	}

	static void onRestart() {
	}

	static void onResume(final Activity activity) {
	}

	static void onPause(final Activity activity) {
	}

	static void onStop(final Activity activity) {
	}

	static void onDestroy(final Activity activity) {
	}

	static void onBackPressed(final Activity activity) {
	}
}
