/*
 * Deletes every given path on a background thread and passes one combined result to a
 * DeleteCompleteListener on the main thread.
 */
package com.fenviren.teloletmusik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the UI thread, then tells its listener whether all of
 * them are gone.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	private final DeleteCompleteListener listener;

	DeleteFileTask(DeleteCompleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// The non-short-circuit &= tries every path even after a failure; one failed delete
			// makes the result false, and no paths leaves it true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onDeleteComplete(deleted);
	}
}
