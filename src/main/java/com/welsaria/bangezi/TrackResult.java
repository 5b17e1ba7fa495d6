package com.welsaria.bangezi;

/**
 * A track that TrackLoader found to be audio: what the player plays.
 */
final class TrackResult {

	final String location;

	final String mimeType;

	TrackResult(final String location, final String mimeType) {
		this.location = location;
		this.mimeType = mimeType;
	}
}
