package com.camera.simplemjpeg;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The live stream view under the name the layouts and screens use: LiveMjpegView holds the whole
 * logic, and its static run flags are this view's too.
 */
public class MjpegView extends LiveMjpegView {
	public boolean suspending = false;

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
