// Stand-in for the analytics library's start-up, which the About box runs before it hides the
// analytics notice. Here nothing is started.
package com.fenviren.teloletmusik;

final class AnalyticsHelper {

	static void init() {
	}
}
