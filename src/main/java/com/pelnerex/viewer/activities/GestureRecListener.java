package com.pelnerex.viewer.activities;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gestures on FullScreenRecVideoActivity's view: the double tap goes to the activity, which closes
 * itself. onDown must claim the touch, or the detector never sees the second tap.
 */
public class GestureRecListener extends GestureDetector.SimpleOnGestureListener {
	FullScreenRecVideoActivity activity;

	public GestureRecListener(FullScreenRecVideoActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return activity.onDoubleTap(e);
	}
}
