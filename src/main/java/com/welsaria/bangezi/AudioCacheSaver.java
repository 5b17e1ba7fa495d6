/*
 * Runs on the IntentService worker thread as a foreground service. It writes the map registered
 * under the given name to a private file of that name and broadcasts SAVED or ERROR locally with
 * the name. The service shows its notification in onCreate, before any request is handled.
 */
package com.welsaria.bangezi;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's file of that
 * name, and answers SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * The same extra names the file for AudioCacheLoader and its answers.
	 */
	static final String FILENAME_EXTRA = "com.welsaria.bangezi.extra.FILENAME";

	/**
	 * The foreground notification of the services that AudioCacheService starts with
	 * startForegroundService; apart from its download notification.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must call startForeground soon after.
	 */
	static void showForegroundNotification(final Service service) {
		// AudioCacheUpdater uses this helper too, so both services share notification id 2.
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		showForegroundNotification(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String name = intent.getStringExtra(FILENAME_EXTRA);
		final AudioCacheMap cache = AudioCacheService.getRegisteredCache(name);
		String action = "com.welsaria.bangezi.AudioCacheSaver.broadcast.ERROR";
		// When no map is registered, the answer is ERROR and the file is left as it was.
		if (cache != null) {
			// MODE_PRIVATE replaces the whole file, so an IOException midway can leave it
			// truncated while the answer is ERROR.
			try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
				cache.write(out);
				action = "com.welsaria.bangezi.AudioCacheSaver.broadcast.SAVED";
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(FILENAME_EXTRA, name));
	}
}
