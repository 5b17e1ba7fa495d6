/*
 * Holds the current playlist in a static volatile field, so a write on one thread is seen on
 * others. Loading and expanding both just replace it.
 */
package com.welsaria.bangezi;

/**
 * Keeps the playlist that the playlist managers hand over as the one to play.
 */
final class AudioService {

	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}
}
