package com.pelnerex.viewer.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.camera.simplemjpeg.MjpegInputStream;
import com.camera.simplemjpeg.MjpegView;
import com.pelnerex.viewer.R;
import com.pelnerex.viewer.libraries.WebService;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Plays the live stream of the "path" extra in an MjpegView, with the pan/tilt arrows for
 * "camera_id" when "pt_enabled" is set. A double tap closes it. The live tab leaves its streams and
 * the shared run flags alone while isLiveFullScreen is set, so this screen never clears those
 * flags: on close it only aborts its own request, which ends its own view's read loop.
 */
public class FullScreenVideoActivity extends Activity implements View.OnClickListener {
	public static boolean isLiveFullScreen = false;
	public MjpegView imgView1;
	GestureDetector gestureDetector;
	public String path = "";
	public String cameraId = "";
	HttpGet httpget;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.activity_full_screen_video);
		imgView1 = (MjpegView) findViewById(R.id.mjpegView1);
		LinearLayout directionView = (LinearLayout) findViewById(R.id.direction_view);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			path = extras.getString("path");
			cameraId = extras.getString("camera_id");
			if (extras.getBoolean("pt_enabled")) {
				directionView.setVisibility(View.VISIBLE);
			}
		}
		findViewById(R.id.left_view).setOnClickListener(this);
		findViewById(R.id.right_view).setOnClickListener(this);
		findViewById(R.id.up_view).setOnClickListener(this);
		findViewById(R.id.down_view).setOnClickListener(this);

		gestureDetector = new GestureDetector(this, new GestureListener(this));
		imgView1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		new DoRead().execute(path);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (httpget != null) {
			httpget.abort();
		}
	}

	/**
	 * Each arrow sends its direction for the camera, as the live tab's arrows do.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_view:
				new DoReadNew().execute(WebService.LIVE_STREAM_DIR + cameraId + "&action=left");
				break;
			case R.id.right_view:
				new DoReadNew().execute(WebService.LIVE_STREAM_DIR + cameraId + "&action=right");
				break;
			case R.id.up_view:
				new DoReadNew().execute(WebService.LIVE_STREAM_DIR + cameraId + "&action=up");
				break;
			case R.id.down_view:
				new DoReadNew().execute(WebService.LIVE_STREAM_DIR + cameraId + "&action=down");
				break;
		}
	}

	/**
	 * Opens the stream with the session cookies and hands it to the view; a 401 or a failed request
	 * gives the view a null source, which it does not play.
	 */
	public class DoRead extends AsyncTask<String, Void, MjpegInputStream> {

		@Override
		protected MjpegInputStream doInBackground(String... params) {
			DebugReportOnLogcat.ln(" DoRead :: URL value " + params[0]);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			if (LoginActivity.cookies != null && !LoginActivity.cookies.isEmpty()) {
				for (int i = 0; i < LoginActivity.cookies.size(); i++) {
					httpclient.getCookieStore().addCookie(LoginActivity.cookies.get(i));
				}
			} else {
				DebugReportOnLogcat.ln("None");
			}
			try {
				httpget = new HttpGet(URI.create(params[0]));
				HttpResponse res = httpclient.execute(httpget);
				DebugReportOnLogcat.ln(" response code:: " + res.getStatusLine().getStatusCode());
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					httpclient.getConnectionManager().shutdown();
					return null;
				}
				return new MjpegInputStream(res.getEntity().getContent());
			} catch (IOException e) {
				DebugReportOnLogcat.e(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(MjpegInputStream result) {
			imgView1.setDisplayMode(4);
			imgView1.setSource(result);
		}
	}

	/**
	 * Sends one pan/tilt command; the reply's body is not used.
	 */
	public class DoReadNew extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			DebugReportOnLogcat.ln(" DoReadNew :: URL value " + params[0]);
			WebService.GetQuery(params[0]);
			return null;
		}
	}
}
