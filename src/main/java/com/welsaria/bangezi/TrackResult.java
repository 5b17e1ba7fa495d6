/*
 * Carries the location of a track that TrackLoader found to answer with audio.
 */
package com.welsaria.bangezi;

/**
 * A track that TrackLoader found to be audio: what the player plays.
 */
final class TrackResult {

	final String location;

	TrackResult(final String location) {
		this.location = location;
	}
}
