/*
 * Callback through which fetched track info is handed to the listener.
 */
package com.welsaria.bangezi;

/**
 * Told on the main thread of the info fetched for a track.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
