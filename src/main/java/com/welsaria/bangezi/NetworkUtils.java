/*
 * Reports whether the device has a connected active network. It uses a context that setContext
 * must store first, and before that isConnected always answers false.
 */
package com.welsaria.bangezi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity as the ConnectivityManager reports it, for the application context handed in.
 */
final class NetworkUtils {

	private static Context context;

	private NetworkUtils() {
	}

	static void setContext(final Context context) {
		// Only the application context is kept in the static field, whichever component is passed.
		// A null argument throws here.
		NetworkUtils.context = context.getApplicationContext();
	}

	static boolean isConnected() {
		if (context == null) {
			return false;
		}
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and a missing active network both end in false.
		final NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return network != null && network.isConnected();
	}
}
