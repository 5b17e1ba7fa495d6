/*
 * An AsyncTask that deletes files in doInBackground and reports a single success flag to the
 * callback in onPostExecute, on the main thread.
 */
package com.welsaria.bangezi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the callback whether all went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface FileDeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(final FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean success = true;
		for (String path : paths) {
			// &= does not short-circuit, so every path is tried even after a failure. With no
			// paths the result is true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		callback.onDeleteResult(success);
	}
}
