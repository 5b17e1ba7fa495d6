/*
 * Runs one request at a time on the IntentService worker thread. It opens the named private file,
 * finds the cache map registered under that name or creates and registers one, fills the map from
 * the file, and broadcasts the outcome locally. The MERGE_AND_DELETE flag is only echoed back in
 * the answer.
 */
package com.welsaria.bangezi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file named FILENAME into the map registered under that name, registering a new
 * one when there is none, and answers LOADED, FILE_NOT_FOUND or ERROR with the name and the
 * MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

	private static final String MERGE_AND_DELETE_EXTRA = "com.welsaria.bangezi.extra.MERGE_AND_DELETE";

	private static final String BROADCAST_PREFIX = "com.welsaria.bangezi.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String name = intent.getStringExtra(AudioCacheSaver.FILENAME_EXTRA);
		String result = "LOADED";
		// The file is opened before the registry is touched, so a missing file registers nothing.
		// FileNotFoundException is a subclass of IOException, so it has to be caught first to give
		// FILE_NOT_FOUND.
		try (InputStream in = openFileInput(name)) {
			AudioCacheMap cache = AudioCacheService.getRegisteredCache(name);
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				AudioCacheService.registerCache(name, cache);
			}
			// Items are added to whatever the map already holds. If reading fails partway, the
			// items read so far stay in the registered map and the answer is ERROR.
			cache.read(in);
		} catch (final FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (final IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheSaver.FILENAME_EXTRA, name)
				.putExtra(MERGE_AND_DELETE_EXTRA, intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)));
	}
}
