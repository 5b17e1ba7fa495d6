/*
 * Parameterized tests run one set of scenarios against two IntentService playlist managers. Each
 * manager is given as its class, its action prefix and static accessors for its load intent, saved
 * status and current playlist. setUp clears the current playlist and registers a local receiver
 * that records every broadcast under that prefix. run starts a fresh service with queued intents
 * and drains its worker and the main looper. Each test then checks the last recorded broadcast,
 * the status, the current playlist and files in the app's private storage.
 */
package com.welsaria.bangezi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each playlist manager as Android runs it: the service started with intents, its worker
 * thread left to finish, its broadcasts delivered on the main looper.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * Extra keys use this fixed prefix for both managers, while actions and broadcasts use each
	 * manager's own prefix.
	 */
	private static final String EXTRA = "com.welsaria.bangezi.PlaylistManager.extra.";

	/**
	 * The first element of each row, the short name, labels the test; the row order must match the
	 * constructor's parameters.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return Arrays.asList(
			new Object[] {
				"1c05", Audioplayer_1602656152_1c05bfefb9_PlaylistManager.class,
				Audioplayer_1602656152_1c05bfefb9_PlaylistManager.getActionPrefix(),
				(BiFunction<Context, String, Intent>) Audioplayer_1602656152_1c05bfefb9_PlaylistManager::createLoadIntent,
				(Function<ContextWrapper, PlaylistStatus>) Audioplayer_1602656152_1c05bfefb9_PlaylistManager::readStatus,
				(Supplier<Playlist>) Audioplayer_1602656152_1c05bfefb9_PlaylistManager::getCurrentPlaylist,
				(Consumer<Playlist>) Audioplayer_1602656152_1c05bfefb9_PlaylistManager::setCurrentPlaylist },
			new Object[] {
				"bdbf", Audioplayer_1602656157_bdbfff9782_PlaylistManager.class,
				Audioplayer_1602656157_bdbfff9782_PlaylistManager.getActionPrefix(),
				(BiFunction<Context, String, Intent>) Audioplayer_1602656157_bdbfff9782_PlaylistManager::buildLoadIntent,
				(Function<ContextWrapper, PlaylistStatus>) Audioplayer_1602656157_bdbfff9782_PlaylistManager::readStatus,
				(Supplier<Playlist>) Audioplayer_1602656157_bdbfff9782_PlaylistManager::getCurrentPlaylist,
				(Consumer<Playlist>) Audioplayer_1602656157_bdbfff9782_PlaylistManager::setCurrentPlaylist });
	}

	private final Class<? extends IntentService> type;
	private final String prefix;
	private final BiFunction<Context, String, Intent> loadIntent;
	private final Function<ContextWrapper, PlaylistStatus> readStatus;
	private final Supplier<Playlist> currentPlaylist;
	private final Consumer<Playlist> setCurrentPlaylist;

	private Application app;
	/**
	 * JUnit builds a new instance per test, so this list starts empty each time; the receiver adds
	 * to it in delivery order.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	/**
	 * name is used only for the test label and is not kept.
	 */
	public PlaylistManagersTest(final String name, final Class<? extends IntentService> type, final String prefix,
			final BiFunction<Context, String, Intent> loadIntent, final Function<ContextWrapper, PlaylistStatus> readStatus,
			final Supplier<Playlist> currentPlaylist, final Consumer<Playlist> setCurrentPlaylist) {
		this.type = type;
		this.prefix = prefix;
		this.loadIntent = loadIntent;
		this.readStatus = readStatus;
		this.currentPlaylist = currentPlaylist;
		this.setCurrentPlaylist = setCurrentPlaylist;
	}

	@Before
	public void setUp() {
		// Dropping the singleton makes the next getInstance build a fresh manager for this test's
		// application, so receivers from earlier tests are not kept.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		app = RuntimeEnvironment.getApplication();
		// Clears the shared current playlist so tests that load, cancel or expand without a
		// playlist start from null.
		setCurrentPlaylist.accept(null);
		final IntentFilter filter = new IntentFilter();
		// Only these five broadcasts are recorded; any other action is missed and lastBroadcast
		// would fail on it.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		// A broadcast that carries the default category matches only if the filter lists it, and
		// intents without categories match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Shared with PlaylistTest; the single track is at index 0, which trackOrder points to, and
	 * the load test checks these exact values.
	 */
	static Playlist samplePlaylist() {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("pl-1", "Walks");
		builder.creator = "Ann";
		builder.category = "Outdoors";
		builder.description = "Tracks for walking";
		builder.version = "3";
		builder.tracks = Collections.singletonList(new AudioItem("Dawn", "https://example.com/dawn.mp3", "First", "audio/mpeg"));
		builder.trackOrder = new int[] {0};
		builder.properties = Collections.singletonMap("mood", "calm");
		return builder.build();
	}

	private Intent action(final String name) {
		// Explicit intent: no data URI, routed to the manager class under test.
		return new Intent(prefix + "action." + name, null, app, type);
	}

	/** Starts one service with the intents, in order, while its worker is held, then lets it run. */
	private void run(final Intent... intents) {
		final ServiceController<? extends IntentService> controller = Robolectric.buildService(type).create();
		// Pausing the IntentService worker looper holds onHandleIntent, so every intent is queued
		// before any is handled; the cancel test depends on this.
		final Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		shadowOf(worker).pause();
		int startId = 0;
		for (Intent intent : intents) {
			// Start ids count up from 1 in the order given.
			controller.withIntent(intent).startCommand(0, ++startId);
		}
		shadowOf(worker).unPause();
		// idle runs the queued intents in order on the worker; the main looper then delivers the
		// local broadcasts, which are posted there rather than sent at once.
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent lastBroadcast(final String name) {
		// The message lists every broadcast seen, to show what arrived instead.
		assertTrue("broadcasts: " + broadcasts, !broadcasts.isEmpty());
		final Intent last = broadcasts.get(broadcasts.size() - 1);
		assertEquals(prefix + "broadcast." + name, last.getAction());
		return last;
	}

	@Test
	public void saveWritesTheCurrentPlaylist() {
		setCurrentPlaylist.accept(samplePlaylist());
		run(action("SAVE").putExtra(EXTRA + "FILENAME", "walks"));

		// The saved broadcast echoes the file name, and the file lands in app-private storage
		// under that name.
		assertEquals("walks", lastBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, readStatus.apply(app));
		assertTrue(app.getFileStreamPath("walks").exists());
	}

	@Test
	public void loadMakesTheSavedPlaylistCurrent() throws Exception {
		// Writes the playlist file directly so the load does not rely on the manager's own save.
		new Playlist.PlaylistFileStore(samplePlaylist()).write(app, "walks");
		run(loadIntent.apply(app, "walks"));

		assertEquals("pl-1", lastBroadcast("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, readStatus.apply(app));
		final Playlist loaded = currentPlaylist.get();
		assertEquals("Walks", loaded.title);
		assertEquals("Ann", loaded.creator);
		assertEquals("3", loaded.version);
		assertEquals("calm", loaded.properties.get("mood"));
		assertEquals("https://example.com/dawn.mp3", loaded.tracks.get(0).location);
		// Loading also hands the same instance to AudioService.
		assertSame(loaded, AudioService.playlist);
	}

	@Test
	public void expandAddsTheResourceTracksAndSaves() {
		setCurrentPlaylist.accept(samplePlaylist());
		run(action("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILENAME", "expanded"));

		// Expanding broadcasts first, then saving broadcasts last, since SAVE_AFTER_EXPANDING is
		// set.
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		lastBroadcast("PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, readStatus.apply(app));
		final List<AudioItem> tracks = currentPlaylist.get().tracks;
		// The resource tracks are appended after the sample track, so the last entry comes from
		// the resource arrays, while the id stays the sample's.
		assertEquals("Evening", tracks.get(tracks.size() - 1).title);
		assertEquals("The evening track", tracks.get(tracks.size() - 1).description);
		assertEquals("pl-1", currentPlaylist.get().id);
		assertSame(currentPlaylist.get(), AudioService.playlist);
		assertTrue(app.getFileStreamPath("expanded").exists());
	}

	@Test
	public void cancelReachesAQueuedLoad() throws Exception {
		new Playlist.PlaylistFileStore(samplePlaylist()).write(app, "walks");
		// While the worker is held, CANCEL is started before the load is handled, and the load is
		// expected to end cancelled with no current playlist.
		run(loadIntent.apply(app, "walks"), action("CANCEL"));

		assertEquals("CANCELLED_LOADING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus.apply(app));
		assertNull(currentPlaylist.get());
	}

	@Test
	public void loadOfAFileOlderThanTheMaxAgeIsStale() throws Exception {
		new Playlist.PlaylistFileStore(samplePlaylist()).write(app, "walks");
		// Sleeping 20 ms makes the file older than the 10 ms max age below, so the load reports
		// STALE.
		Thread.sleep(20);
		run(action("LOAD").putExtra(EXTRA + "FILENAME", "walks").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));

		assertEquals("STALE", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertNull(currentPlaylist.get());
	}

	@Test
	public void loadFailuresTellWhy() throws Exception {
		// Three failures: a missing file gives NOT_FOUND, a file of plain text gives
		// ERROR_LOADING, and an empty name gives an ERROR broadcast instead of
		// PLAYLIST_NOT_LOADED.
		run(loadIntent.apply(app, "missing"));
		assertEquals("NOT_FOUND", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		try (java.io.OutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
			out.write("no playlist".getBytes("UTF-8"));
		}
		run(loadIntent.apply(app, "broken"));
		assertEquals("ERROR_LOADING", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, readStatus.apply(app));

		run(loadIntent.apply(app, ""));
		assertEquals("ERROR_LOADING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandWithoutAPlaylistFails() {
		// setUp left no current playlist, so expanding has nothing to add tracks to.
		run(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files));

		assertEquals("ERROR_EXPANDING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus.apply(app));
	}
}
