// Stand-in for the ads and analytics set-up a screen runs at the end of onCreate. Here nothing is
// set up.
package com.fenviren.teloletmusik;

import android.app.Activity;

final class AppSetup {

	static void setup(final Activity activity) {
	}
}
