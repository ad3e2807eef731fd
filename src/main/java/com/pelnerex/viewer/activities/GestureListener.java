package com.pelnerex.viewer.activities;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gestures on a full-screen view (FullScreenActivity's image, FullScreenVideoActivity's stream): a
 * double tap closes the screen.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {
	Activity activity;

	public GestureListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		activity.finish();
		return true;
	}
}
