/*
 * Shows the activity_recorded_video_full layout on creation and has no other state or behaviour.
 */
package com.pelnerex.viewer.activities;

import android.app.Activity;
import android.os.Bundle;

import com.pelnerex.viewer.R;

public class RecordedVideoFullActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recorded_video_full);
	}
}
