/*
 * Holds a serializable playlist of AudioItems with its metadata, built through PlaylistBuilder and
 * stored through PlaylistFileStore. The builder collects tracks from parallel string arrays,
 * extends trackOrder up to the track count and hands its fields to the private constructor. Its
 * volatile state can be cancelled from another thread, and no later builder step replaces that
 * cancel. The store writes a save time and then the playlist object to a private app file, reads
 * both back in the same order, and marks a file holding anything else ABORTED.
 */
package com.welsaria.bangezi;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A playlist of AudioItems with its metadata. PlaylistBuilder makes one, adding tracks from
 * string arrays; PlaylistFileStore writes one to an app file and reads it back.
 */
final class Playlist implements Serializable {

	/**
	 * Written with every playlist. A stream whose value differs makes readObject throw
	 * InvalidClassException, an ObjectStreamException, so PlaylistFileStore.read ends ABORTED.
	 */
	private static final long serialVersionUID = 1L;

	final String id;

	final String title;

	final String creator;

	final String category;

	final String description;

	final String version;

	final List<AudioItem> tracks;

	final int currentIndex;

	/**
	 * Indexes into tracks in the order they are played.
	 */
	final int[] trackOrder;

	final Map<String, String> properties;

	/**
	 * Takes the builder's list, order array and map by reference, without copying them.
	 */
	private Playlist(final PlaylistBuilder builder) {
		id = builder.id;
		title = builder.title;
		creator = builder.creator;
		category = builder.category;
		description = builder.description;
		version = builder.version;
		tracks = builder.tracks;
		currentIndex = builder.currentIndex;
		trackOrder = builder.trackOrder;
		properties = builder.properties;
	}

	/**
	 * Builds a playlist; cancel() may be called from another thread while tracks are added.
	 */
	static final class PlaylistBuilder {

		final String id;

		final String title;

		String creator;

		String category;

		String description;

		String version;

		List<AudioItem> tracks;

		/**
		 * None of the builder's own methods set this, so it stays 0 unless a caller assigns it.
		 */
		int currentIndex;

		int[] trackOrder;

		Map<String, String> properties;

		/**
		 * Read from other threads without locking, hence volatile. Writes go through the
		 * synchronized cancel and moveTo.
		 */
		private volatile PlaylistFileStore.FetchState state = PlaylistFileStore.FetchState.PENDING;

		PlaylistBuilder(final String id, final String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Appends one track for each file, with the title, description and type at the same index.
		 * The tracks handed in are copied, not changed.
		 */
		PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types) {
			moveTo(PlaylistFileStore.FetchState.RUNNING);
			// Works on a copy and assigns it at the end, so later calls do not change a list that
			// a built Playlist already holds.
			final List<AudioItem> added = (tracks != null) ? new ArrayList<AudioItem>(tracks) : new ArrayList<AudioItem>();
			// A cancel stops the loop between tracks, and the tracks added up to then are still
			// kept in the builder.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				// titles, descriptions and types must be at least as long as files, or this throws
				// ArrayIndexOutOfBoundsException.
				added.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
			}
			tracks = added;
			return this;
		}

		/**
		 * @return The playlist, or null once cancelled. New tracks are played after the old ones.
		 */
		Playlist build() {
			if (tracks == null) {
				tracks = new ArrayList<AudioItem>();
			}
			// Only an order that exists and is too short is extended, and each new slot gets its
			// own index. With trackOrder {2, 0, 1} and five tracks it becomes {2, 0, 1, 3, 4}. A
			// null order stays null, and a longer one is left as is.
			if (trackOrder != null && trackOrder.length < tracks.size()) {
				final int oldLength = trackOrder.length;
				trackOrder = Arrays.copyOf(trackOrder, tracks.size());
				for (int i = oldLength; i < trackOrder.length; i++) {
					trackOrder[i] = i;
				}
			}
			// moveTo leaves CANCELLED in place, so a cancel at any point before the check below
			// makes build return null.
			moveTo(PlaylistFileStore.FetchState.DONE);
			return isCancelled() ? null : new Playlist(this);
		}

		synchronized void cancel() {
			state = PlaylistFileStore.FetchState.CANCELLED;
		}

		/**
		 * Synchronized with cancel, so a cancel cannot land between the check and the write and
		 * then be overwritten.
		 */
		private synchronized void moveTo(final PlaylistFileStore.FetchState next) {
			if (state != PlaylistFileStore.FetchState.CANCELLED) {
				state = next;
			}
		}

		boolean isPending() {
			return state == PlaylistFileStore.FetchState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistFileStore.FetchState.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistFileStore.FetchState.CANCELLED;
		}
	}

	/**
	 * Writes a playlist with the time of the save to an app file, and reads it back. The playlist
	 * managers set state to CANCELLED from another thread to stop a read.
	 */
	static final class PlaylistFileStore {

		enum FetchState {
			PENDING,
			RUNNING,
			DONE,
			/** Stopped from outside; what was read is dropped. */
			CANCELLED,
			/** The file holds no playlist. */
			ABORTED
		}

		/**
		 * Volatile because another thread sets CANCELLED while read or write runs on this one.
		 */
		volatile FetchState state = FetchState.PENDING;

		/**
		 * Wall-clock milliseconds of the save, read back from the file.
		 */
		long timestamp;

		private Playlist playlist;

		PlaylistFileStore() {
		}

		PlaylistFileStore(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * @throws FileNotFoundException When the app has no file of that name.
		 */
		void read(final Context context, final String name) throws IOException {
			// A store cancelled before the read starts opens no file.
			if (isCancelled()) {
				return;
			}
			state = FetchState.RUNNING;
			try (InputStream file = context.openFileInput(name);
					ObjectInputStream in = new ObjectInputStream(file)) {
				// The file holds a long save time followed by one object, the same order that
				// write uses.
				final long savedAt = in.readLong();
				final Object read = in.readObject();
				// Checked again after the slow read. A cancel here leaves timestamp and playlist
				// untouched and state CANCELLED.
				if (isCancelled()) {
					return;
				}
				if (read instanceof Playlist) {
					timestamp = savedAt;
					playlist = (Playlist) read;
					state = FetchState.DONE;
				} else {
					state = FetchState.ABORTED;
				}
			} catch (final ClassNotFoundException | java.io.ObjectStreamException e) {
				state = FetchState.ABORTED;
			}
		}

		void write(final Context context, final String name) throws IOException {
			state = FetchState.RUNNING;
			// The same value is written to the file and kept in timestamp.
			timestamp = System.currentTimeMillis();
			try (OutputStream file = context.openFileOutput(name, Context.MODE_PRIVATE);
					ObjectOutputStream out = new ObjectOutputStream(file)) {
				out.writeLong(timestamp);
				out.writeObject(playlist);
			}
			// A cancel that arrived during the write is kept, even though the file was still
			// written in full.
			if (!isCancelled()) {
				state = FetchState.DONE;
			}
		}

		/**
		 * @return The playlist read or handed in, or null when none was read.
		 */
		Playlist toPlaylist(final Context context) {
			return playlist;
		}

		boolean isPending() {
			return state == FetchState.PENDING;
		}

		boolean isRunning() {
			return state == FetchState.RUNNING;
		}

		boolean isCancelled() {
			return state == FetchState.CANCELLED;
		}

		boolean isAborted() {
			return state == FetchState.ABORTED;
		}
	}
}
