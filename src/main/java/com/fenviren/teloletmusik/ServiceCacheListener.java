/*
 * Each change is broadcast first and then passed to service.listener. The listener is read on
 * every call, so one set or cleared later takes effect at once, and with none set only the
 * broadcast goes out.
 */
package com.fenviren.teloletmusik;

/**
 * Passes the state changes of AudioCacheService's cache on as its STATUS_CHANGE broadcast and to
 * the listener set on the service.
 */
final class ServiceCacheListener implements CacheListener {

	final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String fromUri, CacheState status) {
		service.broadcastStatus(fromUri, status);
		if (service.listener != null) {
			service.listener.onStatusChanged(fromUri, status);
		}
	}
}
