/*
 * Runs an Android service that owns the current AudioCacheMap of downloaded audio items and
 * coordinates helper services that download (FileDownloader), save (AudioCacheSaver), load
 * (AudioCacheLoader) and update other saved caches (AudioCacheUpdater). Requests come in through
 * the AudioCacheApi methods or start-command intents and go out as service intents. Results come
 * back as local broadcasts to four receivers registered in onCreate, which update the map and send
 * this service's own local events. currentFileName names the map in use, loadingFileName and
 * savingFileName hold the one load and one save in flight so stale results are ignored, and
 * pendingDownloads with activeDownloads decide when the foreground notification ends and the map
 * is saved. onCreate must run first because it sets the broadcaster that every broadcast helper
 * uses.
 */
package com.welsaria.bangezi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Local broadcast actions this service sends to its own listeners; each carries the URI/path,
	 * filename, status or error extras declared below.
	 */
	private static final String ALREADY_IN_CACHE_ACTION = "com.welsaria.bangezi.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String DOWNLOADING_ACTION = "com.welsaria.bangezi.AudioCache.broadcast.DOWNLOADING";
	private static final String DOWNLOADED_ACTION = "com.welsaria.bangezi.AudioCache.broadcast.DOWNLOADED";
	private static final String CANCELLED_ACTION = "com.welsaria.bangezi.AudioCache.broadcast.CANCELLED";
	private static final String SAVED_ACTION = "com.welsaria.bangezi.AudioCache.broadcast.SAVED";
	private static final String STATUS_CHANGE_ACTION = "com.welsaria.bangezi.AudioCache.broadcast.STATUS_CHANGE";
	private static final String DELETED_ACTION = "com.welsaria.bangezi.AudioCache.broadcast.DELETED";
	private static final String LOADED_ACTION = "com.welsaria.bangezi.AudioCache.broadcast.LOADED";
	private static final String ERROR_ACTION = "com.welsaria.bangezi.AudioCache.broadcast.ERROR";

	/**
	 * Actions accepted by onStartCommand; START and SET_ITEM are accepted but do nothing there.
	 */
	private static final String START_ACTION = "com.welsaria.bangezi.AudioCache.action.START";
	private static final String SAVE_CACHE_ACTION = "com.welsaria.bangezi.AudioCache.action.SAVE_CACHE";
	private static final String LOAD_CACHE_ACTION = "com.welsaria.bangezi.AudioCache.action.LOAD_CACHE";
	private static final String SET_ITEM_ACTION = "com.welsaria.bangezi.AudioCache.action.SET_ITEM";
	private static final String DOWNLOAD_ACTION = "com.welsaria.bangezi.AudioCache.action.DOWNLOAD";
	private static final String DELETE_ACTION = "com.welsaria.bangezi.AudioCache.action.DELETE";

	/**
	 * FROM_URI_EXTRA and FILE_DOWNLOADER_FROM_URI_EXTRA hold the same string, as do the TO_PATH,
	 * OVERWRITE, ERROR_MESSAGE and FILENAME pairs, so one extra is read by both this service and
	 * the helper that receives the intent.
	 */
	private static final String FROM_URI_EXTRA = "com.welsaria.bangezi.extra.FROM_URI";
	private static final String TO_PATH_EXTRA = "com.welsaria.bangezi.extra.TO_PATH";
	private static final String OVERWRITE_EXTRA = "com.welsaria.bangezi.extra.OVERWRITE";
	private static final String ONLY_IF_CHANGED_EXTRA = "com.welsaria.bangezi.extra.ONLY_IF_CHANGED";
	private static final String STATUS_EXTRA = "com.welsaria.bangezi.extra.STATUS";
	private static final String FILENAME_EXTRA = "com.welsaria.bangezi.extra.FILENAME";
	private static final String FILE_EXTRA = "com.welsaria.bangezi.extra.FILE";
	private static final String ERROR_MESSAGE_EXTRA = "com.welsaria.bangezi.extra.ERROR_MESSAGE";

	/**
	 * Actions exchanged with FileDownloader: the first five arrive as broadcasts handled by
	 * FileDownloaderReceiver, and CANCEL is sent to it by cancelDownload.
	 */
	private static final String FILE_DOWNLOADER_DOWNLOADED_ACTION = "com.welsaria.bangezi.FileDownloader.broadcast.DOWNLOADED";
	private static final String FILE_DOWNLOADER_DOWNLOADING_ACTION = "com.welsaria.bangezi.FileDownloader.broadcast.DOWNLOADING";
	private static final String FILE_DOWNLOADER_PROGRESS_ACTION = "com.welsaria.bangezi.FileDownloader.broadcast.PROGRESS";
	private static final String FILE_DOWNLOADER_CANCELLED_ACTION = "com.welsaria.bangezi.FileDownloader.broadcast.CANCELLED";
	private static final String FILE_DOWNLOADER_ERROR_ACTION = "com.welsaria.bangezi.FileDownloader.broadcast.ERROR";
	private static final String FILE_DOWNLOADER_CANCEL_ACTION = "com.welsaria.bangezi.FileDownloader.action.CANCEL";

	private static final String FILE_DOWNLOADER_FROM_URI_EXTRA = "com.welsaria.bangezi.extra.FROM_URI";
	private static final String FILE_DOWNLOADER_TO_PATH_EXTRA = "com.welsaria.bangezi.extra.TO_PATH";
	private static final String FILE_DOWNLOADER_PROGRESS_BYTES_EXTRA = "com.welsaria.bangezi.extra.PROGRESS_BYTES";
	private static final String FILE_DOWNLOADER_TOTAL_BYTES_EXTRA = "com.welsaria.bangezi.extra.TOTAL_BYTES";
	private static final String FILE_DOWNLOADER_ERROR_MESSAGE_EXTRA = "com.welsaria.bangezi.extra.ERROR_MESSAGE";
	private static final String FILE_DOWNLOADER_ACCEPT_HEADER_EXTRA = "com.welsaria.bangezi.extra.ACCEPT_HEADER";
	private static final String FILE_DOWNLOADER_AUTOPLAY_EXTRA = "com.welsaria.bangezi.extra.AUTOPLAY";
	private static final String FILE_DOWNLOADER_AUTOPLAY_INTENT_EXTRA = "com.welsaria.bangezi.extra.AUTOPLAY_INTENT";
	private static final String FILE_DOWNLOADER_TIMESTAMP_EXTRA = "com.welsaria.bangezi.extra.TIMESTAMP";
	private static final String FILE_DOWNLOADER_AUDIO_CACHE_FILENAME_EXTRA = "com.welsaria.bangezi.extra.AUDIO_CACHE_FILENAME";
	private static final String FILE_DOWNLOADER_OVERWRITE_EXTRA = "com.welsaria.bangezi.extra.OVERWRITE";
	private static final String FILE_DOWNLOADER_UNACCEPTABLE_MIMETYPES = "com.welsaria.bangezi.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Broadcasts from AudioCacheSaver, matched against savingFileName by AudioCacheSaverReceiver.
	 */
	private static final String AUDIO_CACHE_SAVER_SAVED_ACTION = "com.welsaria.bangezi.AudioCacheSaver.broadcast.SAVED";
	private static final String AUDIO_CACHE_SAVER_CANCELLED_ACTION = "com.welsaria.bangezi.AudioCacheSaver.broadcast.CANCELLED";
	private static final String AUDIO_CACHE_SAVER_ERROR_ACTION = "com.welsaria.bangezi.AudioCacheSaver.broadcast.ERROR";
	private static final String AUDIO_CACHE_SAVER_FILENAME_EXTRA = "com.welsaria.bangezi.extra.FILENAME";

	/**
	 * Broadcasts from AudioCacheLoader; the MERGE_AND_DELETE extra, set by requestLoad, chooses
	 * how AudioCacheLoaderReceiver handles each one.
	 */
	private static final String AUDIO_CACHE_LOADER_LOADED_ACTION = "com.welsaria.bangezi.AudioCacheLoader.broadcast.LOADED";
	private static final String AUDIO_CACHE_LOADER_CANCELLED_ACTION = "com.welsaria.bangezi.AudioCacheLoader.broadcast.CANCELLED";
	private static final String AUDIO_CACHE_LOADER_FILE_NOT_FOUND_ACTION = "com.welsaria.bangezi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String AUDIO_CACHE_LOADER_ERROR_ACTION = "com.welsaria.bangezi.AudioCacheLoader.broadcast.ERROR";
	private static final String AUDIO_CACHE_LOADER_FILENAME_EXTRA = "com.welsaria.bangezi.extra.FILENAME";
	private static final String AUDIO_CACHE_LOADER_MERGE_AND_DELETE_EXTRA = "com.welsaria.bangezi.extra.MERGE_AND_DELETE";

	/**
	 * SET_DOWNLOADED is sent to AudioCacheUpdater for downloads that finish for a cache other than
	 * the current one; its replies are handled by AudioCacheUpdaterReceiver.
	 */
	private static final String AUDIO_CACHE_UPDATER_SET_DOWNLOADED_ACTION = "com.welsaria.bangezi.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String AUDIO_CACHE_UPDATER_SAVED_ACTION = "com.welsaria.bangezi.AudioCacheUpdater.broadcast.SAVED";
	private static final String AUDIO_CACHE_UPDATER_CANCELLED_ACTION = "com.welsaria.bangezi.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String AUDIO_CACHE_UPDATER_ERROR_ACTION = "com.welsaria.bangezi.AudioCacheUpdater.broadcast.ERROR";
	private static final String AUDIO_CACHE_UPDATER_KEY_EXTRA = "com.welsaria.bangezi.extra.KEY";
	private static final String AUDIO_CACHE_UPDATER_PATH_EXTRA = "com.welsaria.bangezi.extra.PATH";

	/**
	 * Static so it outlives any one service instance; created lazily as a ConcurrentHashMap by the
	 * first registerCache call, and null until then.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry = null;
	private static final String AUDIO_CACHE_SERVICE_PREFS = "AudioCacheService";
	/**
	 * SharedPreferences key prefix: markNotFound stores true under prefix plus cache name, and
	 * requestLoad skips any name stored this way.
	 */
	private static final String NOTFOUND_KEY_PREFIX = "notfound_";
	/**
	 * Passed as the size argument to every AudioCacheMap this service creates.
	 */
	private static final int MINIMUM_CACHE_SIZE = 1024;
	private NotificationCompat.Builder notificationBuilder = null;
	private NotificationManager notificationManager = null;
	/**
	 * lastSaveTime and lastActivityTime are wall-clock milliseconds compared by hasUnsavedChanges;
	 * activity is stamped on each status change and after loads.
	 */
	private long lastSaveTime = 0;
	private long lastActivityTime = 0;
	/**
	 * Raised once per shown foreground notification and lowered by each end event of a pending
	 * download; clamped at zero, where the map is saved and the notification removed.
	 */
	private int activeDownloads = 0;
	/**
	 * Name of the save in flight, or "" when none; startSaver refuses a second save of the same
	 * name, and only results for this name are accepted.
	 */
	private String savingFileName = "";
	/**
	 * Name of the non-merge load in flight, or "" when none; startLoader refuses a repeat and the
	 * loader receiver ignores results for other names.
	 */
	private String loadingFileName = "";
	/**
	 * Name the current map is registered and saved under, and the tag put on each download request
	 * so results can be matched back to it.
	 */
	private String currentFileName = "";
	/**
	 * A load deferred until a save ends: whenever the saver reports saved, cancelled or error, a
	 * non-empty value is passed to startLoader and cleared.
	 */
	private String nextFileName = "";
	/**
	 * Set in onCreate; every broadcast helper and receiver registration goes through it.
	 */
	android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * The map all API calls work on; set to null in onDestroy, which is why each API method checks
	 * it first.
	 */
	private AudioCacheMap cache = null;
	/**
	 * URIs whose downloads are in flight; created lazily and reset to null when emptied, so every
	 * reader must allow null.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Attached to every map this service uses, turning a map's delete result into a DELETED
	 * broadcast or an ERROR broadcast with the unable_to_delete_file message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String fromUri, String toPath, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(
					fromUri,
					getString(R.string.unable_to_delete_file, toPath)
				);
			}
		}
	};

	static int getDefaultCacheSize() {
		return MINIMUM_CACHE_SIZE;
	}

	/**
	 * Each call raises activeDownloads by one; calling startForeground again with the same id
	 * replaces the one notification rather than adding another.
	 */
	private void showForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * An empty or null name is ignored; a null map removes the name's entry instead of storing
	 * null, which ConcurrentHashMap would reject.
	 */
	public static void registerCache(String name, AudioCacheMap cache) {
		if (name == null || name.length() == 0) {
			return;
		}
		if (cacheRegistry == null) {
			cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheRegistry == null) {
			return;
		}
		if (cache != null) {
			cacheRegistry.put(name, cache);
		}
		else {
			cacheRegistry.remove(name);
		}
	}

	public static AudioCacheMap getRegisteredCache(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		return (cacheRegistry != null) ? cacheRegistry.get(name) : null;
	}

	/**
	 * Stores the flag with apply, which writes to disk asynchronously; the in-memory preferences
	 * see it at once, so a following requestLoad skips the name.
	 */
	private static void markNotFound(Context context, String name) {
		if (name == null || name.length() == 0) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(
			AUDIO_CACHE_SERVICE_PREFS,
			Context.MODE_PRIVATE
		);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor prefsEditor = preferences.edit();
		if (prefsEditor == null) {
			return;
		}
		prefsEditor.putBoolean(NOTFOUND_KEY_PREFIX + name, true);
		prefsEditor.apply();
	}

	/**
	 * Registers the map under the file name before the saver starts so it can be looked up by that
	 * name; ContextCompat starts it as a foreground service on Android O and later, and as a plain
	 * service before.
	 */
	private void startSaver(String file, AudioCacheMap cache) {
		if (file == null || file.length() <= 0) {
			return;
		}
		if (cache == null) {
			return;
		}
		if (file.equals(savingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCache(file, cache);
		intent.putExtra(FILENAME_EXTRA, file);
		savingFileName = file;
		android.support.v4.content.ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * With no map registered under the name, a fresh empty map becomes current and the loader is
	 * started; when the loader reports this name, switchCache runs again with createNew true and
	 * takes over the registered map.
	 */
	private void switchCache(String name, boolean createNew) {
		AudioCacheMap newCache = getRegisteredCache(name);
		if (newCache == null) {
			cache = new AudioCacheMap(
				MINIMUM_CACHE_SIZE,
				deleteListener
			);
			cache.statusListener = statusChangeListener;
			registerCache(name, cache);
			startLoader(name);
		}
		else {
			// if the cache exists, make sure the cache is using our current listeners
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusChangeListener;
			// createNew only matters when a map is already registered under the name: the current
			// map is merged into it, so entries gathered before the switch are carried over.
			if (createNew && cache != null && newCache != cache) {
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}
		// Set in both branches, so later downloads and saves use the new name even while its load
		// is still running.
		currentFileName = name;
	}

	/**
	 * Saves only when a status change or load came after the last successful save.
	 */
	private void saveCurrentCache() {
		if (hasUnsavedChanges()){
			startSaver(currentFileName, cache);
		}
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction(AudioCacheService.ALREADY_IN_CACHE_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AudioCacheService.FROM_URI_EXTRA, fromUri);
		localIntent.putExtra(AudioCacheService.TO_PATH_EXTRA, toPath);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * For example, lastSaveTime 4000 and lastActivityTime 5000 give true; a SAVED result at 6000
	 * makes it false until the next status change.
	 */
	private boolean hasUnsavedChanges() {
		return (lastActivityTime > lastSaveTime);
	}

	/**
	 * Built once and reused, so progress updates only change the text and progress bar; the
	 * channel id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext(),
				"audio_cache"
			)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * Unlike saveCurrentCache, saves whether or not anything changed; the same-name check in
	 * startSaver still applies.
	 */
	private void saveCache(String file) {
		startSaver(file, cache);
	}

	/**
	 * The set removes duplicates, so a repeated DOWNLOADING event for one URI keeps a single
	 * entry.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Every status change marks the cache as changed, which is what makes hasUnsavedChanges true;
	 * the status is sent as its enum name before any outer listener is told.
	 */
	private AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String file, CacheItem.CacheStatus status) {
			lastActivityTime = System.currentTimeMillis();
			Intent localIntent = new Intent();
			localIntent.setAction(AudioCacheService.STATUS_CHANGE_ACTION);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(AudioCacheService.STATUS_EXTRA, status.name());
			localIntent.putExtra(AudioCacheService.FILE_EXTRA, file);
			broadcaster.sendBroadcast(localIntent);
			if (statusListener != null) {
				statusListener.onStatusChanged(file, status);
			}
		}
	};

	/**
	 * Outer listener told after the STATUS_CHANGE broadcast; when null, only the broadcast is
	 * sent.
	 */
	private AudioCacheApi.StatusListener statusListener = null;

	/**
	 * Unlike startSaver, uses a plain startService; a load of the name in nextFileName clears it
	 * so the saver receiver does not start it again.
	 */
	final void startLoader(String file) {
		if (file == null || file.length() <= 0) {
			return;
		}
		if (file.equals(loadingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(FILENAME_EXTRA, file);
		loadingFileName = file;
		startService(intent);
		if (file.equals(nextFileName)) {
			nextFileName = "";
		}
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction(AudioCacheService.DOWNLOADED_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AudioCacheService.FROM_URI_EXTRA, fromUri);
		localIntent.putExtra(AudioCacheService.TO_PATH_EXTRA, toPath);
		broadcaster.sendBroadcast(localIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction(AudioCacheService.DELETED_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AudioCacheService.FROM_URI_EXTRA, fromUri);
		localIntent.putExtra(AudioCacheService.TO_PATH_EXTRA, toPath);
		broadcaster.sendBroadcast(localIntent);
	}

	final void broadcastCancelled(String file) {
		Intent localIntent = new Intent();
		localIntent.setAction(AudioCacheService.CANCELLED_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AudioCacheService.FILENAME_EXTRA, file);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Sends ERROR with an empty file extra and no message extra, which is how listeners tell it
	 * from broadcastErrorMessage.
	 */
	final void broadcastError() {
		Intent localIntent = new Intent();
		localIntent.setAction(AudioCacheService.ERROR_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AudioCacheService.FILE_EXTRA, "");
		broadcaster.sendBroadcast(localIntent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent localIntent = new Intent();
		localIntent.setAction(AudioCacheService.ERROR_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AudioCacheService.ERROR_MESSAGE_EXTRA, message);
		localIntent.putExtra(AudioCacheService.FILE_EXTRA, file);
		broadcaster.sendBroadcast(localIntent);
	}

	final void broadcastLoaded(String file) {
		Intent localIntent = new Intent();
		localIntent.setAction(AudioCacheService.LOADED_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AudioCacheService.FILENAME_EXTRA, file);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Allows a null set and a null URI, both giving false.
	 */
	final boolean isDownloadPending(String fromUri) {
		return (
			this.pendingDownloads != null &&
			fromUri != null &&
			this.pendingDownloads.contains(fromUri)
		);
	}

	/**
	 * Handles loader results. With MERGE_AND_DELETE, which requestLoad sets, the loaded map
	 * absorbs the current map and becomes current under currentFileName. The loaded file is then
	 * deleted, its name is marked not found and dropped from the registry, and the cache counts as
	 * changed so it is saved later. Without that flag, only a result for the load in progress is used.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (AudioCacheService.AUDIO_CACHE_LOADER_LOADED_ACTION.equals(action)) {
				String name = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_LOADER_FILENAME_EXTRA);
				if (name != null && name.length() > 0) {
					AudioCacheMap newCache;
					if (intent.getBooleanExtra(AudioCacheService.AUDIO_CACHE_LOADER_MERGE_AND_DELETE_EXTRA, false)) {
						// The current name and unregistered names give null, and then nothing
						// happens: no merge, no deletion and no LOADED broadcast.
						newCache = (
							(name == null || name.length() <= 0) ||
							(name.equals(currentFileName))
						) ? null : getRegisteredCache(name);
						if (newCache != null) {
							newCache.deleteListener = deleteListener;
							newCache.statusListener = statusChangeListener;
							// Merging the current map into the loaded one keeps items gathered
							// since the loaded file was written.
							if (newCache != cache && cache != null) {
								newCache.mergeFrom(cache);
							}
							cache = newCache;
							// Registering under currentFileName makes later saves write the merged
							// map to the current name rather than to the loaded file's name.
							registerCache(currentFileName, cache);
							// The loaded file is looked up in the app's private files directory;
							// the deletion result is not used.
							File file = getFileStreamPath(name);
							String path = file.getAbsolutePath();
							if (file.exists()) {
								new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
									@Override
									public void onDeleteResult(boolean success) {

									}
								}).execute(path);
							}
							// Marking the name, together with removing it from the registry, means
							// a later requestLoad of this name does nothing.
							markNotFound(AudioCacheService.this, name);
							if (name != null && name.length() > 0) {
								if (cacheRegistry != null) {
									cacheRegistry.remove(name);
								}
							}
							// Stamping activity makes hasUnsavedChanges true, so the merged map is
							// saved when the next save runs.
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(name);
							return;
						}
					}
					else if (name.equals(loadingFileName)) {
						switchCache(name, true);
						if (name.equals(nextFileName)) {
							nextFileName = "";
						}
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(name);
						// Cleared last, after switchCache has run, so a new startLoader for this
						// name is accepted again.
						loadingFileName = "";
					}
				}
			}
			else if (AudioCacheService.AUDIO_CACHE_LOADER_CANCELLED_ACTION.equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_LOADER_FILENAME_EXTRA);
				if (filename == null || !filename.equals(loadingFileName)) {
					return;
				}
				broadcastCancelled(filename);
				loadingFileName = "";
			}
			else if (AudioCacheService.AUDIO_CACHE_LOADER_FILE_NOT_FOUND_ACTION.equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_LOADER_FILENAME_EXTRA);
				// In the merge case a missing file is only recorded so requestLoad stops trying
				// it; nothing is broadcast.
				if (intent.getBooleanExtra(AudioCacheService.AUDIO_CACHE_LOADER_MERGE_AND_DELETE_EXTRA, false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename == null || !filename.equals(loadingFileName)) {
						return;
					}
					broadcastError();
					loadingFileName = "";
				}
			}
			else if (AudioCacheService.AUDIO_CACHE_LOADER_ERROR_ACTION.equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_LOADER_FILENAME_EXTRA);
				// A merge load that fails is ignored and the name is not marked, so a later
				// requestLoad will try it again.
				if (intent.getBooleanExtra(AudioCacheService.AUDIO_CACHE_LOADER_MERGE_AND_DELETE_EXTRA, false)) {

				}
				else {
					if (filename == null || !filename.equals(loadingFileName)) {
						return;
					}
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Recording lastSaveTime at the moment SAVED arrives clears hasUnsavedChanges; then
			// any deferred load is started.
			if (AudioCacheService.AUDIO_CACHE_SAVER_SAVED_ACTION.equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_SAVER_FILENAME_EXTRA);
				if (filename == null || !filename.equals(savingFileName)){
					return;
				}
				lastSaveTime = System.currentTimeMillis();
				Intent localIntent = new Intent();
				localIntent.setAction(AudioCacheService.SAVED_ACTION);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
				broadcaster.sendBroadcast(localIntent);
				savingFileName = "";
				// were there any load calls while saving?
				if (nextFileName != null && nextFileName.length() > 0) {
					startLoader(nextFileName);
					nextFileName = "";
				}
			}
			else if (AudioCacheService.AUDIO_CACHE_SAVER_CANCELLED_ACTION.equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_SAVER_FILENAME_EXTRA);
				if (filename == null || !filename.equals(savingFileName)){
					return;
				}
				broadcastCancelled(filename);
				savingFileName = "";
				// were there any load calls while saving?
				if (nextFileName != null && nextFileName.length() > 0) {
					startLoader(nextFileName);
					nextFileName = "";
				}
			}
			else if (AudioCacheService.AUDIO_CACHE_SAVER_ERROR_ACTION.equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_SAVER_FILENAME_EXTRA);
				if (filename == null || !filename.equals(savingFileName)){
					return;
				}
				broadcastError();
				savingFileName = "";
				// were there any load calls while saving?
				if (nextFileName != null && nextFileName.length() > 0) {
					startLoader(nextFileName);
					nextFileName = "";
				}
			}
		}
	}

	/**
	 * Handles downloader broadcasts. The filename extra is the cache name that was current when
	 * the download was requested. Events for other caches are still applied to the current cache
	 * if it holds the URI. A cancelled or failed download that is pending ends here whichever cache
	 * is current.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// This extra is the currentFileName that requestDownload or cancelDownload put on the
			// request.
			String filename = intent.getStringExtra(AudioCacheService.FILE_DOWNLOADER_AUDIO_CACHE_FILENAME_EXTRA);
			final boolean isCurrentFile = (filename != null && filename.equals(currentFileName));

			if (AudioCacheService.FILE_DOWNLOADER_DOWNLOADING_ACTION.equals(action)) {
				String fromUri = intent.getStringExtra(AudioCacheService.FILE_DOWNLOADER_FROM_URI_EXTRA);
				if (fromUri != null && fromUri.length() > 0) {
					// A URI seen here is added to pendingDownloads even if this service did not
					// start it, so its end event also lowers activeDownloads.
					if (isCurrentFile || cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra(AudioCacheService.FILE_DOWNLOADER_TO_PATH_EXTRA);
						cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
						addPendingDownload(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}

			if (AudioCacheService.FILE_DOWNLOADER_DOWNLOADED_ACTION.equals(action)) {
				boolean isPending;
				String fromUri = intent.getStringExtra(AudioCacheService.FILE_DOWNLOADER_FROM_URI_EXTRA);
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (isCurrentFile || cache.hasItem(fromUri)) {
					String toPath = intent.getStringExtra(AudioCacheService.FILE_DOWNLOADER_TO_PATH_EXTRA);
					// Each setter call reaches statusChangeListener, so listeners get a
					// STATUS_CHANGE broadcast before DOWNLOADED.
					cache.setItemCached(fromUri, true);
					cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					if (intent.getBooleanExtra(AudioCacheService.FILE_DOWNLOADER_AUTOPLAY_EXTRA, false)) {
						PendingIntent autoplay = intent.getParcelableExtra(AudioCacheService.FILE_DOWNLOADER_AUTOPLAY_INTENT_EXTRA);
						if (autoplay != null) {
							try {
								autoplay.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}
					// Computed before the URI is removed from the set, because after removal
					// isDownloadPending would return false.
					isPending = (isCurrentFile || isDownloadPending(fromUri));
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(fromUri, toPath);
					if (isPending) {
						--activeDownloads;
						// At zero the map is saved and the foreground notification removed; a
						// count below zero is reset to zero.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
				// For a download requested under another cache name, AudioCacheUpdater is started
				// with all the downloader's extras (autoplay included) plus the key and path, so
				// that saved cache can record the file; its reply reaches
				// AudioCacheUpdaterReceiver.
				if (!isCurrentFile) {
					String toPath = intent.getStringExtra(AudioCacheService.FILE_DOWNLOADER_TO_PATH_EXTRA);
					if (
						filename != null && !filename.isEmpty() &&
						fromUri != null && !fromUri.isEmpty() &&
						toPath != null && !toPath.isEmpty()
					) {
						Intent serviceIntent = new Intent(
							AUDIO_CACHE_UPDATER_SET_DOWNLOADED_ACTION,
							null,
							AudioCacheService.this.getApplicationContext(),
							AudioCacheUpdater.class
						);
						if (intent != null) {
							serviceIntent.putExtras(intent.getExtras());
						}
						serviceIntent.putExtra(AudioCacheService.FILE_DOWNLOADER_AUDIO_CACHE_FILENAME_EXTRA, filename);
						serviceIntent.putExtra(AudioCacheService.AUDIO_CACHE_UPDATER_KEY_EXTRA, fromUri);
						serviceIntent.putExtra(AudioCacheService.AUDIO_CACHE_UPDATER_PATH_EXTRA, toPath);
						android.support.v4.content.ContextCompat.startForegroundService(
							AudioCacheService.this,
							serviceIntent
						);
					}
				}
			}
			else if (AudioCacheService.FILE_DOWNLOADER_CANCELLED_ACTION.equals(action)) {
				String fromUri = intent.getStringExtra(AudioCacheService.FILE_DOWNLOADER_FROM_URI_EXTRA);
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				// The status is set only when the current map applies, but the pending bookkeeping
				// below runs whichever cache the request came from.
				if (isCurrentFile || cache.hasItem(fromUri)) {
					cache.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
				}
				if (isCurrentFile || isDownloadPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
			else if (AudioCacheService.FILE_DOWNLOADER_ERROR_ACTION.equals(action)) {
				String fromUri = intent.getStringExtra(AudioCacheService.FILE_DOWNLOADER_FROM_URI_EXTRA);
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (isCurrentFile || cache.hasItem(fromUri)) {
					cache.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra(AudioCacheService.FILE_DOWNLOADER_ERROR_MESSAGE_EXTRA);
					// An empty or missing message falls back to the generic ERROR broadcast.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(fromUri, errorMessage);
					}
					else {
						broadcastError();
					}
				}
				if (isCurrentFile || isDownloadPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
			else if (AudioCacheService.FILE_DOWNLOADER_PROGRESS_ACTION.equals(action)) {
				String fromUri = intent.getStringExtra(AudioCacheService.FILE_DOWNLOADER_FROM_URI_EXTRA);
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (isCurrentFile || cache.hasItem(fromUri)) {
					long progressBytes = intent.getLongExtra(AudioCacheService.FILE_DOWNLOADER_PROGRESS_BYTES_EXTRA, 0);
					long totalBytes = intent.getLongExtra(AudioCacheService.FILE_DOWNLOADER_TOTAL_BYTES_EXTRA, 0);
					String toPath = intent.getStringExtra(AudioCacheService.FILE_DOWNLOADER_TO_PATH_EXTRA);
					// Keeps only the file name for the notification text: a path such as
					// a/b/track.ogg gives track.ogg; if there is no '/', a '\\' is tried; a path
					// with neither is used whole, and a null path gives "".
					String toname = "";
					if (toPath != null) {
						int lastSlashIndex = toPath.lastIndexOf('/');
						if (lastSlashIndex < 0) {
							lastSlashIndex = toPath.lastIndexOf('\\');
						}
						if (lastSlashIndex >= 0) {
							toname = toPath.substring(lastSlashIndex + 1);
						}
						else {
							toname = toPath;
						}
					}
					// Missing byte-count extras default to 0, and both counts are cast to int for
					// setProgress; posting under the foreground notification's id updates that
					// notification in place.
					Notification note = getNotificationBuilder()
						.setContentText(toname)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build()
					;
					notificationManager.notify(R.id.audio_download_notification, note);
				}
			}
		}
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction(AudioCacheService.DOWNLOADING_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AudioCacheService.FROM_URI_EXTRA, fromUri);
		localIntent.putExtra(AudioCacheService.TO_PATH_EXTRA, toPath);
		broadcaster.sendBroadcast(localIntent);
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A confirmed update of another cache plays any autoplay intent and always broadcasts
			// DOWNLOADED; only a pending key also lowers activeDownloads.
			if (AudioCacheService.AUDIO_CACHE_UPDATER_SAVED_ACTION.equals(action)) {
				String key = intent.getStringExtra(AUDIO_CACHE_UPDATER_KEY_EXTRA);
				if (key == null || key.length() <= 0) {
					return;
				}
				final String path = intent.getStringExtra(AUDIO_CACHE_UPDATER_PATH_EXTRA);
				if (intent.getBooleanExtra(AudioCacheService.FILE_DOWNLOADER_AUTOPLAY_EXTRA, false)) {
					PendingIntent autoplay = intent.getParcelableExtra(AudioCacheService.FILE_DOWNLOADER_AUTOPLAY_INTENT_EXTRA);
					if (autoplay != null) {
						try {
							autoplay.send();
						} catch (PendingIntent.CanceledException e) {}
					}
				}
				final boolean isPending = isDownloadPending(key);
				if (isPending) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(key, path);
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
				else {
					broadcastDownloaded(key, path);
				}
			}
			else if (AudioCacheService.AUDIO_CACHE_UPDATER_CANCELLED_ACTION.equals(action)) {
				String key = intent.getStringExtra(AUDIO_CACHE_UPDATER_KEY_EXTRA);
				if (key != null && key.length() > 0) {
					final boolean isPending = isDownloadPending(key);
					if (isPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			else if (AudioCacheService.AUDIO_CACHE_UPDATER_ERROR_ACTION.equals(action)) {
				String key = intent.getStringExtra(AUDIO_CACHE_UPDATER_KEY_EXTRA);
				if (key != null && key.length() > 0) {
					final boolean isPending = isDownloadPending(key);
					if (isPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Each is created and registered once in onCreate and unregistered and reset to null in
	 * onDestroy; null means not registered.
	 */
	private AudioCacheLoaderReceiver loaderReceiver = null;
	private AudioCacheSaverReceiver saverReceiver = null;
	private FileDownloaderReceiver downloaderReceiver = null;
	private AudioCacheUpdaterReceiver updaterReceiver = null;

	/*
	AudioCacheApi interface
	*/
	public void requestLoad(String filename) {
		if (filename.length() <= 0) {
			return;
		}
		// A name marked by markNotFound is skipped, so a file already merged and deleted, or
		// reported missing, is never requested again.
		boolean knownNotFound = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = getSharedPreferences(
				AUDIO_CACHE_SERVICE_PREFS,
				Context.MODE_PRIVATE
			);
			if (preferences != null) {
				knownNotFound = preferences.getBoolean(
					NOTFOUND_KEY_PREFIX + filename,
					false
				);
			}
		}
		if (knownNotFound) {
			return;
		}
		// The current name is never merge-loaded; for others the MERGE_AND_DELETE flag sends the
		// loader's result to the merge branch of AudioCacheLoaderReceiver.
		if (!filename.equals(currentFileName)) {
			Intent serviceIntent = new Intent(
				AudioCacheService.this,
				AudioCacheLoader.class
			);
			serviceIntent.putExtra(AUDIO_CACHE_LOADER_FILENAME_EXTRA, filename);
			serviceIntent.putExtra(AUDIO_CACHE_LOADER_MERGE_AND_DELETE_EXTRA, true);
			startService(serviceIntent);
		}
	}

	public void switchCurrentFile(String filename) {
		if (filename.length() <= 0) {
			return;
		}
		// With a named current map, it is registered and saved under its old name before
		// switchCache(filename, false) starts on the new one; with no current name, switchCache is
		// told to merge the current map into any map already registered under the new name.
		if (cache != null) {
			if (filename.equals(currentFileName)) {
				return;
			}
			if (currentFileName != null && currentFileName.length() > 0) {
				registerCache(currentFileName, cache);
				saveCache(currentFileName);
			}
			else {
				switchCache(filename, true);
				return;
			}
		}
		switchCache(filename, false);
	}

	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public boolean downloadFile(String fromUri) {
		return requestDownload(fromUri, false, false, null);
	}

	/**
	 * Returns true if the URI is already pending, already cached with its file present, or a
	 * download was started. Returns false when there is no cache, the URI is empty, or there is no
	 * network. The notification is shown, and the counter raised, only when a download is started,
	 * so a URI that is already pending does not raise it twice.
	 */
	public boolean requestDownload(
		String fromUri,
		boolean overwrite,
		boolean autoplay,
		PendingIntent autoplayIntent
	) {
		// Checked before the null-map test, so a pending URI still returns true after the map is
		// gone.
		if (isDownloadPending(fromUri)) {
			return true;
		}
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		// A cached item whose file is missing falls through and is downloaded again.
		if (!overwrite && cache.isItemCached(fromUri)) {
			String toPath = cache.getItemPath(fromUri);
			if ((new File(toPath)).exists()){
				cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				return true;
			}
		}
		if (!NetworkUtils.isConnected()) {
			return false;
		}
		// The notification goes up, and activeDownloads rises, before the downloader starts, so
		// its end event always finds a count to lower.
		showForegroundNotification(
			getNotificationBuilder()
			.setContentText("")
			.build()
		);
		cache.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);
		(new File(cache.getCacheDirectory())).mkdirs();
		// The path is created and stored in the map first, and the intent below reads it back from
		// the map.
		String toPath = cache.createItemPath(fromUri);
		cache.setItemPath(fromUri, toPath);
		Intent serviceIntent = new Intent(
			AudioCacheService.this,
			FileDownloader.class
		);
		serviceIntent.putExtra(FILE_DOWNLOADER_FROM_URI_EXTRA, fromUri);
		serviceIntent.putExtra(FILE_DOWNLOADER_TO_PATH_EXTRA, cache.getItemPath(fromUri));
		serviceIntent.putExtra(FILE_DOWNLOADER_ACCEPT_HEADER_EXTRA, "audio/*");
		serviceIntent.putExtra(FILE_DOWNLOADER_AUTOPLAY_EXTRA, autoplay);
		// Tags the request with the current cache name; FileDownloaderReceiver compares it with
		// currentFileName to decide how to apply the result.
		serviceIntent.putExtra(FILE_DOWNLOADER_AUDIO_CACHE_FILENAME_EXTRA, currentFileName);
		serviceIntent.putExtra(FILE_DOWNLOADER_TIMESTAMP_EXTRA, System.currentTimeMillis());
		if (autoplayIntent != null) {
			serviceIntent.putExtra(FILE_DOWNLOADER_AUTOPLAY_INTENT_EXTRA, autoplayIntent);
		}
		serviceIntent.putExtra(FILE_DOWNLOADER_OVERWRITE_EXTRA, false);
		final ArrayList<String> unacceptable = new ArrayList<>();
		unacceptable.add(
			"text/html"
		);
		serviceIntent.putStringArrayListExtra(
			FILE_DOWNLOADER_UNACCEPTABLE_MIMETYPES,
			unacceptable
		);
		startService(serviceIntent);
		// Marked pending only after the downloader was started.
		addPendingDownload(fromUri);
		return true;
	}

	/**
	 * Only a QUEUED or DOWNLOADING item gets a cancel request; the outcome arrives later as a
	 * CANCELLED broadcast handled by FileDownloaderReceiver.
	 */
	public void cancelDownload(String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return;
		}
		CacheItem.CacheStatus status = cache.getItemStatus(fromUri);
		if (
			status == CacheItem.CacheStatus.QUEUED ||
			status == CacheItem.CacheStatus.DOWNLOADING
		) {
			Intent serviceIntent = new Intent(
				FILE_DOWNLOADER_CANCEL_ACTION,
				null,
				AudioCacheService.this.getApplicationContext(),
				FileDownloader.class
			);
			serviceIntent.putExtra(FILE_DOWNLOADER_FROM_URI_EXTRA, fromUri);
			serviceIntent.putExtra(FILE_DOWNLOADER_TIMESTAMP_EXTRA, System.currentTimeMillis());
			serviceIntent.putExtra(FILE_DOWNLOADER_AUDIO_CACHE_FILENAME_EXTRA, currentFileName);
			startService(serviceIntent);
		}
	}

	/**
	 * These setters forward to the current map and do nothing while it is null, as after
	 * onDestroy.
	 */
	public void setItemStatus(String key, CacheItem.CacheStatus status) {
		if (cache == null) {
			return;
		}
		cache.setItemStatus(key, status);
	}

	public void updateItemStatus(String key, int itemSize, CacheItem.CacheStatus status) {
		if (cache == null) {
			return;
		}
		cache.updateItemStatus(key, itemSize, status);
	}

	public void setItemSize(String key, int size) {
		if (cache == null) {
			return;
		}
		cache.setItemSize(key, size);
	}

	public void setItemCached(String key, boolean isCached) {
		if (cache == null) {
			return;
		}
		cache.setItemCached(key, isCached);
	}

	/**
	 * Returns false with no map, an empty URI, no network connection, or an item not marked
	 * cached; true means the item is handled now or a delete has been started.
	 */
	public boolean deleteCachedFile (String fromUri) {
		if (
			cache == null ||
			fromUri == null ||
			fromUri.length() <= 0 ||
			!NetworkUtils.isConnected() ||
			!cache.isItemCached(fromUri)
		) {
			return false;
		}
		String toPath = cache.getItemPath(fromUri);
		// An empty stored path returns true without changing the item.
		if (toPath == null || toPath.length() <= 0) {
			return true;
		}
		File file = new File(toPath);
		// A missing file only clears the cached flag and resets the status; no DELETED broadcast
		// is sent.
		if (!file.exists()) {
			cache.setItemCached(fromUri, false);
			cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
			return true;
		}
		// The file is removed in the background; the callback updates the item and broadcasts
		// DELETED on success, or broadcasts the error message on failure.
		FileDeleteTask backgroundTask = new FileDeleteTask(
			new FileDeleteTask.FileDeleteCallback() {
			@Override
			public void onDeleteResult(boolean success) {
				if (success) {
					cache.setItemCached(fromUri, false);
					cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
					broadcastDeleted(fromUri, toPath);
				}
				else {
					broadcastErrorMessage(
						fromUri,
						getString(R.string.unable_to_delete_file, toPath)
					);
				}
			}
		});
		backgroundTask.execute(toPath);
		return true;
	}

	@Override
	public String getCacheDirectory() {
		// With no map these getters return "", CacheItem.empty() or false instead of null.
		return ((cache != null) ? cache.getCacheDirectory() : "");
	}

	@Override
	public String getItemPath(String fromUri) {
		return ((cache != null) ? cache.getItemPath(fromUri) : "");
	}

	@Override
	public String getItemKey(String toPath) {
		return ((cache != null) ? cache.getItemKey(toPath) : "");
	}

	@Override
	public CacheItem getCacheItem(String fromUri) {
		return ((cache != null) ? cache.getCacheItem(fromUri) : CacheItem.empty());
	}

	@Override
	public boolean isItemCached(String fromUri) {
		return ((cache != null) ? cache.isItemCached(fromUri) : false);
	}

	@Override
	public boolean hasItem(String fromUri) {
		return ((cache != null) ? cache.hasItem(fromUri) : false);
	}


	/*
	Service methods
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder holding this service.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must precede any NetworkUtils.isConnected call made by requestDownload or
		// deleteCachedFile.
		NetworkUtils.setContext(this);
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only on Android O and later; this one uses the "audio_cache"
		// id the builder uses, low importance, hidden on the lock screen, with no badge, lights or
		// vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Replaces a missing map or AudioCacheMap.EMPTY with a fresh map, and then always attaches
		// the status listener.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		cache.statusListener = statusChangeListener;
		if (downloaderReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
				AudioCacheService.FILE_DOWNLOADER_DOWNLOADED_ACTION
			);
			broadcastFilter.addAction(
				AudioCacheService.FILE_DOWNLOADER_DOWNLOADING_ACTION
			);
			broadcastFilter.addAction(
				AudioCacheService.FILE_DOWNLOADER_PROGRESS_ACTION
			);
			broadcastFilter.addAction(
				AudioCacheService.FILE_DOWNLOADER_CANCELLED_ACTION
			);
			broadcastFilter.addAction(
				AudioCacheService.FILE_DOWNLOADER_ERROR_ACTION
			);
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcaster.registerReceiver(
					downloaderReceiver,
					broadcastFilter
				);
			}
		}
		if (saverReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
				AudioCacheService.AUDIO_CACHE_SAVER_SAVED_ACTION
			);
			broadcastFilter.addAction(
				AudioCacheService.AUDIO_CACHE_SAVER_CANCELLED_ACTION
			);
			broadcastFilter.addAction(
				AudioCacheService.AUDIO_CACHE_SAVER_ERROR_ACTION
			);
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(
					saverReceiver,
					broadcastFilter
				);
				// A newly registered saver receiver starts with no save in flight, so no save
				// result is matched until startSaver runs.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
				AudioCacheService.AUDIO_CACHE_LOADER_LOADED_ACTION
			);
			broadcastFilter.addAction(
				AudioCacheService.AUDIO_CACHE_LOADER_FILE_NOT_FOUND_ACTION
			);
			broadcastFilter.addAction(
				AudioCacheService.AUDIO_CACHE_LOADER_CANCELLED_ACTION
			);
			broadcastFilter.addAction(
				AudioCacheService.AUDIO_CACHE_LOADER_ERROR_ACTION
			);
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(
					loaderReceiver,
					broadcastFilter
				);
				// Likewise, no load counts as in flight once the loader receiver is registered.
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
				AudioCacheService.AUDIO_CACHE_UPDATER_SAVED_ACTION
			);
			broadcastFilter.addAction(
				AudioCacheService.AUDIO_CACHE_UPDATER_CANCELLED_ACTION
			);
			broadcastFilter.addAction(
				AudioCacheService.AUDIO_CACHE_UPDATER_ERROR_ACTION
			);
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcaster.registerReceiver(
					updaterReceiver,
					broadcastFilter
				);
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true; // return true allows onRebind to function after unbinding.
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent and its action are read without a null check, so every start command must
		// carry an action.
		String action = intent.getAction();
		if (action.equals(START_ACTION)) {

		}
		else if (action.equals(SAVE_CACHE_ACTION)) {
			boolean onlyIfChanged;
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			// An empty filename falls back to the current name; if both are empty, startSaver
			// ignores the request.
			if (
				(filename == null || filename.length() == 0) &&
				currentFileName != null && currentFileName.length() > 0
			) {
				filename = currentFileName;
			}
			onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false);
			// With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true; without it
			// the save is forced.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
		}
		else if (action.equals(LOAD_CACHE_ACTION)) {
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			if (
				(filename == null || filename.length() == 0) &&
				currentFileName != null && currentFileName.length() > 0
			) {
				filename = currentFileName;
			}
			startLoader(filename);
		}
		else if (action.equals(SET_ITEM_ACTION)) {

		}
		else if (action.equals(DOWNLOAD_ACTION)) {
			// Reads autoplay with the downloader's extra names, which requestDownload passes on to
			// FileDownloader.
			String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
			final boolean overwrite = intent.getBooleanExtra(OVERWRITE_EXTRA, false);
			final boolean autoplay = intent.getBooleanExtra(FILE_DOWNLOADER_AUTOPLAY_EXTRA, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(FILE_DOWNLOADER_AUTOPLAY_INTENT_EXTRA);
			requestDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(DELETE_ACTION)) {
			String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
			deleteCachedFile(fromUri);
		}
		// START_NOT_STICKY keeps the system from restarting the service after it is killed.
		return (START_NOT_STICKY);
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no broadcast arrives after cache becomes null; the
		// saver's result is then never handled here.
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before cache is set to null, because startSaver registers and hands over this
		// map.
		saveCurrentCache();
		if (cache != null) {
			// Detaching the listeners keeps a map still held in the registry from calling into
			// this destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
}
