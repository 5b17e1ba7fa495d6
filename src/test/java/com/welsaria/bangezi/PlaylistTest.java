/*
 * Checks that a file store in the cancelled state reads a saved file yet builds no playlist, and
 * that a cancelled builder builds null even after tracks are added.
 */
package com.welsaria.bangezi;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	@Test
	public void cancelledReadAndBuildGiveNoPlaylist() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		new Playlist.PlaylistFileStore(PlaylistManagersTest.samplePlaylist()).write(app, "walks");
		final Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
		// The state is set before read, so the read starts already cancelled.
		store.state = Playlist.PlaylistFileStore.FetchState.CANCELLED;

		store.read(app, "walks");

		assertTrue(store.isCancelled());
		assertNull(store.toPlaylist(app));

		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("pl-2", "Runs");
		builder.cancel();
		assertNull(builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {""}).build());
		assertTrue(builder.isCancelled());
	}
}
