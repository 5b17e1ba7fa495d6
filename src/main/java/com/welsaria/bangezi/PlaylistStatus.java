/*
 * Names the states a playlist request moves through for loading, expanding and saving, with their
 * success and error outcomes.
 */
package com.welsaria.bangezi;

/**
 * The status that the playlist managers write after each step of a request.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
