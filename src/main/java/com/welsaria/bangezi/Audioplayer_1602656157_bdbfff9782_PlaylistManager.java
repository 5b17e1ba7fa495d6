/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome to in-process receivers through local
 * broadcasts. Each step records its status both in a field and in a private shared preferences
 * file, so the static status queries can read progress from any component that has a context. The
 * playlist that was loaded or expanded is kept in a static field that outlives service instances;
 * an expand request reads it as its input and a save request writes it out. A cancel intent is
 * acted on in onStartCommand on the main thread, ahead of the queued work, and sets flags that the
 * worker checks after loading and before and after expanding.
 */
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

public class Audioplayer_1602656157_bdbfff9782_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; broadcast extras report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset in this class, so once set, every later load or
	 * expand handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Set when a load or expand broadcast is built, and read as the input of expand and save
	 * requests and by getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Builder of the latest expand, kept in a field so that cancel and onDestroy can stop it from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Store of the latest load or save, replaced on each one, and marked CANCELLED from the main
	 * thread on cancel or destroy.
	 */
	private volatile Playlist.PlaylistFileStore fileStore;
	private LocalBroadcastManager broadcastManager;

	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1602656157_bdbfff9782_PlaylistManager() {
		super("Audioplayer_1602656157_bdbfff9782_PlaylistManager");
	}

	
	// Create an intent for loading a playlist
	static Intent buildLoadIntent(final Context context, final String filename) {
		// An explicit intent aimed at this service; a max age of 0 turns off the staleness test in
		// loadPlaylist, which applies only when the limit is above 0, so a cached file of any age
		// is accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602656157_bdbfff9782_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this local manager, so it reaches only receivers in this
		// app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/*
	 * Stop any file access that is still running, unless a save is in progress,
	 * and cancel any playlist expansion that is still running.
	 */
	@Override
	public void onDestroy() {
		// A store is marked CANCELLED only when it is pending or running and the status is not
		// SAVING.
		if (status != PlaylistStatus.SAVING && fileStore != null
				&& (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistFileStore.FetchState.CANCELLED;
		}
		// An expansion that is still queued or running is cancelled, whatever the status.
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	
	/*
	 * Handle actions sent via intents to this service. Note that the service gets one request per
	 * startService call, so if there are multiple pending requests, it will still work through them
	 * in a serial fashion.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent this falls back to 86400000 ms, which is 24 hours;
				// buildLoadIntent always sets it to 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A missing or empty filename ends with ERROR_LOADING, and the error broadcast
				// carries the filename only when it is not null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				
				// loadPlaylist sets the status itself and returns a playlist only on the FRESH
				// path.
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// This is checked after the load, so a playlist that was already read is discarded
				// rather than broadcast; a cancelled builder left from an earlier expand in this
				// instance also counts.
				if (cancelled || (fileStore != null && fileStore.isCancelled())
					|| (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Receivers tell the reason apart by the status extra, such as NOT_FOUND or STALE
				// set in loadPlaylist.
				if (playlist == null) {
					// Report that no playlist was loaded, together with the current status
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				
				// broadcast result
				broadcastPlaylistLoaded(filename, playlist);
				return;
			
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist to expand is the static one from an earlier load or expand; with
				// none there is nothing to expand.
				Playlist incompletePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistID;
				Resources res;
				int filesID, titlesID, descriptionsID, trackTypesID;
				boolean savePlaylist;
				String filename;
				
				if (incompletePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				playlistID = incompletePlaylist.id;
				// Each resource id defaults to 0 when absent; all four string arrays are read from
				// the app resources and given to addTracks together.
				filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename gives null, which does not equal "", so the flag alone
				// decides; if it is true, savePlaylist then reports ERROR_SAVING for the null
				// filename.
				savePlaylist = !"".equals(filename)
						? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						: false;
				
				
				// This is checked before any work, so a cancel that has already arrived skips the
				// build entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, incompletePlaylist.id);
					return;
				}
				else if (incompletePlaylist != null) {
					res = getResources();
					if (res != null) {
						// The new builder replaces any earlier one in the field, so cancel and
						// onDestroy reach this expansion.
						builder = new Playlist.PlaylistBuilder(incompletePlaylist.id, incompletePlaylist.title);
						if (builder != null) {
							String[] files, titles, descriptions, trackTypes;
							
							files = res.getStringArray(filesID);
							titles = res.getStringArray(titlesID);
							descriptions = res.getStringArray(descriptionsID);
							trackTypes = res.getStringArray(trackTypesID);

							// Set the various playlist metadata properties
							builder.creator = incompletePlaylist.creator;
							builder.category = incompletePlaylist.category;
							builder.description = incompletePlaylist.description;
							builder.version = incompletePlaylist.version;
							
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				
				// A cancel during addTracks or build marks the builder, and any result is then
				// dropped.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}

				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is handed the expanded playlist, as receivers of the broadcast
					// get it through currentPlaylist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// This also makes the expanded playlist the current one.
					broadcastPlaylistExpanded(expandedPlaylist);
					
					
					// The save runs on the same worker thread after the expanded broadcast, so the
					// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (savePlaylist) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, or a missing or empty filename, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));

			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// an earlier request is still being handled on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistFileStore.FetchState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();	
			}
		}
		// The cancel intent is still passed on and queued, where it reaches the empty
		// ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1602656157_bdbfff9782_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	
	// Indicates whether or not PlaylistManager is in the process of expanding a playlist
	static boolean isExpanding(final ContextWrapper context) {
		// Uses the persisted status, so the answer does not depend on which service instance set
		// it.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	// Indicates if a playlist is either loading or expanding
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) ? true : false;
	}
	
	
	// Indicates if a playlist is either saving or expanding
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) ? true : false;
	}

	
	/*
	 * Read the current status value from shared preferences.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Reads the same private preferences file and key that writeStatus fills; it returns
		// UNKNOWN when nothing has been written.
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_PLAYLIST, Context.MODE_PRIVATE);
		if (sharedPrefs == null)
			return status;
		
		if (sharedPrefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	private void setStatus(PlaylistStatus status) {
		// Keeps the field used in broadcast extras in step with the persisted copy that readStatus
		// reads.
		this.status = status;
		writeStatus(PREFS_STATUS, status);
	}


	private void writeStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_PLAYLIST, Context.MODE_PRIVATE);
		if (sharedPrefs == null)
			return;
		
		SharedPreferences.Editor prefEditor = sharedPrefs.edit();
		if (prefEditor == null)
			return;
		
		prefEditor.putString(prefKey, status.name());
		// commit writes synchronously on the worker thread, so a readStatus call made after it
		// returns sees the new value.
		prefEditor.commit();
	}
	
	
	public static String getActionPrefix() { return PACKAGE + ".PlaylistManager."; };
	
	
	private static final String PACKAGE = "com.welsaria.bangezi.Audioplayer_1602656157_bdbfff9782";
	private static final String PREFS_PLAYLIST = PACKAGE + ".PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * onHandleIntent compares these with equals, so an intent with any other action is ignored.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	// Custom Extras sent via intents used to start this service
	private static final String EXTRA_PREFIX = "com.welsaria.bangezi.PlaylistManager.extra.";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	// Broadcast Intent actions. Subscribers can register for these actions, which are a signal that a task has completed.
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	
	/*
	 * Load the playlist from the local cache. A return value of null indicates that
	 * the playlist does not exist in the local cache, is stale, or could not be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long ttlMillisecs) {
		// Each load gets a fresh store, assigned to the field so that a cancel on the main thread
		// can mark it while read runs.
		fileStore = new Playlist.PlaylistFileStore();
		if (fileStore == null)
			return null;
		
		Playlist playlist = null;
		
		try {
			// The time is taken before reading, so the age is measured from when the load began.
			long now = System.currentTimeMillis();
			fileStore.read(this, filename);
			
			// A failed read sets ERROR_LOADING; a cancelled one sets no status here. Both return null.
			if (fileStore.isAborted())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (fileStore.isCancelled() || fileStore.isAborted())
				return playlist;

			// With a ttl of 86400000 ms and a timestamp 90000000 ms before now, the age exceeds
			// the limit and the result is STALE; a timestamp in the future gives a negative age,
			// which is also STALE.
			long elapsedTimeMillisecs = now - fileStore.timestamp;
			
			if ((ttlMillisecs > 0) && ((elapsedTimeMillisecs < 0)
					|| (elapsedTimeMillisecs > ttlMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			// FRESH is set only after conversion, and AudioService learns of the playlist before
			// onHandleIntent broadcasts it.
			playlist = fileStore.toPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// A missing file gives NOT_FOUND rather than an error; this catch must come before the
			// IOException one, since FileNotFoundException is its subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A failure here broadcasts ERROR_SAVING, with the filename when it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {	
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The field now holds this write, so while the status is SAVING, onDestroy leaves it
		// running.
		fileStore = new Playlist.PlaylistFileStore(playlist);
		if (fileStore == null) {
			return;
		}
		try {
			this.fileStore.write(this, filename);
			// SAVED and its broadcast follow only a write that returned without an IOException.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	/**
	 * Every error broadcast carries the current status name, which tells receivers whether
	 * loading, expanding or saving failed or was cancelled.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The current playlist is replaced before sending, so receivers that call
			// getCurrentPlaylist get this one; the intent carries only its id and filename.
			currentPlaylist = playlist;
			
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// As with a load, receivers get the playlist itself through getCurrentPlaylist, and
			// the intent carries only its id.
			currentPlaylist = playlist;
			
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
}
