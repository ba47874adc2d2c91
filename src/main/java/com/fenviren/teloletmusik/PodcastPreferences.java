/*
 * Returns STREAM whatever the context, so every caller gets the stream player type.
 */
package com.fenviren.teloletmusik;

import android.content.Context;

/**
 * The template's playback settings, fixed: the screens ask on every start for the player type,
 * and the one the service has is the stream player.
 */
final class PodcastPreferences {

	static StreamType getStreamType(final Context context) {
		return StreamType.STREAM;
	}
}
