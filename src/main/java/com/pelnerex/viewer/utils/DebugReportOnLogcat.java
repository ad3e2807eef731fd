package com.pelnerex.viewer.utils;

import android.util.Log;

/**
 * Writes the app's debug lines and caught exceptions to the Android log.
 */
public class DebugReportOnLogcat {
	private static final String TAG = "Pelnerex";

	public static void ln(String message) {
		Log.d(TAG, message);
	}

	public static void e(Exception e) {
		Log.e(TAG, String.valueOf(e), e);
	}
}
