/*
 * Checks on a new worker thread that an AudioItem's location answers an HTTP request with status
 * 200 and an audio content type. The result, either a TrackResult or an error message with its
 * code, is posted through a main-looper Handler, so the listener runs on the main thread. Each
 * call to load starts one request.
 */
package com.welsaria.bangezi;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks for an item's location over HTTP on a worker thread and tells the listener on the main
 * thread whether it answers with audio.
 */
final class TrackLoader {

	/** No answer came. */
	static final int NO_RESPONSE = -1;

	/** The answer is not audio. */
	static final int NOT_AUDIO = -3;

	interface Listener {
		void onLoaded(TrackResult track);

		/**
		 * @param responseCode NO_RESPONSE, NOT_AUDIO, or the HTTP code of an answer other than OK.
		 */
		void onError(String message, int responseCode);
	}

	private final AudioItem item;

	private final Listener listener;

	/**
	 * Bound to the main looper, whichever thread builds the loader.
	 */
	private final Handler mainThread = new Handler(Looper.getMainLooper());

	TrackLoader(final AudioItem item, final Listener listener) {
		this.item = item;
		this.listener = listener;
	}

	void load() {
		// PlayerTest waits on this thread name to know that the loads have finished.
		new Thread(this::run, "TrackLoader").start();
	}

	private void run() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(item.location).openConnection();
			connection.setRequestProperty("Accept", "audio/*");
			// Sends the request. A refused connection or any other IOException from here on is
			// reported as NO_RESPONSE.
			final int code = connection.getResponseCode();
			// Parameters are cut off, so "audio/mpeg; charset=x" gives "audio/mpeg". A missing
			// header becomes the text "null" and so fails the audio check.
			final String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
			// The status is checked first, so a 404 with an audio type is still reported with code
			// 404.
			if (code != HttpURLConnection.HTTP_OK) {
				error("HTTP " + code + " " + connection.getResponseMessage(), code);
			} else if (!mimeType.startsWith("audio/")) {
				error(item.location + " is not audio but " + mimeType, NOT_AUDIO);
			} else {
				final TrackResult track = new TrackResult(item.location);
				mainThread.post(() -> listener.onLoaded(track));
			}
		} catch (final IOException e) {
			error(e.toString(), NO_RESPONSE);
		} finally {
			// Runs however the try ends.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void error(final String message, final int responseCode) {
		mainThread.post(() -> listener.onError(message, responseCode));
	}
}
