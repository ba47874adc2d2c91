/*
 * Each setting is a constant, so every check of one gives the same answer on every run.
 */
package com.fenviren.teloletmusik;

/**
 * The template's cache settings, fixed: caching is on, copies whose file is there stay marked
 * cached, and a queued track is downloaded by its own request only, never again by a list pass.
 */
final class CachePreferences {

	static boolean isCacheEnabled() {
		return true;
	}

	static boolean keepCached() {
		return true;
	}

	static boolean isAutoDownload() {
		return false;
	}
}
