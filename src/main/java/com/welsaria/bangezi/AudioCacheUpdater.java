/*
 * Handles only SET_DOWNLOADED, one request at a time on the IntentService worker thread. It marks
 * the key as cached and DOWNLOADED at the given path, in the registered map or else in a map read
 * from the cache file, then rewrites that file. Its broadcast carries every extra of the request,
 * so receivers get back the key, path and cache name.
 */
package com.welsaria.bangezi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY cached and DOWNLOADED at PATH in the cache named
 * AUDIO_CACHE_FILENAME (the registered map, else the one in its file), writes that cache's file
 * and answers SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String SET_DOWNLOADED_ACTION = "com.welsaria.bangezi.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String AUDIO_CACHE_FILENAME_EXTRA = "com.welsaria.bangezi.extra.AUDIO_CACHE_FILENAME";
	private static final String KEY_EXTRA = "com.welsaria.bangezi.extra.KEY";
	private static final String PATH_EXTRA = "com.welsaria.bangezi.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.showForegroundNotification(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (!SET_DOWNLOADED_ACTION.equals(intent.getAction())) {
			return;
		}
		final String name = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
		final String key = intent.getStringExtra(KEY_EXTRA);
		String result = "SAVED";
		try {
			AudioCacheMap cache = AudioCacheService.getRegisteredCache(name);
			if (cache == null) {
				// This map is never registered, so only the file records the change. A file that
				// does not exist yet leaves the map empty, and the file is then created by the
				// write below.
				cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				try (InputStream in = openFileInput(name)) {
					cache.read(in);
				} catch (final FileNotFoundException e) {
					// a cache that was never saved starts empty
				}
			}
			// Each setter creates the item when it is missing. A key the map never held is added
			// as cached and DOWNLOADED.
			cache.setItemPath(key, intent.getStringExtra(PATH_EXTRA));
			cache.setItemCached(key, true);
			// setItemStatus notifies the map's status listener, which the temporary map never has.
			cache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			// The whole map is written, not just this item.
			try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
				cache.write(out);
			}
		} catch (final IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		final Intent answer = new Intent("com.welsaria.bangezi.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies all of the request's extras, including KEY and PATH, into the answer.
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
