/*
 * Reads the smallest-width configuration and the display width in pixels from a Context's
 * resources.
 */
package com.welsaria.bangezi;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for layout code.
 */
final class DisplayUtils {

	private DisplayUtils() {
	}

	/**
	 * True when the configuration defines its smallest screen width in dps.
	 */
	static boolean hasSmallestWidthDps(final Context context) {
		// smallestScreenWidthDp is SMALLEST_SCREEN_WIDTH_DP_UNDEFINED when the configuration does
		// not set it.
		return context.getResources().getConfiguration().smallestScreenWidthDp
				!= Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED;
	}

	/**
	 * The screen's width in pixels.
	 */
	static int getScreenWidth(final Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
