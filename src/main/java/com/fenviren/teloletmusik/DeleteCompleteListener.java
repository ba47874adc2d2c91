/*
 * Finishes a DeleteFileTask run for one cached copy: a failed delete broadcasts an error naming
 * toPath, and a successful one marks fromUri uncached and READY, then broadcasts the deletion.
 */
package com.fenviren.teloletmusik;

/**
 * Ends AudioCacheService's deletion of a cached copy: the entry is no longer cached and DELETED is
 * broadcast, or, when the file couldn't be deleted, ERROR.
 */
final class DeleteCompleteListener {

	final AudioCacheService service;
	final String fromUri;
	final String toPath;

	DeleteCompleteListener(AudioCacheService service, String fromUri, String toPath) {
		this.service = service;
		this.fromUri = fromUri;
		this.toPath = toPath;
	}

	void onDeleteComplete(boolean deleted) {
		if (!deleted) {
			service.broadcastErrorMessage(toPath, "Could not delete " + toPath);
		} else if (service.cache != null) {
			// The cache is keyed by the source URI, not the local path, so both updates use
			// fromUri.
			service.cache.setCached(fromUri, false);
			service.cache.setStatus(fromUri, CacheState.READY);
			service.broadcastDeleted(fromUri, toPath);
		}
	}
}
