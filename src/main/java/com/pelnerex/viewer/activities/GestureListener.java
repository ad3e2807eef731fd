package com.pelnerex.viewer.activities;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gestures on FullScreenActivity's image: a double tap closes the screen.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {
	FullScreenActivity activity;

	public GestureListener(FullScreenActivity activity) {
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
