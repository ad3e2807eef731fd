/*
 * Plays an MJPEG stream full screen in a RecMjpegView and, for recorded playback, drives a seek
 * bar, play/pause and forward buttons. onResume starts DoRead to open the stream. Its
 * onPostExecute sets the view's source and starts a Timer that runs UpdateSeekBar every 3 s to ask
 * the server for the playback location and move the seek bar. CameraCommand sends pause, play,
 * forward or seek commands. On success it has delayhandler rebuild the timer 1 s later, and that
 * timer polls only while canupdatevideo is set. onPause cancels both the timer and any pending
 * rebuild. The tasks share state through the timer, canupdatevideo and stopLoading fields and the
 * static WebService.PLAYBACK_CONTROL.
 */
package com.pelnerex.viewer.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.camera.simplemjpeg.MjpegInputStream;
import com.camera.simplemjpeg.RecMjpegView;
import com.pelnerex.viewer.MainMenu;
import com.pelnerex.viewer.R;
import com.pelnerex.viewer.libraries.WebService;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenRecVideoActivity extends Activity implements
		GestureDetector.OnDoubleTapListener {
	public RecMjpegView imgView1;
	MjpegInputStream ms;
	GestureDetector gestureDetector;
	public String path = "";
	public String cameraId = "";
	public boolean isrecordedscreen = true;
	/**
	 * seekbarminvalue maps between seek bar progress and server positions. With min 100, progress
	 * 25 is sent as position 125, and a reported location of 130 becomes progress 30.
	 */
	public int seekbarminvalue = 0;
	public int seekbarmaxvalue = 0;
	boolean isloadedonce = false;
	int recseconds = 0;
	public AsyncTask<String, Void, MjpegInputStream> tempdo;
	SeekBar incseekBar;
	Button imgplay, btnforward;
	/**
	 * Set by any seek bar change and cleared when a drag starts; only the timer built by
	 * delayhandler checks it.
	 */
	boolean canupdatevideo = false;
	Timer timer;
	/**
	 * Set by UpdateSeekBar when the server reports location "0"; while it is true, polled results
	 * are not applied to the seek bar.
	 */
	boolean stopLoading = false;

	
	/**
	 * Created while the activity is constructed on the main thread, so its messages and posted
	 * runnables run there.
	 */
	private Handler delayhandler = new delayhandler();

	/**
	 * A single Runnable instance is kept, so that removeCallbacks can find and drop a pending
	 * delayed post of it.
	 */
	private Runnable mLaunchTask = new Runnable() {

		@Override
		public void run() {
			delayhandler.sendEmptyMessage(0);
		}
	};
	public static boolean isRecFullScreen = false;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		try {
			// This class only ever sets the flag to true. It is set before anything here can
			// throw, so it holds even if the rest of onCreate fails.
			isRecFullScreen = true;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.setContentView(R.layout.activity_full_screen_rec_video);
			LinearLayout rlbotton = (LinearLayout) findViewById(R.id.rlbotton);

			incseekBar = (SeekBar) findViewById(R.id.btnplayslider);

			gestureDetector = new GestureDetector(FullScreenRecVideoActivity.this,
					new GestureRecListener(FullScreenRecVideoActivity.this));
			imgView1 = (RecMjpegView) findViewById(R.id.mjpegView1);
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// The key argument here must match that used in the other
				// activity
				path = extras.getString("path");
				isrecordedscreen = extras.getBoolean("isrecordedscreen");
				if (isrecordedscreen) {
					// Takes the segment after "playrecording/". For ".../playrecording/abc/x", the
					// substring "playrecording/abc/x" split on "/" gives "abc". If the marker is
					// missing, indexOf returns -1 and substring throws, and the outer catch skips
					// the rest of setup.
					cameraId = path.substring(path.indexOf("playrecording/"))
							.split("/")[1];
					seekbarminvalue = extras.getInt("seekbarminvalue");
					seekbarmaxvalue = extras.getInt("seekbarmaxvalue");
					recseconds = extras.getInt("recseconds");
					// Progress runs from 0 to recseconds and is an offset from seekbarminvalue.
					incseekBar.setMax(recseconds);
					rlbotton.setVisibility(View.VISIBLE);
				} else {
					rlbotton.setVisibility(View.GONE);
				}

			} else {
				rlbotton.setVisibility(View.GONE);

			}

			if (incseekBar != null) {
				incseekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								// fromUser is not checked, so progress set by UpdateSeekBar also
								// re-enables polling.
								canupdatevideo = true;

							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
								// Cancelling the timer stops polled positions from moving the
								// thumb during the drag. A cancelled Timer cannot be reused, so a
								// new one is built later.
								if (timer != null) {
									canupdatevideo = false;
									timer.cancel();
								}

							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								// The control URL is rebuilt from WebService.node on each user
								// action; UpdateSeekBar reads the static field as last set here.
								WebService.PLAYBACK_CONTROL = "https://www"
										+ WebService.node
										+ ".videoservice.example/api/v2/playbackcontrol/";
								DebugReportOnLogcat
										.ln(WebService.PLAYBACK_CONTROL);
								// The seek command carries an absolute position: seekbarminvalue
								// plus the thumb's progress.
								String command = WebService.PLAYBACK_CONTROL
										+ cameraId + "&command="
										+ (seekbarminvalue + seekBar.getProgress());
								CameraCommand com = new CameraCommand(
										FullScreenRecVideoActivity.this, command);
								com.execute();
								// This asks for the location once right away, separately from the
								// timer.
								new UpdateSeekBar(FullScreenRecVideoActivity.this, cameraId)
							.execute("");
							}
						});
			}

			imgplay = (Button) findViewById(R.id.btnplay1);
			// The tag holds the play state as "playing" or "paused", and the button shows the icon
			// for the opposite action.
			imgplay.setTag("playing");

			imgplay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The button stays disabled until CameraCommand's onPostExecute re-enables it,
					// so repeated taps cannot queue overlapping commands.
					imgplay.setEnabled(false);
					WebService.PLAYBACK_CONTROL = "https://www"
							+ WebService.node
							+ ".videoservice.example/api/v2/playbackcontrol/";

					if (imgplay.getTag().toString()
							.equalsIgnoreCase("playing")) {
						String command = WebService.PLAYBACK_CONTROL + cameraId
								+ "&command=pause";
						CameraCommand com = new CameraCommand(
								FullScreenRecVideoActivity.this, command);
						com.execute();
						// The tag and icon flip as soon as the command is sent, before its result
						// is known.
						imgplay.setTag("paused");
						imgplay.setBackgroundResource(R.drawable.play);
					} else if (imgplay.getTag().toString()
							.equalsIgnoreCase("paused")) {
						String command = WebService.PLAYBACK_CONTROL + cameraId
								+ "&command=play";
						CameraCommand com = new CameraCommand(
								FullScreenRecVideoActivity.this, command);
						com.execute();
						imgplay.setTag("playing");
						imgplay.setBackgroundResource(R.drawable.pause);
					}
				}

			});

			btnforward = (Button) findViewById(R.id.btnforward);
			btnforward.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Re-enabled in CameraCommand's onPostExecute, whatever the outcome.
					btnforward.setEnabled(false);
					WebService.PLAYBACK_CONTROL = "https://www"
							+ WebService.node
							+ ".videoservice.example/api/v2/playbackcontrol/";

					String command = WebService.PLAYBACK_CONTROL + cameraId
							+ "&command=fwd";
					CameraCommand com = new CameraCommand(
							FullScreenRecVideoActivity.this, command);
					com.execute();
				}
			});

			imgView1.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});

		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * Each message replaces the polling timer with a new one that polls every 3 s from now, unless
	 * the activity is finishing.
	 */
	class delayhandler extends Handler {

		
		public delayhandler() {

		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!isFinishing()) {
				if (timer != null)
					timer.cancel();
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Unlike the timer DoRead starts, this one skips polling while the user is
						// dragging the seek bar.
						if (canupdatevideo) {
							new UpdateSeekBar(FullScreenRecVideoActivity.this, cameraId)
									.execute("");
						}

					}
				}, 0, 3000); // updates every 3 secs
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending timer rebuild, so no new timer is created after destruction.
		delayhandler.removeCallbacks(mLaunchTask);
		ms = null;

		tempdo = null;
		incseekBar = null;
		timer = null;
		if (imgView1 != null) {

			imgView1 = null;
		}
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainMenu.wentbackground = false;

		// A fresh DoRead on every resume reopens the stream; its onPostExecute restarts the
		// polling that onPause stopped.
		tempdo = new DoRead(FullScreenRecVideoActivity.this, imgView1)
				.execute(path);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Polling stops here, with any pending restart. It starts again when the DoRead from
		// onResume reaches onPostExecute.
		delayhandler.removeCallbacks(mLaunchTask);
		if (timer != null)
			timer.cancel();

	}

	public class DoRead extends AsyncTask<String, Void, MjpegInputStream> {
		RecMjpegView currentcam;
		Context cont;
		Activity myactivity;
		ProgressDialog progress;

		public DoRead(Context context, RecMjpegView imgView) {
			cont = context;
			myactivity = (Activity) cont;
			currentcam = imgView;

		}

		@Override
		protected MjpegInputStream doInBackground(String... params) {
			// The dialog is cancellable. Cancelling it cancels this task with interruption, so
			// onPostExecute does not run, and no source is set and no timer is started.
			myactivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!isFinishing()) {
						progress = new ProgressDialog(FullScreenRecVideoActivity.this,
								R.style.AppCompatAlertDialogStyle);
						progress.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
						progress.getWindow().setBackgroundDrawable(
								new ColorDrawable(Color.TRANSPARENT));
						progress.setCancelable(true);
						progress.show();
						progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								DoRead.this.cancel(true);
							}
						});
					}
				}
			});
			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				if (LoginActivity.cookies != null && !LoginActivity.cookies.isEmpty()) {
					for (int i = 0; i < LoginActivity.cookies.size(); i++) {
						httpclient.getCookieStore().addCookie(LoginActivity.cookies.get(i));
					}
				} else {
					DebugReportOnLogcat.ln("None");
				}
				HttpGet httpget = new HttpGet(URI.create(params[0]));
				HttpResponse res = httpclient.execute(httpget);
				// On a 401, the connection is closed and null is passed on to setSource.
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					httpclient.getConnectionManager().shutdown();
					return null;
				}
				// The stream wraps the open response body, and the client is not shut down on this
				// path, so the connection stays readable by the view.
				return new MjpegInputStream(res.getEntity().getContent());
			} catch (ClientProtocolException e) {
				DebugReportOnLogcat.e(e);
				// Error connecting to camera
			} catch (RuntimeException e) {
				DebugReportOnLogcat.e(e);
			} catch (IOException e) {
				// Error connecting to camera
				DebugReportOnLogcat.e(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(MjpegInputStream result) {
			currentcam.setSource(result);
			currentcam.setDisplayMode(RecMjpegView.SIZE_BEST_FIT);

			// Polling starts at once (delay 0) and repeats every 3000 ms, in place of any earlier timer.
			if (timer != null)
				timer.cancel();
			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					new UpdateSeekBar(FullScreenRecVideoActivity.this, cameraId)
							.execute("");

				}
			}, 0, 3000); // updates every 3 secs
			this.myactivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing() && progress != null) {
						if (progress.isShowing()) {
							try {
								progress.cancel();
							} catch (Exception e) {

							}

						}
						progress = null;
					}
				}
			});
		}
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		finish();
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	/**
	 * The location query uses the activity's cameraId field and the current
	 * WebService.PLAYBACK_CONTROL.
	 */
	public class UpdateSeekBar extends AsyncTask<String, Void, String> {
		Context cont;
		Activity myactivity;
		ProgressDialog progress;

		public UpdateSeekBar(Context context, String cameraId) {
			cont = context;
			myactivity = (Activity) cont;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				if (LoginActivity.cookies != null && !LoginActivity.cookies.isEmpty()) {
					for (int i = 0; i < LoginActivity.cookies.size(); i++) {
						httpclient.getCookieStore().addCookie(LoginActivity.cookies.get(i));
					}
				} else {
					DebugReportOnLogcat.ln("None");
				}
				String getloc = WebService.PLAYBACK_CONTROL + cameraId
						+ "&command=getloc";
				// A null response makes the toString call below throw a NullPointerException,
				// which the RuntimeException handler turns into "".
				JSONObject response = WebService.connect(getParent(), getloc);

				DebugReportOnLogcat.ln("response" + response.toString());
				// The expected shape is {"data":{"getloc":[{"location":...}]}}, and only the first
				// array entry is read.
				JSONArray getLocArr = response.getJSONObject("data")
						.getJSONArray("getloc");
				JSONObject subdata = getLocArr.getJSONObject(0);
				String getLoc = subdata.getString("location");
				DebugReportOnLogcat.ln("response" + getLoc);
				// a location of "0" means playback has ended
				if (getLoc.equalsIgnoreCase("0")) {
					// Seek bar updates stop until a seek or play brings a position again.
					stopLoading = true;
					return "";
				}
				stopLoading = false;
				return subdata.getString("location");
			} catch (RuntimeException e) {
				DebugReportOnLogcat.e(e);
			} catch (JSONException e) {
				DebugReportOnLogcat.e(e);
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (!stopLoading && incseekBar != null && !TextUtils.isEmpty(result)) {
				// Converts the server position to thumb progress, for example location "130" with
				// min 100 gives 30. setProgress then fires onProgressChanged, which sets
				// canupdatevideo.
				int prog = (Integer.parseInt(result) - seekbarminvalue);
				incseekBar.setProgress(prog);
			}
		}
	}

	/**
	 * The command URL comes from the constructor, and execute's parameters are ignored. A reply
	 * succeeds only if it has "Playcmd" and the first entry's error is not "1".
	 */
	public class CameraCommand extends AsyncTask<String, Void, Boolean> {
		Context cont;
		Activity myactivity;
		public String commandUrl = "";

		public CameraCommand(Context context, String url) {
			cont = context;
			myactivity = (Activity) cont;
			commandUrl = url;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			List<Cookie> cookies = LoginActivity.cookies;
			if (cookies != null && !cookies.isEmpty()) {
				for (int i = 0; i < cookies.size(); i++) {
					httpclient.getCookieStore().addCookie(cookies.get(i));
				}
			} else {
				DebugReportOnLogcat.ln("None");
			}
			JSONObject response = WebService.connect(getParent(), commandUrl);
			try {
				if (response.has("Playcmd")) {
					JSONArray playcmdArr = response.getJSONArray("Playcmd");
					JSONObject subdata = playcmdArr.getJSONObject(0);
					String error = subdata.getString("error");
					if (error.equalsIgnoreCase("1"))
						return false;

					// Any restart still pending from an earlier command is dropped before a new
					// one is queued, so polling resumes about 1 s after the latest successful
					// command.
					delayhandler.removeCallbacks(mLaunchTask);
					// Posted on delayhandler, so that the removal above and onPause drop it. The
					// 1000 ms delay lets the command settle before polling starts again.
					myactivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							delayhandler.postDelayed(mLaunchTask, 1000);
						}
					});
					return true;
				}
			} catch (JSONException e) {
				DebugReportOnLogcat.e(e);
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Both buttons are re-enabled whether the command succeeded or not.
			imgplay.setEnabled(true);
			btnforward.setEnabled(true);
			// A command sent while paused keeps the paused state. Any other command leaves the
			// button in the playing state with the pause icon.
			if (!imgplay.getTag().toString()
					.equalsIgnoreCase("paused")) {
				imgplay.setTag("playing");
				imgplay.setBackgroundResource(R.drawable.pause);
			}
		}
	}

}
