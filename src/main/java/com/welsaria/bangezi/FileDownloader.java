/*
 * Downloads one request at a time on the IntentService worker thread. It connects, checks the
 * status and MIME type, streams the body to the target file, and broadcasts each stage locally
 * with the request's extras. Cancellation works through cancelledUris: onStartCommand adds a URI
 * on the main thread, and the worker removes it when it checks. A download of the same URI can
 * therefore be stopped while it waits or between chunks.
 */
package com.welsaria.bangezi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on its worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's URI, path and
 * cache name. A CANCEL for a URI stops its download whether it runs or waits; see onStartCommand.
 */
public class FileDownloader extends IntentService {

	private static final String CANCEL_ACTION = "com.welsaria.bangezi.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.welsaria.bangezi.FileDownloader.broadcast.";
	private static final String FROM_URI_EXTRA = "com.welsaria.bangezi.extra.FROM_URI";
	private static final String TO_PATH_EXTRA = "com.welsaria.bangezi.extra.TO_PATH";
	private static final String PROGRESS_BYTES_EXTRA = "com.welsaria.bangezi.extra.PROGRESS_BYTES";
	private static final String TOTAL_BYTES_EXTRA = "com.welsaria.bangezi.extra.TOTAL_BYTES";
	private static final String ERROR_MESSAGE_EXTRA = "com.welsaria.bangezi.extra.ERROR_MESSAGE";
	private static final String ACCEPT_HEADER_EXTRA = "com.welsaria.bangezi.extra.ACCEPT_HEADER";
	private static final String AUTOPLAY_EXTRA = "com.welsaria.bangezi.extra.AUTOPLAY";
	private static final String AUTOPLAY_INTENT_EXTRA = "com.welsaria.bangezi.extra.AUTOPLAY_INTENT";
	private static final String AUDIO_CACHE_FILENAME_EXTRA = "com.welsaria.bangezi.extra.AUDIO_CACHE_FILENAME";
	private static final String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.welsaria.bangezi.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * URIs whose download is to stop, added on the main thread and read on the worker thread.
	 */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs as soon as the intent arrives, before the queued intents ahead of it
		// are handled. This is what lets a cancel reach a running or waiting download. The cancel
		// intent is still queued afterwards.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelledUris.add(intent.getStringExtra(FROM_URI_EXTRA));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
		if (CANCEL_ACTION.equals(intent.getAction())) {
			// Every download queued before this cancel has been handled by now.
			cancelledUris.remove(fromUri);
			return;
		}
		final File file = new File(intent.getStringExtra(TO_PATH_EXTRA));
		HttpURLConnection connection = null;
		try {
			// A download that was cancelled while waiting answers CANCELLED without connecting.
			if (cancelledUris.remove(fromUri)) {
				send(answer(intent, "CANCELLED"));
				return;
			}
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			final String accept = intent.getStringExtra(ACCEPT_HEADER_EXTRA);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				error(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// A missing Content-Type becomes "null". "audio/mpeg; charset=x" becomes "audio/mpeg".
			final String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA);
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				error(intent, "Unacceptable MIME type " + mimeType);
				return;
			}
			// The length is -1 when the server does not send one, and that -1 is sent as
			// TOTAL_BYTES.
			final long total = connection.getContentLengthLong();
			// DOWNLOADING is sent only after the status and MIME checks pass.
			send(answer(intent, "DOWNLOADING"));
			file.getParentFile().mkdirs();
			boolean cancelled = false;
			long progress = 0;
			// Both streams are closed before the file is deleted or the result is sent.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[64 * 1024];
				for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
					// The mark is checked after each read and before that chunk is written. A
					// cancel therefore stops the download within one more chunk of up to 64 KiB.
					if (cancelledUris.remove(fromUri)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, read);
					progress += read;
					// One PROGRESS broadcast is sent for each chunk, with the running total. For
					// example, reads of 65536 and 10000 bytes report 65536 and then 75536.
					send(answer(intent, "PROGRESS").putExtra(PROGRESS_BYTES_EXTRA, progress).putExtra(TOTAL_BYTES_EXTRA, total));
				}
			}
			if (cancelled) {
				// A partial file is deleted, so a cancelled download leaves no file behind.
				file.delete();
				send(answer(intent, "CANCELLED"));
				return;
			}
			send(answer(intent, "DOWNLOADED"));
		} catch (final IOException e) {
			// Any I/O failure, including one while writing, removes the partial file before ERROR
			// is sent.
			file.delete();
			error(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void error(final Intent request, final String message) {
		send(answer(request, "ERROR").putExtra(ERROR_MESSAGE_EXTRA, message));
	}

	private void send(final Intent answer) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	/**
	 * @return The broadcast of what happened, with the request's URI, path, cache name and
	 * autoplay extras.
	 */
	private Intent answer(final Intent request, final String what) {
		// Every answer carries the request's extras, so a receiver can match the answer to its
		// request and act on autoplay without keeping its own state.
		final Intent intent = new Intent(BROADCAST_PREFIX + what).addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI_EXTRA, request.getStringExtra(FROM_URI_EXTRA));
		intent.putExtra(TO_PATH_EXTRA, request.getStringExtra(TO_PATH_EXTRA));
		intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, request.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA));
		intent.putExtra(AUTOPLAY_EXTRA, request.getBooleanExtra(AUTOPLAY_EXTRA, false));
		// The cast selects the Parcelable overload of putExtra for the generic getParcelableExtra
		// result.
		intent.putExtra(AUTOPLAY_INTENT_EXTRA, (android.os.Parcelable) request.getParcelableExtra(AUTOPLAY_INTENT_EXTRA));
		return intent;
	}
}
