/*
 * Tests AudioCacheService and AudioCacheMap end to end under Robolectric. setUp clears two static
 * fields, registers a receiver for the service's local broadcasts, and binds to get the
 * AudioCacheApi. Tests then send intents with start or call the API, and pump starts whatever
 * services the service asked for and runs the main looper. A loopback HttpServer serves the
 * downloads and holds some answers on a latch, so a test can act while a download is pending or
 * half done. await pumps until a condition holds.
 */
package com.welsaria.bangezi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs AudioCacheService as Android runs it: created, bound or started with its intents, and each
 * service that it asks for started in turn, the same instance again for the same class.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefixes for the service's action, broadcast and extra names; a suffix completes each one.
	 */
	static final String ACTION = "com.welsaria.bangezi.AudioCache.action.";
	static final String BROADCAST = "com.welsaria.bangezi.AudioCache.broadcast.";
	static final String EXTRA = "com.welsaria.bangezi.extra.";

	Application app;
	ServiceController<AudioCacheService> controller;
	AudioCacheApi api;
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Started services by class name, so a second start of the same class reaches the instance
	 * already made.
	 */
	private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() {
		// Clears the broadcast manager singleton and the service's static cacheRegistry, so
		// nothing left by an earlier test reaches this one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		app = RuntimeEnvironment.getApplication();
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "CANCELLED", "SAVED",
				"STATUS_CHANGE", "DELETED", "LOADED", "ERROR"}) {
			filter.addAction(BROADCAST + name);
		}
		// Lets intents with the default category through, as well as intents with no category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// Binding hands back a LocalBinder, and its service is the API the tests use.
		api = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
	}

	@After
	public void tearDown() {
		// Releases handlers still waiting on the latch before the server stops, so their threads
		// can finish.
		release.countDown();
		if (server != null) {
			server.stop(0);
		}
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private HttpServer server;
	/** Held answers go on once this is counted down. */
	private final CountDownLatch release = new CountDownLatch(1);

	/**
	 * Serves /a.mp3; /b.mp3 once released; /slow.mp3, 64 KiB then the rest once released;
	 * /page as text/html; anything else 404.
	 * @return The server's base URL.
	 */
	String serve() throws Exception {
		// Port 0 picks a free port on the loopback address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A pool lets held requests wait without blocking others, whereas the server's default
		// runs handlers one at a time.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			try (OutputStream out = exchange.getResponseBody()) {
				// /b.mp3 and /page wait here until the test releases them.
				if (path.startsWith("/b") || path.equals("/page")) {
					release.await();
				}
				final boolean audio = path.endsWith(".mp3");
				exchange.getResponseHeaders().add("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
				// /slow.mp3 sends 131072 zero bytes. Any other path sends its own text, so a
				// download of /a.mp3 saves the six characters "/a.mp3".
				final byte[] body = path.equals("/slow.mp3") ? new byte[128 * 1024] : path.getBytes("UTF-8");
				// Only paths ending in .mp3, plus /page, get 200. /gone.mp3x gets 404 with a
				// text/html type.
				exchange.sendResponseHeaders(audio || path.equals("/page") ? 200 : 404, body.length);
				// Half the body goes out and is flushed first, so for /slow.mp3 the client
				// receives 64 KiB before the handler blocks.
				out.write(body, 0, body.length / 2);
				out.flush();
				if (path.equals("/slow.mp3")) {
					release.await();
				}
				out.write(body, body.length / 2, body.length - body.length / 2);
			} catch (final InterruptedException e) {
				throw new java.io.IOException(e);
			}
		});
		server.start();
		// Names localhost while the server is bound to the loopback address.
		return "http://localhost:" + server.getAddress().getPort();
	}

	Intent download(final String uri) {
		return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
	}

	static String text(final File file) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
	}

	void start(final Intent intent) {
		// Every call uses start flags 0 and start id 1.
		controller.withIntent(intent).startCommand(0, 1);
	}

	/** Starts the services asked for and runs the main looper. */
	void pump() {
		// Drains every start request that the shadow application recorded, including requests made
		// while earlier services in this loop run.
		for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
			final String type = next.getComponent().getClassName();
			ServiceController<? extends Service> service = started.get(type);
			if (service == null) {
				try {
					// Each class is built with its first intent and created only once.
					service = Robolectric.buildService(Class.forName(type).asSubclass(Service.class), next).create();
				} catch (final ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				started.put(type, service);
			}
			// The start id is the number of distinct services started so far, not the number of
			// calls.
			service.withIntent(next).startCommand(0, started.size());
		}
		// Runs work posted to the main thread, queued local broadcasts among it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps until the condition holds, for 10 s at most. */
	void await(final BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 10000;
		// Pumps before the first check and between checks, sleeping 5 ms so worker threads can
		// progress. A timeout failure prints the broadcasts seen.
		for (pump(); !condition.getAsBoolean(); pump()) {
			assertTrue("timed out; broadcasts: " + broadcasts, System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (final InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The first broadcast of the kind whose URI or file extra is the given one, or null. */
	Intent broadcast(final String name, final String file) {
		for (Intent intent : broadcasts) {
			// A null file matches any broadcast of that kind. Otherwise either the FROM_URI or the
			// FILENAME extra must equal it.
			if ((BROADCAST + name).equals(intent.getAction()) && (file == null
					|| file.equals(intent.getStringExtra(EXTRA + "FROM_URI")) || file.equals(intent.getStringExtra(EXTRA + "FILENAME")))) {
				return intent;
			}
		}
		return null;
	}

	void awaitBroadcast(final String name, final String file) {
		await(() -> broadcast(name, file) != null);
	}

	File newFile(final String name, final String text) throws Exception {
		// Places the file inside the service's cache directory and creates any missing folders.
		final File file = new File(api.getCacheDirectory(), name);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
		return file;
	}

	/** Writes a cache file with one cached item, as the saver would. */
	void saveCacheFile(final String name, final String uri, final String path) throws Exception {
		// Builds the map in memory and writes it to a private app file of that name, where
		// LOAD_CACHE and switchCurrentFile look for it.
		final AudioCacheMap map = new AudioCacheMap(8, null);
		map.setItemPath(uri, path);
		map.setItemCached(uri, true);
		try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
			map.write(out);
		}
	}

	/** Makes the saved cache file with the one item the current cache. */
	void loadCache(final String name, final String uri, final String path) throws Exception {
		saveCacheFile(name, uri, path);
		// Waits for the LOADED broadcast naming the file, so the map is current when this returns.
		start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", name));
		awaitBroadcast("LOADED", name);
	}

	static AudioCacheMap readCacheFile(final File file) throws Exception {
		final AudioCacheMap map = new AudioCacheMap(8, null);
		try (InputStream in = new FileInputStream(file)) {
			map.read(in);
		}
		return map;
	}

	@Test
	public void saveCacheWritesTheCurrentCache() throws Exception {
		// Both the size from updateItemStatus and the cached flag have to survive the save and
		// read.
		api.updateItemStatus("http://host/a.mp3", 42, CacheItem.CacheStatus.DOWNLOADED);
		api.setItemCached("http://host/a.mp3", true);
		start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
		awaitBroadcast("SAVED", "saved");

		final CacheItem saved = readCacheFile(app.getFileStreamPath("saved")).getCacheItem("http://host/a.mp3");
		assertTrue(saved.cached);
		assertEquals(42, saved.size);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.status);
	}

	@Test
	public void loadCacheMakesTheSavedCacheCurrent() throws Exception {
		// An item added before the load must survive it, which shows that the load merges rather
		// than replaces.
		api.setItemStatus("http://host/new.mp3", CacheItem.CacheStatus.READY);
		loadCache("stored", "http://host/b.mp3", "/cache/b.mp3");

		assertTrue(api.isItemCached("http://host/b.mp3"));
		assertEquals("/cache/b.mp3", api.getItemPath("http://host/b.mp3"));
		assertTrue("the previous cache is merged in", api.hasItem("http://host/new.mp3"));
	}

	@Test
	public void switchingSavesTheNamedCacheAndLoadsTheNewOne() throws Exception {
		saveCacheFile("second", "http://host/b.mp3", "/cache/b.mp3");
		api.switchCurrentFile("first");
		// Switching from the default cache to "first", which has no file, first ends in ERROR.
		awaitBroadcast("ERROR", null); // "first" was never saved
		api.setItemStatus("http://host/a.mp3", CacheItem.CacheStatus.READY);

		// Switching to "second" saves the current items under "first" and then loads "second" in
		// their place.
		api.switchCurrentFile("second");
		awaitBroadcast("LOADED", "second");
		awaitBroadcast("SAVED", "first");

		assertTrue(api.isItemCached("http://host/b.mp3"));
		assertFalse(api.hasItem("http://host/a.mp3"));
		assertTrue(readCacheFile(app.getFileStreamPath("first")).hasItem("http://host/a.mp3"));
	}

	@Test
	public void requestLoadMergesAnotherCacheAndForgetsIt() throws Exception {
		saveCacheFile("other", "http://host/b.mp3", "/cache/b.mp3");
		api.setItemStatus("http://host/a.mp3", CacheItem.CacheStatus.READY);
		// requestLoad merges "other" into the current cache and then deletes its file.
		api.requestLoad("other");
		awaitBroadcast("LOADED", "other");
		await(() -> !app.getFileStreamPath("other").exists());

		assertTrue(api.hasItem("http://host/a.mp3"));
		assertTrue(api.isItemCached("http://host/b.mp3"));
		// With the file gone, a second request starts no service. The pumps above had already
		// drained the queue.
		api.requestLoad("other");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		final File file = newFile("c.mp3", "audio");
		loadCache("c", "http://host/c.mp3", file.getPath());
		// The DELETE intent removes the file and sets the item back to READY and uncached.
		start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", "http://host/c.mp3"));
		awaitBroadcast("DELETED", "http://host/c.mp3");

		assertFalse(file.exists());
		assertFalse(api.isItemCached("http://host/c.mp3"));
		assertEquals(CacheItem.CacheStatus.READY, api.getCacheItem("http://host/c.mp3").status);
	}

	@Test
	public void itemStateAnswersFromTheCurrentCacheAndBroadcastsStatus() throws Exception {
		loadCache("d", "http://host/d.mp3", "/cache/d.mp3");
		api.updateItemStatus("http://host/d.mp3", 42, CacheItem.CacheStatus.DOWNLOADED);
		// Overrides the size 42 that was set just before.
		api.setItemSize("http://host/d.mp3", 43);
		api.setItemCached("http://host/d.mp3", false);
		pump();

		final CacheItem item = api.getCacheItem("http://host/d.mp3");
		assertEquals(43, item.size);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
		assertFalse(api.isItemCached("http://host/d.mp3"));
		assertEquals("/cache/d.mp3", api.getItemPath("http://host/d.mp3"));
		// getItemKey maps a path back to its URI.
		assertEquals("http://host/d.mp3", api.getItemKey("/cache/d.mp3"));
		final Intent status = broadcast("STATUS_CHANGE", null);
		assertEquals("DOWNLOADED", status.getStringExtra(EXTRA + "STATUS"));
		assertEquals("http://host/d.mp3", status.getStringExtra(EXTRA + "FILE"));
		assertFalse(api.hasItem("http://host/none.mp3"));
		// A URI that is not in the cache still gives an item object, not null.
		assertEquals("", api.getCacheItem("http://host/none.mp3").key);
	}

	@Test
	public void aFullCacheEvictsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
		final File oldest = newFile("oldest.mp3", "audio");
		loadCache("full", "http://host/oldest.mp3", oldest.getPath());
		// One loaded item plus the default size in new items puts the cache one over. The least
		// recently used item, the first one loaded, is dropped with its file.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
			api.setItemCached("http://host/" + i + ".mp3", false);
		}
		pump();

		assertFalse(api.hasItem("http://host/oldest.mp3"));
		assertTrue(api.hasItem("http://host/0.mp3"));
		assertFalse(oldest.exists());
		assertEquals(oldest.getPath(), broadcast("DELETED", "http://host/oldest.mp3").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void mergeKeepsCachedItemsOverUncachedOnes() {
		final AudioCacheMap current = new AudioCacheMap(8, null);
		// a is cached only in other, so other's path replaces the current one. b is cached in
		// both, so the current path stays. c exists only in other and is added.
		current.setItemPath("http://host/a.mp3", "/cache/a-old.mp3");
		current.setItemPath("http://host/b.mp3", "/cache/b-mine.mp3");
		current.setItemCached("http://host/b.mp3", true);
		final AudioCacheMap other = new AudioCacheMap(8, null);
		other.setItemPath("http://host/a.mp3", "/cache/a-new.mp3");
		other.setItemCached("http://host/a.mp3", true);
		other.setItemPath("http://host/b.mp3", "/cache/b-theirs.mp3");
		other.setItemCached("http://host/b.mp3", true);
		other.setItemPath("http://host/c.mp3", "/cache/c.mp3");

		current.mergeFrom(other);

		assertEquals("/cache/a-new.mp3", current.getItemPath("http://host/a.mp3"));
		assertEquals("/cache/b-mine.mp3", current.getItemPath("http://host/b.mp3"));
		assertTrue(current.hasItem("http://host/c.mp3"));
	}

	@Test
	public void saverAndLoaderResultsForOtherNamesAreIgnored() {
		final LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
		// None of these names the current cache file, so the service must relay none of them.
		local.sendBroadcast(new Intent("com.welsaria.bangezi.AudioCacheSaver.broadcast.SAVED").putExtra(EXTRA + "FILENAME", "elsewhere"));
		local.sendBroadcast(new Intent("com.welsaria.bangezi.AudioCacheLoader.broadcast.FILE_NOT_FOUND").putExtra(EXTRA + "FILENAME", "elsewhere"));
		local.sendBroadcast(new Intent("com.welsaria.bangezi.AudioCacheLoader.broadcast.LOADED").putExtra(EXTRA + "FILENAME", "elsewhere"));
		pump();

		assertTrue(broadcasts.toString(), broadcasts.isEmpty());
	}

	@Test
	public void downloadsAreCachedAndTheLastOneSavesTheCache() throws Exception {
		final String base = serve();
		api.switchCurrentFile("dl");
		awaitBroadcast("ERROR", null); // "dl" was never saved
		// The test expects this intent to be sent once a.mp3 is downloaded, and the shadow records
		// it as a broadcast.
		final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		start(download(base + "/a.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		start(download(base + "/b.mp3"));
		start(download(base + "/b.mp3")); // pending already, so not counted twice
		awaitBroadcast("DOWNLOADED", base + "/a.mp3");
		final Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
		// The progress notification still names a.mp3, the download that finished.
		assertTrue(progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("a.mp3"));
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// Lets /b.mp3 answer. Its end is the last download, and it saves the cache as "dl".
		release.countDown();
		awaitBroadcast("SAVED", "dl");
		assertTrue(broadcast("DOWNLOADING", base + "/b.mp3") != null);
		for (String name : new String[] {"/a.mp3", "/b.mp3"}) {
			final CacheItem item = api.getCacheItem(base + name);
			assertTrue(item.cached);
			assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
			// Each file holds the path text the server sent for it.
			assertEquals(name, text(new File(item.path)));
		}
		assertTrue(readCacheFile(app.getFileStreamPath("dl")).isItemCached(base + "/b.mp3"));
	}

	@Test
	public void refusedMimeTypeAndHttpErrorEndInError() throws Exception {
		final String base = serve();
		// Released at once, so neither answer is held.
		release.countDown();
		start(download(base + "/page"));
		// .mp3x does not end with .mp3, so this path gets 404.
		start(download(base + "/gone.mp3x"));
		await(() -> api.getCacheItem(base + "/gone.mp3x").status == CacheItem.CacheStatus.ERROR
				&& api.getCacheItem(base + "/page").status == CacheItem.CacheStatus.ERROR);

		final List<String> messages = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if ((BROADCAST + "ERROR").equals(intent.getAction())) {
				messages.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			}
		}
		// The error for /page, which names text/html, must come before the error for the 404.
		assertTrue(messages.toString(), messages.get(0).contains("text/html") && messages.get(1).contains("404"));
		// After both failures the service must have left the foreground.
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
		assertFalse(api.isItemCached(base + "/page"));
	}

	@Test
	public void requestsThatStartNoDownloadShowNoNotification() throws Exception {
		final File file = newFile("e.mp3", "audio");
		loadCache("e", "http://host/e.mp3", file.getPath());
		// A URI that is already cached returns true without downloading, and an empty one returns
		// false.
		assertTrue(api.downloadFile("http://host/e.mp3"));
		assertFalse(api.downloadFile(""));
		pump();

		assertTrue(broadcast("ALREADY_IN_CACHE", "http://host/e.mp3") != null);
		// Neither call may put the service in the foreground.
		assertNull(shadowOf(controller.get()).getLastForegroundNotification());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		final String uri = serve() + "/slow.mp3";
		api.downloadFile(uri);
		// DOWNLOADING arrives while /slow.mp3 is held after its first half.
		awaitBroadcast("DOWNLOADING", uri);
		api.cancelDownload(uri);
		pump();
		release.countDown();
		// Releasing the server lets the held answer end. The item must still end CANCELLED,
		// uncached, and with no file at its path.
		await(() -> api.getCacheItem(uri).status == CacheItem.CacheStatus.CANCELLED);

		assertFalse(api.isItemCached(uri));
		assertFalse(new File(api.getItemPath(uri)).exists());
	}

	@Test
	public void aDownloadEndingAfterItsCacheWasSwitchedGoesIntoThatCachesFile() throws Exception {
		final String uri = serve() + "/slow.mp3";
		api.switchCurrentFile("A");
		awaitBroadcast("ERROR", null);
		api.downloadFile(uri);
		awaitBroadcast("DOWNLOADING", uri);
		// The download started while A was current, and switching to B saves A while the download
		// is still held.
		api.switchCurrentFile("B");
		awaitBroadcast("SAVED", "A");
		release.countDown();
		awaitBroadcast("DOWNLOADED", uri);
		// The finished download does not appear in B, the now current cache.
		assertFalse(api.hasItem(uri));

		AudioCacheService.registerCache("A", null);
		// Switching back loads A, which must now list the item as cached with all 131072 bytes on
		// disk.
		api.switchCurrentFile("A");
		awaitBroadcast("LOADED", "A");
		assertTrue(api.isItemCached(uri));
		assertEquals(128 * 1024, new File(api.getItemPath(uri)).length());
	}

	@Test
	public void aDownloadFailingAfterItsCacheWasSwitchedIsNoLongerPending() throws Exception {
		final String uri = serve() + "/page";
		api.switchCurrentFile("A");
		awaitBroadcast("ERROR", null);
		api.downloadFile(uri);
		// The switch happens before the held /page answer comes, so the failure arrives while B is
		// current.
		api.switchCurrentFile("B");
		awaitBroadcast("SAVED", "A");
		release.countDown();
		await(() -> shadowOf(controller.get()).isForegroundStopped());

		// The URI must no longer count as pending, so a new request starts FileDownloader again.
		assertTrue(api.downloadFile(uri));
		assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
