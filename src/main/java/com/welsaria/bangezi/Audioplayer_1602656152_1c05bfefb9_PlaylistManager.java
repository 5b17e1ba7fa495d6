package com.welsaria.bangezi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status goes into shared preferences so other components can poll it, and results go
 * out as local broadcasts. Cancel requests skip the queue; see onStartCommand.
 */
public class Audioplayer_1602656152_1c05bfefb9_PlaylistManager extends IntentService {

	/**
	 * An action for use in {@link Intent}s that want the service to load a playlist.
	 */
	private static final String ACTION_LOAD = "com.welsaria.bangezi.Audioplayer_1602656152_1c05bfefb9.PlaylistManager.action.LOAD";

	/**
	 * An action for use in {@link Intent}s that want the service to expand the current playlist.
	 */
	private static final String ACTION_EXPAND = "com.welsaria.bangezi.Audioplayer_1602656152_1c05bfefb9.PlaylistManager.action.EXPAND";

	/**
	 * An action for use in {@link Intent}s that want the service to save the current playlist.
	 */
	private static final String ACTION_SAVE = "com.welsaria.bangezi.Audioplayer_1602656152_1c05bfefb9.PlaylistManager.action.SAVE";

	/**
	 * An action for use in {@link Intent}s that want the service to stop.
	 */
	private static final String ACTION_CANCEL = "com.welsaria.bangezi.Audioplayer_1602656152_1c05bfefb9.PlaylistManager.action.CANCEL";

	/**
	 * A prefix used by the broadcast actions of this service.
	 */
	private static final String BROADCAST_ACTION_PREFIX = "com.welsaria.bangezi.Audioplayer_1602656152_1c05bfefb9.PlaylistManager.";

	/**
	 * An action for broadcasts to be receieved whenever a playlist has been loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * An action for broadcasts to be receieved whenever a playlist was not loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * An action for broadcasts to be received whenever a playlist has been expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * An action for broadcasts to be received whenever a playlist has been saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * An action for broadcasts to be received whenever there is an error performing the action requested.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Preferences file that holds only the last status, under KEY_STATUS. readStatus and putStatus
	 * must both use this name.
	 */
	private static final String PREFERENCES_FILE = "com.welsaria.bangezi.Audioplayer_1602656152_1c05bfefb9.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	private static final String EXTRA_PARAM_PREFIX = "com.welsaria.bangezi.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PARAM_PREFIX + "FILENAME";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PARAM_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PARAM_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PARAM_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PARAM_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PARAM_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PARAM_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PARAM_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_PARAM_PREFIX + "STATUS";

	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, small enough not to overflow the int product
	 * before it widens. Applies only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any single service instance and stays set after the service stops,
	 * for as long as the process lives.
	 */
	private static Playlist activePlaylist; // The current playlist

	private volatile Playlist.PlaylistFileStore fileStore; // Used while loading or saving a playlist

	private volatile Playlist.PlaylistBuilder playlistExpander; // Used while expanding the playlist

	private volatile boolean cancelled; // Whether or not this service is being stopped prematurely

	private LocalBroadcastManager broadcastManager;

	/**
	 * Sends a max age of 0, which turns the staleness check off, so DEFAULT_MAX_AGE_MILLIS never
	 * applies to intents built here.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602656152_1c05bfefb9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1602656152_1c05bfefb9_PlaylistManager() {
		super("Audioplayer_1602656152_1c05bfefb9_PlaylistManager");
	}

	/**
	 * Loads the serialized playlist from disk and sets the status accordingly.
	 *
	 * @param fileName The path and filename of the playlist to load.
	 * @param maxAgeMillis The max age of the persisted file before it is considered stale; if it is stale when
	 * it is read off the disk, it will not be returned; zero or less means the age will not be checked.
	 * @return The loaded {@link Playlist} or null if the playlist was not read properly.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {

		Playlist playlist = null;
		// A new store for each load, so a CANCELLED state set on the previous store does not
		// affect this one.
		fileStore = new Playlist.PlaylistFileStore(); // Reset to new instance of the loader

		if (fileStore != null) {
			try {
				// Taken before the read, so the time spent reading is not counted in the age.
				final long now = System.currentTimeMillis(); // Marker used to determine whether playlist is stale or not
				fileStore.read(this, fileName);
				// A cancelled read sets no status here and returns null; the caller checks the
				// cancel flags. An aborted read sets ERROR_LOADING.
				if (fileStore.isAborted()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!fileStore.isCancelled() && !fileStore.isAborted()) {
					final long age =  now - fileStore.timestamp;
					// Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old gives
					// STALE. A negative age, from a timestamp later than now, is also stale. With
					// maxAgeMillis <= 0 any age is accepted.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Must stay ahead of the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the playlist status from preferences.
	 *
	 * @param context The context.
	 * @return The current playlist status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return BROADCAST_ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		activePlaylist = playlist;
	}

	/**
	 * Saves the specified playlist in the specified file. If either is missing, an error is broadcast.
	 *
	 * @param playlist The {@link Playlist} to save.
	 * @param fileName Name of file to save playlist in.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {

		// A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast, and
		// nothing is written.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistFileStore(playlist);

			if (fileStore != null) {
				try {
					fileStore.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Sets the playlist status to the specified value and persists it in preferences.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Field first, then preferences: the field feeds EXTRA_STATUS in broadcastError, and the
		// preference feeds readStatus.
		putStatus(KEY_STATUS, status);
	}

	/**
	 * Broadcasts a playlist was saved.
	 */
	private void broadcastSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the playlist status in preferences.
	 *
	 * @param key The key to store.
	 * @param status The status to store.
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Reports the last current error back to the calling activity.
	 *
	 * @param filename The name of the file to which the error pertains; ignored if null.
	 * @param id The playlist ID to which the error pertains; ignored if null.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so setStatus has to be called before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return activePlaylist;
	}

	/**
	 * Returns whether the playlist manager is currently expanding the playlist or not.
	 *
	 * @param context The context.
	 * @return True if the playlist is expanding.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the playlist manager is currently loading the playlist or not.
	 *
	 * @param context The context.
	 * @return True if the playlist is loading.
	 */
	static boolean isLoading(final ContextWrapper context) {

		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand can end
		// with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the playlist manager is currently saving the playlist or not.
	 *
	 * @param context The context.
	 * @return True if the playlist is saving.
	 */
	static boolean isSaving(final ContextWrapper context) {

		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {

		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {

		// While SAVING, the store is not marked cancelled, so a running write is left alone.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
				fileStore.state = Playlist.PlaylistFileStore.FetchState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before any checks, so isLoading reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation takes precedence: even a playlist that loaded is reported as
					// CANCELLED_LOADING and does not become active.
					if (cancelled || (fileStore != null && fileStore.isCancelled() || (playlistExpander != null && playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							// Broadcast the playlist that was loaded
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// activePlaylist changes only on a successful, uncancelled load,
								// just before the broadcast.
								activePlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Keep a local reference to the current playlist
				final Playlist currentPlaylist = activePlaylist;
				if (currentPlaylist != null) {
					// Grab string ID for playlist being expanded now so that it can be used when something goes wrong
					final String playlistId = currentPlaylist.id;
					// A missing resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off. A null name does not, and savePlaylist then
					// ends in ERROR_SAVING.
					final boolean savePlaylist = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					// A cancel that arrives before this point skips the expand entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								// Expand the playlist with the tracks from the given resource arrays
								playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
								if (playlistExpander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] types = res.getStringArray(typesResId);
									// Copy the current playlist's contents into the playlist expander
									playlistExpander.tracks = currentPlaylist.tracks;
									playlistExpander.currentIndex = currentPlaylist.currentIndex;
									playlistExpander.trackOrder = currentPlaylist.trackOrder;
									playlistExpander.properties = currentPlaylist.properties;

									playlist = playlistExpander.addTracks(files, titles, descriptions,
											types).build(); // Expand the playlist
								}
							}
						}
					}

					// Checked even when build returned a playlist, so a cancel during expansion
					// throws the result away.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Expanding halted
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded playlist, as the broadcast below does.
							AudioService.onPlaylistExpanded(playlist);
							// Broadcast the expanded playlist
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								activePlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// Save the playlist, if requested
							if (savePlaylist) {
								// Runs after activePlaylist is replaced and the EXPANDED broadcast
								// is sent. The status then moves to SAVING, then to SAVED or
								// ERROR_SAVING.
								savePlaylist(playlist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. A missing active playlist or file name ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(activePlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Called on the main thread while onHandleIntent may be busy on the worker thread.
		// Handling cancel here reaches work already running instead of waiting in the queue.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistFileStore.FetchState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// The cancel intent still goes on to super and is queued; onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
