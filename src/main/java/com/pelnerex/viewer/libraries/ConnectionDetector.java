package com.pelnerex.viewer.libraries;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The context is static, so any screen can ask once a ConnectionDetector has been made (LoginActivity
 * makes the first).
 */
public class ConnectionDetector {
	private static Context _context;

	public ConnectionDetector(Context context) {
		_context = context;
	}

	public static boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
		return false;
	}
}
