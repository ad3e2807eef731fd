/*
 * Hosts four tabs (dashboard, live stream, recorded video, motion events), each an embedded
 * activity, under a top bar whose refresh and logout buttons act on whichever tab is shown.
 * Switching tabs resets static playback state held by other classes, broadcasts "update_record"
 * and "update_live", and then starts the chosen tab's content. Two flags remember whether the live
 * or recorded tab was last entered, so their tables can be emptied when leaving and orientation
 * changes can be passed on to them. A connectivity receiver sets networkAvailable, which gates a
 * timer that refreshes the dashboard every minute, starting five seconds after creation. Logout
 * runs an AsyncTask against the web service; on success it clears the cookies and returns to the
 * login screen.
 */
package com.pelnerex.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.camera.simplemjpeg.MjpegView;
import com.pelnerex.viewer.activities.Cameras;
import com.pelnerex.viewer.activities.FullScreenRecVideoActivity;
import com.pelnerex.viewer.activities.FullScreenVideoActivity;
import com.pelnerex.viewer.activities.LiveStreamFragmentActivity;
import com.pelnerex.viewer.activities.LoginActivity;
import com.pelnerex.viewer.activities.RecordedVideoFragmentActivity;
import com.pelnerex.viewer.fragments.LiveStreamFragment;
import com.pelnerex.viewer.fragments.MotionEventsFragment;
import com.pelnerex.viewer.fragments.RecordedVideoFragment;
import com.pelnerex.viewer.libraries.ConnectionDetector;
import com.pelnerex.viewer.libraries.WebService;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;
import com.pelnerex.viewer.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu extends TabActivity {
	TextView txtTitle;
	RelativeLayout rtlTopBar;
	/**
	 * Static, so other classes can reach the host and the refresh button without a reference to
	 * this activity; they hold the views of the menu created most recently.
	 */
	public static TabHost tabHost;
	public static ImageButton btnRefresh;
	Button btnRecorderVideo;
	Button btnLogout;

	public static Boolean wentbackground = false;
	private UserLogOutTask mAuthTask = null;
	/**
	 * Set when the live tab is entered and cleared when another tab empties its table; it also
	 * decides whether orientation changes are broadcast to that tab.
	 */
	boolean refreshLiveStream = false;
	boolean refreshRecordedStream = false;
	/**
	 * Both values are in milliseconds and are used as the timer's initial delay and its fixed
	 * period.
	 */
	int delay = 5000; // delay for 5 sec.
	int period = 60000; // repeat every 60 sec.
	String message;
	/**
	 * Written only by changeWifiReceiver and read by the timer task. It starts false, so the timer
	 * refreshes nothing until a connectivity broadcast reports a connection.
	 */
	boolean networkAvailable;
	Timer timer;
	final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// The platform passes no configuration change to the embedded tab activities: the shown one
		// gets it here.
		getCurrentActivity().onConfigurationChanged(config);
		// Both branches send the same broadcasts. Only portrait and landscape trigger them, so an
		// undefined orientation sends nothing.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

			if (refreshLiveStream) {
				Intent broadintent = new Intent("update_orientation");
				sendBroadcast(broadintent);

			}
			if (refreshRecordedStream) {
				Intent broadintent = new Intent("update_rec_orientation");
				sendBroadcast(broadintent);

			}

		} else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (refreshLiveStream) {
				Intent broadintent = new Intent("update_orientation");
				sendBroadcast(broadintent);

			}
			if (refreshRecordedStream) {
				Intent broadintent = new Intent("update_rec_orientation");
				sendBroadcast(broadintent);
			}

		}

	}

	/**
	 * Each branch adds one of FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN and clears the other,
	 * so the flag left over from the previous call cannot override the new state.
	 */
	public void settitleBar(boolean visible) {
		if (visible) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			rtlTopBar.setVisibility(View.VISIBLE);
		} else {
			rtlTopBar.setVisibility(View.GONE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The platform requires window features to be requested before content is added, so this
		// must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);

		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		IntentFilter intentFilter = new IntentFilter(CONNECTIVITY_CHANGE_ACTION);
		registerReceiver(changeWifiReceiver, intentFilter);

		// Runs on the Timer's own thread, not the UI thread. onDestroy cancels it.
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// A tick that finds no connection is skipped, not deferred, so the next attempt
				// comes a full period later.
				if (networkAvailable) {
					timerRefresh();
				}
			}
		}, delay, period);
		Resources res = getResources();
		txtTitle = (TextView) findViewById(R.id.header_text);
		rtlTopBar = (RelativeLayout) findViewById(R.id.rtlTopBar);
		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		btnRecorderVideo = (Button) findViewById(R.id.btnRecordedVideo);
		btnLogout = (Button) findViewById(R.id.btnLogOut);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replaces the idle task created at the end of onCreate with a new one, because an
				// AsyncTask can be executed only once.
				if (ConnectionDetector.isConnectingToInternet()) {
					try {
						mAuthTask = new UserLogOutTask(MainMenu.this);
						mAuthTask.execute((Void) null);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				} else {
					Utils.showToast(MainMenu.this, "Please check your network connection.");
				}
			}
		});

		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ConnectionDetector.isConnectingToInternet()) {

					// Disabled before the refresh starts. In this class it is enabled again only
					// on switching to the dashboard or motion events tab.
					btnRefresh.setEnabled(false);
					BtnRefresh();
				} else {
					Utils.showToast(MainMenu.this, "Please check your network connection.");
				}
			}
		});

		// Each tab's tag equals its label. The tag is what onTabChanged receives and what
		// getActivity uses to find the embedded activity.
		tabHost = getTabHost();
		TabSpec firstspec;
		Intent firstIntent = new Intent().setClass(this, Cameras.class);
		firstspec = tabHost.newTabSpec("Dashboard").setIndicator("Dashboard", res.getDrawable(R.drawable.imgcontrolpanel))
				.setContent(firstIntent);

		TabSpec secondspec;
		Intent secondIntent = new Intent().setClass(this, LiveStreamFragmentActivity.class);
		secondspec = tabHost.newTabSpec("Live Stream").setIndicator("Live Stream", res.getDrawable(R.drawable.imglivestream))
				.setContent(secondIntent);

		TabSpec thirdspec;
		Intent thirdIntent = new Intent().setClass(this, RecordedVideoFragmentActivity.class);
		thirdspec = tabHost.newTabSpec("Recorded Video").setIndicator("Recorded Video", res.getDrawable(R.drawable.imgrecordedvideo))
				.setContent(thirdIntent);

		TabSpec fourthspec;
		Intent fourthIntent = new Intent().setClass(this, MotionEventsFragment.class);
		fourthspec = tabHost.newTabSpec("Motion Events").setIndicator("Motion Events", res.getDrawable(R.drawable.imgmotionevents))
				.setContent(fourthIntent);

		tabHost.getTabWidget().setDividerDrawable(null);

		tabHost.addTab(firstspec);
		tabHost.addTab(secondspec);
		tabHost.addTab(thirdspec);
		tabHost.addTab(fourthspec);
		// Children 0 to 3 are the indicators in addTab order. Each title is set to 12sp.
		TextView textview = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
		textview.setTextSize(12);
		TextView firsttextview = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
		firsttextview.setTextSize(12);

		TextView secondtextview = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);

		secondtextview.setTextSize(12);

		TextView thirdtextview = (TextView) tabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
		thirdtextview.setTextSize(12);
		TextView fourthtextview = (TextView) tabHost.getTabWidget().getChildAt(3).findViewById(android.R.id.title);
		fourthtextview.setTextSize(12);

		// Runs before the listener is attached, so selecting the dashboard at start-up does not go
		// through the reset below.
		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				DebugReportOnLogcat.ln("  setOnTabChangedListener ");
				DebugReportOnLogcat.ln("LogCheckForEvent ===>>> setOnTabChangedListener ");

				// Every switch first stops MJPEG playback through static flags, leaves both
				// full-screen modes and empties the live stream's list and table. It then
				// broadcasts both update actions, whichever tab is the target.
				WebService.PLAYBACK_CONTROL = "";
				MjpegView.mRun = false;
				MjpegView.surfaceDone = false;

				FullScreenVideoActivity.isLiveFullScreen = false;
				FullScreenRecVideoActivity.isRecFullScreen = false;
				Utils.moreCamera = false;
				LiveStreamFragment.templist.clear();
				if (LiveStreamFragment.tblparent != null) {
					LiveStreamFragment.tblparent.removeAllViewsInLayout();
				}

				Intent broadintent = new Intent("update_record");
				sendBroadcast(broadintent);

				broadintent = new Intent("update_live");
				sendBroadcast(broadintent);

				// Finds the embedded activity by the tag given in newTabSpec; the branches below
				// dispatch on its type.
				Activity activity = getLocalActivityManager().getActivity(tabId);
				// The dashboard empties the table of whichever stream tab was entered last,
				// broadcasts its update action again and clears its flag.
				if (activity instanceof Cameras) {
					DebugReportOnLogcat.ln("LogCheckForEvent ===>>> setOnTabChangedListener Cameras ");
					btnRefresh.setEnabled(true);
					btnRefresh.setVisibility(View.VISIBLE);
					if (refreshRecordedStream) {

						RecordedVideoFragment.tblparent.removeAllViewsInLayout();
						broadintent = new Intent("update_record");
						sendBroadcast(broadintent);
						refreshRecordedStream = false;
					}
					if (refreshLiveStream) {
						LiveStreamFragment.tblparent.removeAllViewsInLayout();
						broadintent = new Intent("update_live");
						sendBroadcast(broadintent);
						refreshLiveStream = false;
					}
				} else if (activity instanceof MotionEventsFragment) {
					DebugReportOnLogcat.ln("LogCheckForEvent ===>>> setOnTabChangedListener MotionEventsFragment ");
					if (refreshRecordedStream) {

						RecordedVideoFragment.tblparent.removeAllViewsInLayout();
						refreshRecordedStream = false;
					}
					btnRefresh.setVisibility(View.VISIBLE);
					btnRefresh.setEnabled(true);
					if (refreshLiveStream) {
						LiveStreamFragment.tblparent.removeAllViewsInLayout();
						broadintent = new Intent("update_live");
						sendBroadcast(broadintent);
						refreshLiveStream = false;
					}
				} else if (activity instanceof LiveStreamFragmentActivity) {
					DebugReportOnLogcat.ln("LogCheckForEvent ===>>> setOnTabChangedListener LiveStreamFragmentActivity ");

					btnRefresh.setVisibility(View.VISIBLE);
					if (refreshRecordedStream) {

						RecordedVideoFragment.tblparent.removeAllViewsInLayout();
						broadintent = new Intent("update_record");
						sendBroadcast(broadintent);
						refreshRecordedStream = false;
					}
					LiveStreamFragmentActivity strActivity = (LiveStreamFragmentActivity) activity;
					strActivity.ChangeTitle("Live Stream");
					WebService.liveStreaming = true;
					strActivity.Refresh();
					refreshLiveStream = true;
				} else if (activity instanceof RecordedVideoFragmentActivity) {
					DebugReportOnLogcat.ln("LogCheckForEvent ===>>> setOnTabChangedListener RecordedVideoFragmentActivity ");

					if (refreshLiveStream) {
						// This call also requests a new layout, unlike the removeAllViewsInLayout
						// calls in the other branches.
						LiveStreamFragment.tblparent.removeAllViews();
						broadintent = new Intent("update_live");
						sendBroadcast(broadintent);
						refreshLiveStream = false;
					}
					// The refresh button is hidden on this tab, and BtnRefresh has no branch for
					// it.
					btnRefresh.setVisibility(View.GONE);
					refreshRecordedStream = true;
					RecordedVideoFragmentActivity strActivity1 = (RecordedVideoFragmentActivity) activity;
					strActivity1.ChangeTitle("Recorded Video");
					WebService.liveStreaming = false;
					strActivity1.ChangeFragment(1, null);

				}

			}
		});
		// Created but not executed. The logout click executes its own instance, and onDestroy
		// cancels whichever task is held at that point.
		mAuthTask = new UserLogOutTask(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) allows the thread running the logout request to be interrupted; the
		// reference is dropped afterwards.
		if (mAuthTask != null) {
			mAuthTask.cancel(true);
			mAuthTask = null;
		}
		unregisterReceiver(changeWifiReceiver);
		// Stops future ticks, but a tick already running still completes.
		timer.cancel();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void ShowLogout(boolean isvisible) {
		if (isvisible) {
			btnLogout.setVisibility(View.VISIBLE);
		} else {
			btnLogout.setVisibility(View.GONE);

		}
	}

	/**
	 * Dispatches on the type of the current tab's activity. Dashboard and motion events reload
	 * their data. The live tab either reopens fragment 5 or restarts the stream, depending on the
	 * header title. The recorded tab falls through every branch, so nothing happens.
	 */
	public void BtnRefresh() {
		String str = getTabHost().getCurrentTabTag();
		Activity activity = getLocalActivityManager().getActivity(str);
		DebugReportOnLogcat.ln("LogCheckForEvent ===>>> BtnRefresh MainMenu " + activity.getPackageCodePath());
		if (activity instanceof Cameras) {
			Utils.moreCamera = false;
			LiveStreamFragment.templist.clear();
			((Cameras) activity).refreshData();

		} else if (activity instanceof MotionEventsFragment) {
			LiveStreamFragment.templist.clear();
			((MotionEventsFragment) activity).PerformRefresh();
		} else if (activity instanceof LiveStreamFragmentActivity) {

			String title = txtTitle.getText().toString();
			// The title comes from ChangeTitle. Any title containing "Event Log", such as "Event
			// Log - Cam 2", takes this branch.
			if (title.contains("Event Log")) {
				Utils.moreCamera = false;
				LiveStreamFragment.templist.clear();
				LiveStreamFragmentActivity strActivity = (LiveStreamFragmentActivity) activity;
				strActivity.ChangeFragment(5);
			} else {
				btnRefresh.setEnabled(false);
				LiveStreamFragmentActivity strActivity = (LiveStreamFragmentActivity) activity;
				strActivity.ChangeTitle("Live Stream");
				WebService.liveStreaming = true;
				strActivity.liveStreamRefresh();
			}

		}
	}

	/**
	 * Called from the Timer thread. It acts only when the dashboard is the current tab and sets
	 * Cameras.showDialog before PerformRefresh.
	 */
	public void timerRefresh() {
		String str = getTabHost().getCurrentTabTag();
		Activity activity = getLocalActivityManager().getActivity(str);
		if (activity instanceof Cameras) {
			Utils.moreCamera = false;
			LiveStreamFragment.templist.clear();
			DebugReportOnLogcat.ln("LogCheckForEvent ===>>> MainMenu timerRefresh ");
			Cameras.showDialog = true;
			((Cameras) activity).PerformRefresh();
		}
	}

	public static void logHeap(String functionname) {
		// Byte counts are divided by 1048576 (2^20) to give megabytes, so 52428800 native bytes
		// print as 50.00.
		Double allocated = Debug.getNativeHeapAllocatedSize() / 1048576.0;
		Double available = Debug.getNativeHeapSize() / 1048576.0;
		Double free = Debug.getNativeHeapFreeSize() / 1048576.0;

		// With the minimum and maximum fraction digits both at 2, values always show exactly two
		// decimals: 1.5 prints 1.50.
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		DebugReportOnLogcat.ln("debug. =================================");
		DebugReportOnLogcat
				.ln("debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
		// The Java heap figures too, to two decimals: 4000000 bytes prints 3.81.
		DebugReportOnLogcat.ln("functionname:" + functionname + ":debug.memory: allocated: " + df.format(Runtime.getRuntime().totalMemory() / 1048576.0)
				+ "MB of " + df.format(Runtime.getRuntime().maxMemory() / 1048576.0) + "MB (" + df.format(Runtime.getRuntime().freeMemory() / 1048576.0) + "MB free)");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public Button GetRecordedVideoButton() {
		return btnRecorderVideo;
	}

	/**
	 * The header text set here is also what BtnRefresh reads to choose its action.
	 */
	public void ChangeTitle(String title) {
		txtTitle.setText(title);
	}

	/**
	 * An inner class, so it can write the enclosing activity's mAuthTask and message fields. The
	 * constructor casts its context to Activity, so a context that is not an Activity fails there.
	 */
	public class UserLogOutTask extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog progress;
		String errormessage = "";
		Context mycontext;
		Activity myactivity;

		public UserLogOutTask(Context context) {
			this.mycontext = context;
			this.myactivity = (Activity) context;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shown on the UI thread before doInBackground starts and dismissed in onPostExecute
			// or onCancelled.
			progress = new ProgressDialog(mycontext, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
			progress.setMessage("Log out....");
			progress.show();

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			JSONObject json;
			try {
				// The request is sent with the tab activity currently shown, not mycontext. The
				// response must hold "data", a string that parses to an object with "session_id"
				// and "message", plus a top-level "message". A missing key throws JSONException,
				// and the task then yields false.
				json = WebService.connect(getCurrentActivity(), WebService.LOG_OUT);
				DebugReportOnLogcat.ln("json response:::" + " " + json.toString());

				String data = json.getString("data");
				// Stored in the enclosing field so the failure toast can show it. If parsing fails
				// before this line, the field keeps its earlier value.
				message = json.getString("message");

				JSONObject logObj = new JSONObject(data);
				String session_id = logObj.getString("session_id");
				DebugReportOnLogcat.ln("message::" + logObj.getString("message"));

				// Any non-empty session_id counts as a successful logout.
				if (!session_id.equalsIgnoreCase(""))
					return true;
				else
					return false;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * A logout cancelled by onDestroy never reaches onPostExecute, so its dialog is closed here.
		 */
		@Override
		protected void onCancelled() {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Cleared first, so onDestroy has nothing left to cancel once the task has finished.
			mAuthTask = null;

			try {

				if (progress != null) {

					if (progress.isShowing()) {
						progress.dismiss();
					}
					progress = null;

				}

				if (success) {
					// A new empty list replaces the cookies before the login screen starts.
					// finish() then leads to onDestroy, which unregisters the receiver and cancels
					// the timer.
					LoginActivity.cookies = new ArrayList<>();
					Intent goLoginActivity = new Intent(getApplicationContext(), LoginActivity.class);
					startActivity(goLoginActivity);
					finish();

				} else {
					Toast.makeText(mycontext, message, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				// Any exception while closing the dialog, navigating or toasting is logged and not
				// rethrown.
				DebugReportOnLogcat.e(e);
			}
		}

	}

	private final BroadcastReceiver changeWifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Checks the action even though the filter admits only this one. Connectivity is read
			// again through ConnectionDetector instead of from the intent's extras.
			if (CONNECTIVITY_CHANGE_ACTION.equals(action)) {
				boolean isAvailable = ConnectionDetector.isConnectingToInternet();
				if (!isAvailable) {
					DebugReportOnLogcat.ln("network disconnected");
					networkAvailable = false;
				} else {
					networkAvailable = true;
				}
			}
		}
	};

}
