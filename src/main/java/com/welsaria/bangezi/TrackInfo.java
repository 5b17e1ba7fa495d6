/*
 * Holds three lines of track text, primary, secondary and detail, fixed at construction.
 */
package com.welsaria.bangezi;

/**
 * What the player shows of a track: its artist, album and genre.
 */
final class TrackInfo {

	final String primaryText;

	final String secondaryText;

	final String detailText;

	TrackInfo(final String primaryText, final String secondaryText, final String detailText) {
		this.primaryText = primaryText;
		this.secondaryText = secondaryText;
		this.detailText = detailText;
	}
}
