package com.pelnerex.viewer.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * State shared between the screens: the open alert, whether the nine-view grid is showing, and
 * the spinner positions to restore.
 */
public class Utils {
	public static AlertDialog alertDialog = null;
	public static boolean moreCamera = false;
	public static int groupSelectCamera = 0;
	public static int recSelectCamera = 0;

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
