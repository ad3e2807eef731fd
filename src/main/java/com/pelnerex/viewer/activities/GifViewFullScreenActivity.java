package com.pelnerex.viewer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.felipecsl.gifimageview.library.GifImageView;
import com.pelnerex.viewer.R;
import com.pelnerex.viewer.gif.GifDataDownloader;
import com.pelnerex.viewer.libraries.WebService;

/**
 * Shows the tapped motion preview (WebService.previewBytes, null when it had not arrived) at once, then
 * the larger image of the "path" extra once it is downloaded.
 */
public class GifViewFullScreenActivity extends Activity {
	GifImageView gifImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_gif_view_full_screen);
		gifImageView = (GifImageView) findViewById(R.id.gifImageView);
		gifImageView.setBytes(WebService.previewBytes);
		gifImageView.startAnimation();

		new GifDataDownloader() {
			@Override
			protected void onPostExecute(byte[] bytes) {
				// A failed download keeps the preview.
				if (bytes != null) {
					gifImageView.setBytes(bytes);
					gifImageView.startAnimation();
				}
			}
		}.execute(getIntent().getStringExtra("path"));
	}
}
