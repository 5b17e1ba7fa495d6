/*
 * Tests Audioplayer_1602656157_bdbfff9782 end to end. Each test registers media or metadata for a
 * URL with Robolectric's shadows and opens the player on it. It then uses await, which runs the
 * main looper, to wait for TrackLoader's callbacks and the track info dialog. The local server
 * decides what TrackLoader sees: audio, text/html or 404. Track info is asked for through menu
 * item 1 and shows a ProgressDialog. It ends in an AlertDialog of the metadata and any stored load
 * error, or in a toast when the read fails.
 */
package com.welsaria.bangezi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

/**
 * Opens the player with a VIEW intent, as Android starts it, on URLs of an HTTP server here;
 * Robolectric's MediaPlayer and MediaMetadataRetriever stand in for the device's decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private HttpServer server;
	private String base;

	/** Serves *.mp3 as audio/mpeg, /page as text/html, anything else 404. */
	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// No executor is set, so the server answers one request at a time.
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
			// Every body is the four bytes "body", whatever the path.
			exchange.sendResponseHeaders(path.endsWith(".mp3") || path.equals("/page") ? 200 : 404, 4);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("body".getBytes("UTF-8"));
			}
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void await(final BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10000;
		// Idles before each check so that callbacks posted by worker threads have run, and gives
		// up after 10 s.
		for (shadowOf(Looper.getMainLooper()).idle(); !condition.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private static Audioplayer_1602656157_bdbfff9782 open(final String url) {
		// setup runs the activity through its start-up with the VIEW intent, so loading begins at
		// once.
		return Robolectric.buildActivity(Audioplayer_1602656157_bdbfff9782.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
	}

	/** Asks for the track info and waits for the dialog that answers. */
	private static Dialog trackInfo(final Audioplayer_1602656157_bdbfff9782 player) throws InterruptedException {
		// Menu item 1 asks for track info, and the ProgressDialog must show before the answer.
		assertTrue(shadowOf(player).clickMenuItem(1));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Ends when the progress dialog gives way to another dialog, or when a toast shows
		// instead.
		await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowToast.getLatestToast() != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void anAudioUrlIsLoadedAndPlayed() throws Exception {
		final String url = base + "/song.mp3";
		// Registers the URL with the shadow MediaPlayer so that it can prepare and start that
		// source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final Audioplayer_1602656157_bdbfff9782 player = open(url);
		// The first view of the content is a TextView showing the URL's last path segment.
		assertEquals("song.mp3", ((TextView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());

		await(() -> player.mediaPlayer != null && shadowOf(player.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(url), shadowOf(player.mediaPlayer).getDataSource());
	}

	@Test
	public void trackInfoShowsTheMetadataAndTheLoadError() throws Exception {
		final String url = base + "/page";
		// The retriever's metadata is keyed by the URL together with an empty header map.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Walks");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
		final Audioplayer_1602656157_bdbfff9782 player = open(url);
		// /page answers 200 with text/html, so TrackLoader reports NOT_AUDIO and the player keeps
		// the message.
		await(() -> player.trackErrorMessage != null);

		final Dialog dialog = trackInfo(player);
		assertEquals("page", shadowOf((AlertDialog) dialog).getTitle());
		// The message lists artist, album and genre, then the load error and the URL, one per
		// line. The title is the last path segment.
		assertEquals("Ann\nWalks\nFolk\n" + player.trackErrorMessage + "\n" + url, shadowOf((AlertDialog) dialog).getMessage());
		assertTrue(player.trackErrorMessage.contains("text/html"));
	}

	@Test
	public void onlyNoAnswerAndNotAudioStoreTheLoadError() throws Exception {
		// /gone gets 404, an HTTP code, which the player must not keep as a load error.
		final Audioplayer_1602656157_bdbfff9782 notFound = open(base + "/gone");
		final int closedPort;
		// The socket is bound and closed again, so the request finds no server on this port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		final Audioplayer_1602656157_bdbfff9782 noServer = open("http://localhost:" + closedPort + "/song.mp3");
		// Both loads have finished once no thread named TrackLoader remains.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("TrackLoader")));

		// The failed connection arrives as NO_RESPONSE with the exception's text, which names the
		// connect failure.
		assertTrue(noServer.trackErrorMessage.contains("Connect"));

		assertNull(notFound.trackErrorMessage);
		// A 404 also creates no MediaPlayer.
		assertNull(notFound.mediaPlayer);
	}

	@Test
	public void offlineTrackInfoShowsTitleAndLocationOnly() throws Exception {
		final String url = base + "/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final Audioplayer_1602656157_bdbfff9782 player = open(url);
		// The network is taken away after the load, so only the info request sees the device
		// offline.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		final Dialog dialog = trackInfo(player);
		assertEquals("song.mp3", shadowOf((AlertDialog) dialog).getTitle());
		// Offline, the artist registered above is not shown, and the message is the URL alone.
		assertEquals(url, shadowOf((AlertDialog) dialog).getMessage());
	}

	@Test
	public void aFailedReadShowsTheToast() throws Exception {
		final String url = base + "/song.mp3";
		// Makes every metadata read for this URL throw.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final Audioplayer_1602656157_bdbfff9782 player = open(url);

		trackInfo(player);
		// The failure shows the unable_to_get_track_info toast, and the progress dialog is gone.
		assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(player).getDialogById(Audioplayer_1602656157_bdbfff9782.DIALOG_PROGRESS));
	}
}
