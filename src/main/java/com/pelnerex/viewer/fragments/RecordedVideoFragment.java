/*
 * Plays a recorded MJPEG video from the remote service, with a camera spinner, play/pause and
 * forward buttons, and a seek slider. onCreateView wires the views and listeners, works out a
 * frame size from the display, then calls check(), which starts fillcameraspinner to fill the
 * spinner and, when path is set, starts DoRead to open the stream into cam1. Picking a camera runs
 * fillrecordings, which collects that camera's recordings and hands them to the parent activity.
 * Once the stream opens, UpdateSeekBar asks the server for the current position; its onPostExecute
 * posts mLaunchTask after 3 seconds, and delayhandler then starts the next UpdateSeekBar, giving a
 * polling loop that canupdatevideo and stopLoading end. Button and slider actions go through
 * CameraCommand; the lifecycle callbacks and stopView cancel tasks and handler messages unless
 * FullScreenRecVideoActivity.isRecFullScreen is set.
 */
package com.pelnerex.viewer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.camera.simplemjpeg.MjpegInputStream;
import com.camera.simplemjpeg.RecMjpegView;
import com.pelnerex.viewer.MainMenu;
import com.pelnerex.viewer.R;
import com.pelnerex.viewer.activities.FullScreenRecVideoActivity;
import com.pelnerex.viewer.activities.LoginActivity;
import com.pelnerex.viewer.activities.RecordedVideoFragmentActivity;
import com.pelnerex.viewer.adapter.CustomSpinnerAdapter;
import com.pelnerex.viewer.libraries.ConnectionDetector;
import com.pelnerex.viewer.libraries.WebService;
import com.pelnerex.viewer.model.CustomSpinnerModel;
import com.pelnerex.viewer.model.RecordingModel;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;
import com.pelnerex.viewer.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordedVideoFragment extends Fragment {
	/**
	 * cam1 is the view inflated by check(); currentcam is set by the DoRead constructor and is the
	 * view that receives the stream and whose display mode UpdateSeekBar resets when polling ends.
	 */
	public RecMjpegView cam1, currentcam;
	private List<CustomSpinnerModel> cameraspinner;
	/**
	 * Holds the last "recordings" array parsed by fillrecordings.
	 */
	private JSONArray Jdatearray = null;
	private fillcameraspinner camSpinner = null;
	private fillrecordings recLoader = null;
	/**
	 * Keys that fillrecordings reads from each recording entry into a RecordingModel.
	 */
	public String camera_id = "camera_id";
	public String secs = "secs";
	public String start_tsshort = "start_tsshort";
	public String end_tsshort = "end_tsshort";
	public String grab_start = "grab_start";
	public String start = "start_time";
	public String end = "end_time";
	public String node = "node";
	/**
	 * Second path segment after "playrecording/" in the current video URL, appended to every
	 * playbackcontrol URL. For path "42/abc" the URL ends "playrecording/42/abc", splitting that
	 * on "/" gives events[1] = "42".
	 */
	public String cameraId = "";
	/**
	 * Relative recording path appended to the play URL; when empty, check() shows no video.
	 * onPause clears it unless isfullscreen is true.
	 */
	public String path;
	MjpegInputStream inputStream;
	/**
	 * Keys for camera entries in WebService.Caminfo; Group_Name and Cam_Name are both "name".
	 */
	private static final String group_id = "group_id";
	private static final String Group_Name = "name";
	private static final String id = "id";
	private static final String Cam_Name = "name";
	/**
	 * Set from WebService.Caminfo by fillcameraspinner; a spinner selection loads recordings only
	 * while this array is non-empty.
	 */
	private JSONArray Jcamerarray = null;
	/**
	 * Created in onCreateView; fillrecordings appends to it, and the list is passed to the parent
	 * activity by ChangeFragment.
	 */
	public List<RecordingModel> lstRecordingmodels;
	public int startValue = 0;
	/**
	 * Gates starting a new UpdateSeekBar from DoRead and delayhandler. stopView sets it false; any
	 * slider progress change sets it true again.
	 */
	boolean canupdatevideo = true;
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the fragment.
	 */
	private Handler delayhandler = new delayhandler();
	Spinner spcamera;
	/**
	 * Offset between slider position and server location: a seek sends seekbarminvalue plus
	 * progress, and a getloc result has seekbarminvalue taken off. With min 1000 and progress 250
	 * the command is 1250.
	 */
	public int seekbarminvalue = 0;
	public int seekbarmaxvalue = 0;
	public boolean isloadedonce = false;
	/**
	 * Becomes the slider maximum in onCreateView.
	 */
	int recseconds = 0;
	LinearLayout rlbotton;
	Button imgplay;
	Button btnforward;
	SeekBar incseekBar;
	RecordedVideoFragment thisinstance;
	/**
	 * Static, so these refer to the views of whichever instance of this fragment last ran
	 * onCreateView.
	 */
	public static LinearLayout tblparent;
	public static RelativeLayout headerLayout;
	public static LinearLayout top_layout;
	public static RelativeLayout relativeLayoutLand, relativeLayoutPort;
	/**
	 * Reset to false by check(); while true, onPause keeps path.
	 */
	public static boolean isfullscreen;
	/**
	 * Fragment-level dialog shown by fillcameraspinner, which dismisses and nulls it; onPause also
	 * nulls it. DoRead and fillrecordings keep their own dialogs in fields of the same name.
	 */
	ProgressDialog pDialog;
	boolean isAnimation = true;
	LayoutInflater inflater;
	public Context myContext;
	public Activity myActivity;
	Button btnEventPort;
	Button btnEventlog;
	/**
	 * Each run sends an empty message to delayhandler, which starts the next position poll.
	 */
	private Runnable mLaunchTask = new Runnable() {
		@Override
		public void run() {
			delayhandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Leaves parentactivity null, so the event-log buttons and fillrecordings cannot reach a
	 * parent activity.
	 */
	public RecordedVideoFragment() {
	}
	View v;

	public RecordedVideoFragment(RecordedVideoFragmentActivity shmf) {
		parentactivity = shmf;
	}

	/**
	 * Stores the slider bounds handed on to the full-screen player; recseconds becomes the slider
	 * maximum.
	 */
	public RecordedVideoFragment(RecordedVideoFragmentActivity shmf,
			int seekbarminvalue, int seekbarmaxvalue, int recseconds) {
		super();
		parentactivity = shmf;
		this.seekbarminvalue = seekbarminvalue;
		this.seekbarmaxvalue = seekbarmaxvalue;
		this.recseconds = recseconds;

	}

	/**
	 * 1048576 bytes is one MB, to two decimals: 12.7 MB shows as 12.70.
	 */
	public static void logHeap(String fname) {
		// The first report uses the native heap from Debug; the second uses the Java heap from
		// Runtime and is tagged with fname.
		Double allocated = Debug.getNativeHeapAllocatedSize()
				/ 1048576.0;
		Double available = Debug.getNativeHeapSize() / 1048576.0;
		Double free = Debug.getNativeHeapFreeSize() / 1048576.0;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		Log.d("tag", "debug. =================================");
		Log.d("tag", "debug.heap native: allocated " + df.format(allocated)
				+ "MB of " + df.format(available) + "MB ("
				+ df.format(free) + "MB free)");
		Log.d("tag",
				"functionname:" + fname + ":" + "debug.memory: allocated: "
						+ df.format(Runtime.getRuntime()
								.totalMemory() / 1048576.0)
						+ "MB of "
						+ df.format(Runtime.getRuntime().maxMemory() / 1048576.0)
						+ "MB ("
						+ df.format(Runtime.getRuntime().freeMemory() / 1048576.0)
						+ "MB free)");
	}

	/**
	 * Removes any inflated camera view from tblparent, only when the fragment holds an activity.
	 */
	public void stopProgress() {
		if (myActivity != null) {
			if (tblparent != null) {
				tblparent.invalidate();
				tblparent.removeAllViews();
			}
		}
	}

	/**
	 * Frame size sent with play, pause and forward commands, computed at the end of onCreateView.
	 */
	int height;
	int width;

	/**
	 * Stops any playing view first, so a later call starts from an empty container; then, if
	 * online, refills the spinner and opens the stream for path.
	 */
	void check() {
		WebService.liveStreaming = false;
		stopProgress();
		if (cam1 != null) {
			cam1.stopPlayback();
			cam1 = null;
		}
		// When offline only a toast is shown; playback has already been stopped above.
		if (ConnectionDetector.isConnectingToInternet()) {// Internet Connection
															// is Present
			if (!myActivity.isFinishing()) {
				isfullscreen = false;
				if (spcamera.getId() != 0) {

					if (ConnectionDetector.isConnectingToInternet()) {// Internet
																		// Connection
																		// is
																		// Present
						camSpinner = new fillcameraspinner(myContext,
								RecordedVideoFragment.this);
						camSpinner.execute((Void) null);
					}
				}
				try {
					tblparent.removeAllViews();
					rlbotton.setVisibility(View.GONE);

					// The play URL is rebuilt on each call from WebService.node, so a node change
					// takes effect on the next check().
					if (!TextUtils.isEmpty(path)) {
						WebService.PLAY_RECORDING = "https://www"
								+ WebService.node
								+ ".videoservice.example/api/v2/playrecording/";
						String videourl = WebService.PLAY_RECORDING + path;
						// Everything from "playrecording/" onward is split on "/", so events[0] is
						// "playrecording" and events[1] the first segment of path.
						String[] events = videourl.substring(videourl
								.indexOf("playrecording/")).split("/");
						cameraId = events[1];
						System.out.println("Camera Id:::" + videourl + " "
								+ cameraId);
						TableLayout tblcurrloccam1 = (TableLayout) View
								.inflate(v.getContext(),
										R.layout.cameraview1layout, null);
						cam1 = (RecMjpegView) tblcurrloccam1
								.findViewById(R.id.mjpegView1);

						cam1.invalidate();
						// Sets isRecFullScreen before starting the full-screen activity, so this
						// fragment's onStop, onDestroy and onPause leave tasks and the handler
						// running. The tag URL is passed as both path and cameraId.
						cam1.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {

								FullScreenRecVideoActivity.isRecFullScreen = true;
								Intent in = new Intent(myContext,
										FullScreenRecVideoActivity.class);
								in.putExtra("path", arg0.getTag().toString());
								in.putExtra("isrecordedscreen", true);
								in.putExtra("cameraId", arg0.getTag().toString());
								in.putExtra("seekbarminvalue", seekbarminvalue);
								in.putExtra("seekbarmaxvalue", seekbarmaxvalue);
								in.putExtra("recseconds", recseconds);
								myActivity.startActivity(in);

							}
						});
						// The click handler reads this tag, so it must be set before the view can
						// be clicked.
						cam1.setTag(videourl);

						// DoRead opens the stream off the main thread and makes cam1 the
						// currentcam that receives it.
						DoRead task = new DoRead(myContext, cam1);
						task.execute(videourl);

						tblparent.addView(tblcurrloccam1);
						tblparent.refreshDrawableState();
					}
				} catch (Exception ex) {
					ex.getMessage();
				}

			}

		} else {// Internet Connection is not Present
			Utils.showToast(getActivity(), "Please check your internet connection.");

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the orientation layout each time the fragment resumes.
		orientationChange();
	}

	/**
	 * Landscape lays the top area out horizontally with bottom padding 90; portrait lays it out
	 * vertically with padding 140.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		setRetainInstance(false);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			top_layout.setOrientation(LinearLayout.HORIZONTAL);
			relativeLayoutPort.setVisibility(View.GONE);
			relativeLayoutLand.setVisibility(View.VISIBLE);
			rlbotton.setPadding(0, 0, 0, 90);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			top_layout.setOrientation(LinearLayout.VERTICAL);
			relativeLayoutPort.setVisibility(View.VISIBLE);
			relativeLayoutLand.setVisibility(View.GONE);
			rlbotton.setPadding(0, 0, 0, 140);
		}
		// If the parent MainMenu's tab widget is hidden, both event-log containers are hidden too;
		// a failed cast or a null parent is caught and printed.
		try {
			if (((MainMenu) myActivity.getParent()).getTabHost()
					.getTabWidget().getVisibility() == View.VISIBLE) {

			}

			else {
				relativeLayoutPort.setVisibility(View.GONE);
				relativeLayoutLand.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.recordedvideofragmentlayout, container,
				false);
		setRetainInstance(false);
		// The inflater's context is cast to Activity, so the fragment must be inflated with an
		// Activity context.
		myActivity = (Activity) v.getContext();
		myContext = v.getContext();
		pDialog = new ProgressDialog(myActivity,
				R.style.AppCompatAlertDialogStyle);
		pDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
		pDialog.getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pDialog.setCancelable(false);
		// Permits all operations, including network, on the calling thread for the rest of its
		// life.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		try {

			incseekBar = (SeekBar) v.findViewById(R.id.btnplayslider);

			lstRecordingmodels = new ArrayList<RecordingModel>();
			incseekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							// Seeking sends the absolute location and restarts polling. Example:
							// min 1000, slider at 250 sends command=1250.
							int currentposition = seekBar.getProgress();
							DebugReportOnLogcat.ln("ontrack "
									+ currentposition);
							WebService.PLAYBACK_CONTROL = "https://www"
									+ WebService.node
									+ ".videoservice.example/api/v2/playbackcontrol/";
							DebugReportOnLogcat.ln(WebService.PLAYBACK_CONTROL);
							CameraCommand camcmd = new CameraCommand(
									myContext, WebService.PLAYBACK_CONTROL
											+ cameraId + "&command="
											+ (seekbarminvalue + currentposition));
							camcmd.execute();
							DebugReportOnLogcat
									.ln("seekbar "
											+ WebService.PLAYBACK_CONTROL
											+ cameraId
											+ "&command="
											+ (seekbarminvalue + currentposition));
							// After a seek the server is taken to be playing, so the button shows
							// pause.
							imgplay.setTag("playing");
							imgplay.setBackgroundResource(R.drawable.pause);

							myUpdateSeekBar = new UpdateSeekBar(myContext,
									cameraId);

							myUpdateSeekBar.execute("");

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {

							// Any progress change, user or programmatic, lets polling resume.
							canupdatevideo = true;

						}
					});
			tblparent = (LinearLayout) v.findViewById(R.id.tblparent);
			top_layout = (LinearLayout) v.findViewById(R.id.top_layout);
			relativeLayoutLand = (RelativeLayout) v.findViewById(R.id.rel_event_log_land);
			relativeLayoutPort = (RelativeLayout) v.findViewById(R.id.rel_event_log_port);
			headerLayout = (RelativeLayout) v.findViewById(R.id.header_layout);
			rlbotton = (LinearLayout) v.findViewById(R.id.rlbotton);
			thisinstance = RecordedVideoFragment.this;
			spcamera = (Spinner) v.findViewById(R.id.spCamera);

			// Applies the same layout as orientationChange, with portrait padding 130.
			int orientation = getResources().getConfiguration().orientation;

			switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				top_layout.setOrientation(LinearLayout.VERTICAL);
				relativeLayoutPort.setVisibility(View.VISIBLE);
				relativeLayoutLand.setVisibility(View.GONE);
				rlbotton.setPadding(0, 0, 0, 130);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				top_layout.setOrientation(LinearLayout.HORIZONTAL);
				relativeLayoutPort.setVisibility(View.GONE);
				relativeLayoutLand.setVisibility(View.VISIBLE);
				rlbotton.setPadding(0, 0, 0, 90);
				break;
			default:

				break;
			}

			spcamera.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Stops polling and any pending command before switching camera, so positions
					// from the old camera don't move the slider.
					if (myUpdateSeekBar != null) {
						myUpdateSeekBar.cancel(true);
					}
					if (mCameraCommand != null) {
						mCameraCommand.cancel(true);
					}
					// Stored so each UpdateSeekBar result can reselect this spinner position.
					Utils.recSelectCamera = position;
					if (myActivity != null) {
						if (cam1 != null) {
							cam1.stopPlayback();

						}
					}
					if (Jcamerarray != null && Jcamerarray.length() > 0) {
						// Spinner positions map to cameraspinner indexes; position 0 is the
						// placeholder whose Id "-1" makes fillrecordings load nothing.
						String cameraid = cameraspinner.get(position).Id;
						recLoader = new fillrecordings(myContext,
								thisinstance);
						recLoader.execute(cameraid);
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			imgplay = (Button) v.findViewById(R.id.btnplay1);
			// The tag holds the play state: "playing" sends pause and switches to "paused",
			// "paused" sends play and switches back.
			imgplay.setTag("playing");
			imgplay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Disabled until CameraCommand.onPostExecute re-enables it, so one command is
					// sent per click.
					imgplay.setEnabled(false);
					WebService.PLAYBACK_CONTROL = "https://www"
							+ WebService.node
							+ ".videoservice.example/api/v2/playbackcontrol/";
					DebugReportOnLogcat.ln(WebService.PLAYBACK_CONTROL);

					System.out.println("play url" + cameraId);
					if (imgplay.getTag().toString()
							.equalsIgnoreCase("playing")) {
						CameraCommand camcmd = new CameraCommand(myContext,
								WebService.PLAYBACK_CONTROL + cameraId
										+ "&width=" + width + "&height="
										+ height + "&command=pause");
						camcmd.execute();
						imgplay.setTag("paused");
						imgplay.setBackgroundResource(R.drawable.play);
					}

					else if (imgplay.getTag().toString()
							.equalsIgnoreCase("paused")) {
						CameraCommand camcmd = new CameraCommand(myContext,
								WebService.PLAYBACK_CONTROL + cameraId
										+ "&width=" + width + "&height="
										+ height + "&command=play");
						camcmd.execute();
						imgplay.setTag("playing");
						imgplay.setBackgroundResource(R.drawable.pause);
					}
				}
			});
			btnforward = (Button) v.findViewById(R.id.btnforward);
			btnforward.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Disabled until CameraCommand.onPostExecute re-enables it.
					btnforward.setEnabled(false);
					WebService.PLAYBACK_CONTROL = "https://www"
							+ WebService.node
							+ ".videoservice.example/api/v2/playbackcontrol/";
					DebugReportOnLogcat.ln(WebService.PLAYBACK_CONTROL);
					CameraCommand camcmd = new CameraCommand(myContext,
							WebService.PLAYBACK_CONTROL + cameraId + "&width="
									+ width + "&height=" + height
									+ "&command=fwd");
					camcmd.execute();
				}
			});

			// The portrait and landscape buttons do the same thing: while online, they ask the
			// parent activity for fragment 2 with the current recordings list.
			btnEventPort = (Button) v.findViewById(R.id.btnEventLog_port);
			btnEventlog = (Button) v.findViewById(R.id.btnEventLog);

			btnEventPort.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ConnectionDetector.isConnectingToInternet()) {
						try {
							if (parentactivity != null) {
								parentactivity.ChangeFragment(2,
										lstRecordingmodels);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Utils.showToast(getActivity(), "Please check your internet connection.");
					}
				}
			});
			btnEventlog.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ConnectionDetector.isConnectingToInternet()) {
						try {
							if (parentactivity != null) {
								parentactivity.ChangeFragment(2,
										lstRecordingmodels);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Utils.showToast(getActivity(), "Please check your internet connection.");
					}
				}
			});
			incseekBar.setMax(this.recseconds);

		} catch (Exception ex) {
			DebugReportOnLogcat.e(ex);
		}

		// Example: 1080x1920 passes both tests, halves to 540x960, then 540 is not above 640, so
		// 640x480 is used. 1440x2560 halves to 720x1280 and is kept. 600x1024 fails the inner
		// test, giving 480x320; 480x800 fails the outer one, giving 320x240.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);

		height = displaymetrics.heightPixels;
		width = displaymetrics.widthPixels;

		DebugReportOnLogcat.ln("original width:: " + width + "   original height:: " + height);
		if (width > 480 && height > 800) {
			if (width > 640 && height > 480) {
				width = (int) (width * 0.50);
				height = (int) (height * 0.50);
				DebugReportOnLogcat.ln("width:: " + width + "   height:: " + height);

				if (width > 640 && height > 480) {

				} else {

					width = 640;
					height = 480;
				}
			} else {
				width = 480;
				height = 320;

			}
		} else {
			width = 320;
			height = 240;

		}
		DebugReportOnLogcat.ln("width:: " + width + "   height:: " + height);

		// Runs after width and height are set, so commands sent from the started view carry the
		// scaled size.
		check();

		return v;
	}

	/**
	 * True only while the task is RUNNING; pending or finished tasks don't count.
	 */
	private boolean isTaskRunning() {
		return myUpdateSeekBar != null
				&& myUpdateSeekBar.getStatus() == AsyncTask.Status.RUNNING;
	}

	private boolean isTaskCameraRunning() {
		return mCameraCommand != null
				&& mCameraCommand.getStatus() == AsyncTask.Status.RUNNING;
	}

	public CameraCommand mCameraCommand;
	public UpdateSeekBar myUpdateSeekBar;

	/**
	 * Uses getActivity(), so it expects the fragment to be attached; the portrait padding is 130
	 * here.
	 */
	public void orientationChange() {
		int orientation = RecordedVideoFragment.this.getActivity()
				.getResources().getConfiguration().orientation;

		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			setRetainInstance(false);
			top_layout.setOrientation(LinearLayout.VERTICAL);
			relativeLayoutPort.setVisibility(View.VISIBLE);
			relativeLayoutLand.setVisibility(View.GONE);
			rlbotton.setPadding(0, 0, 0, 130);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			setRetainInstance(false);
			top_layout.setOrientation(LinearLayout.HORIZONTAL);
			relativeLayoutPort.setVisibility(View.GONE);
			relativeLayoutLand.setVisibility(View.VISIBLE);
			rlbotton.setPadding(0, 0, 0, 90);
			break;
		default:

			break;
		}
		try {
			if (((MainMenu) myActivity.getParent()).getTabHost()
					.getTabWidget().getVisibility() == View.VISIBLE) {

			} else {
				relativeLayoutPort.setVisibility(View.GONE);
				relativeLayoutLand.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// While the full-screen player is open, tasks and handler messages are left in place.
		if (!FullScreenRecVideoActivity.isRecFullScreen) {
			if (isTaskRunning())
				myUpdateSeekBar.cancel(true);
			if (isTaskCameraRunning())
				mCameraCommand.cancel(true);
			if (delayhandler != null) {
				delayhandler.removeCallbacksAndMessages(null);
				delayhandler.removeCallbacks(mLaunchTask);
				mLaunchTask = null;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!FullScreenRecVideoActivity.isRecFullScreen) {
			if (myUpdateSeekBar != null)
				myUpdateSeekBar.cancel(true);
			if (mCameraCommand != null)
				mCameraCommand.cancel(true);

			if (delayhandler != null) {
				delayhandler.removeCallbacksAndMessages(null);
				delayhandler.removeCallbacks(mLaunchTask);
				mLaunchTask = null;
			}
		}
	}

	/**
	 * The first block nulls a task that is not RUNNING and the second a RUNNING one, so
	 * myUpdateSeekBar is always null afterwards.
	 */
	public void stopView() {
		if (myUpdateSeekBar != null) {
			if (myUpdateSeekBar.getStatus() != AsyncTask.Status.RUNNING) {
				myUpdateSeekBar.cancel(true);
				myUpdateSeekBar = null;
			}
		}
		if (isTaskRunning()) {
			myUpdateSeekBar.cancel(true);
			myUpdateSeekBar = null;

		}
		if (isTaskCameraRunning()) {
			mCameraCommand.cancel(true);
			mCameraCommand = null;

		}
		if (delayhandler != null) {
			delayhandler.removeCallbacksAndMessages(null);
			delayhandler.removeCallbacks(mLaunchTask);
			mLaunchTask = null;
		}
		// Setting canupdatevideo false stops delayhandler and DoRead from starting polls;
		// stopLoading makes any poll in flight end in onPostExecute.
		RecordedVideoFragment.this.canupdatevideo = false;

		stopLoading = true;
		if (myActivity != null) {
			// stopPlayback runs on a worker thread; the view removal is sent back to the UI thread
			// because views must be changed there.
			Runnable r = new Runnable() {

				@Override
				public void run() {
					if (cam1 != null) {
						cam1.stopPlayback();
					}
					myActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							tblparent.removeAllViews();
							tblparent.invalidate();
						}
					});
				}
			};

			Thread initializer = new Thread(r);
			initializer.start();

		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (!FullScreenRecVideoActivity.isRecFullScreen) {
			if (myUpdateSeekBar != null)
				myUpdateSeekBar.cancel(true);
			if (mCameraCommand != null)
				mCameraCommand.cancel(true);
		}
		// stopView runs even in full screen, after the conditional cancels.
		stopView();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Unless in full screen, the dialog is dropped and the video view cleared on the UI
		// thread; path is cleared only when isfullscreen is false.
		if (!FullScreenRecVideoActivity.isRecFullScreen) {
			if (pDialog != null) {
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}
				pDialog = null;
			}

			Runnable r = new Runnable() {

				@Override
				public void run() {
					myActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!isfullscreen) {
								path = "";
							}
							if (cam1 != null) {
								cam1.stopPlayback();
								cam1 = null;
							}
							tblparent.removeAllViews();
							rlbotton.setVisibility(View.GONE);
						}
					});
				}
			};
			Thread initializer = new Thread(r);
			initializer.start();
		}

	}

	/**
	 * Sends one playbackcontrol URL via WebService.connect. If the response "data" is not "OK" it
	 * schedules a poll in one second and returns true; "OK" returns false. onPostExecute does not
	 * read the result.
	 */
	public class CameraCommand extends AsyncTask<String, Void, Boolean> {
		Context cont;
		Activity myactivity;
		public String commandUrl = "";

		public CameraCommand(Context cont, String commandUrl) {
			this.cont = cont;
			this.myactivity = (Activity) cont;
			this.commandUrl = commandUrl;
		}

		@Override
		protected Boolean doInBackground(String... theUrl) {
			boolean isOk = false;
			AbstractHttpClient httpclient = new DefaultHttpClient();
			JSONObject jsonvalue;
			List<Cookie> cookies = LoginActivity.cookies;
			if (cookies != null && !LoginActivity.cookies.isEmpty()) {
				for (int i = 0; i < LoginActivity.cookies.size(); i++)
					httpclient.getCookieStore().addCookie(LoginActivity.cookies.get(i));
			}

			else {
				System.out.println("None");
			}
			jsonvalue = WebService.connect(
					RecordedVideoFragment.this.myActivity.getParent(), commandUrl);
			System.out.println("response playback control::"
					+ jsonvalue.toString());

			try {
				String status = jsonvalue.getString("data");
				if (status.equalsIgnoreCase("OK")) {

				} else {

					// A non-OK reply replaces any pending poll with one that starts after one
					// second.
					myActivity.runOnUiThread(new Runnable() {
						public void run() {
							delayhandler.removeCallbacksAndMessages(null);
							delayhandler.removeCallbacks(mLaunchTask);
							delayhandler.postDelayed(mLaunchTask, 1000);
						}
					});
					isOk = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return isOk;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Re-enables both buttons; unless the state is "paused", the button is set back to
			// showing pause.
			imgplay.setEnabled(true);
			btnforward.setEnabled(true);
			if (!imgplay.getTag().toString().equalsIgnoreCase("paused")) {
				imgplay.setTag("playing");
				imgplay.setBackgroundResource(R.drawable.pause);
			}
		}

	}

	/**
	 * Set true by stopView or by a getloc location of "0"; the class only ever sets it true, so
	 * once set, polling stops for the life of this instance.
	 */
	boolean stopLoading = false;

	/**
	 * Asks the server for the current play location and moves the slider to it. The URL uses the
	 * fragment's cameraId field as it is when the task runs.
	 */
	public class UpdateSeekBar extends AsyncTask<String, Void, String> {

		Context cont;
		Activity myactivity;

		public UpdateSeekBar(Context cont, String cameraId) {
			this.cont = cont;
			this.myactivity = (Activity) cont;
		}

		@Override
		protected String doInBackground(String... theUrl) {
			AbstractHttpClient httpclient = new DefaultHttpClient();
			if (LoginActivity.cookies != null && !LoginActivity.cookies.isEmpty()) {
				for (int i = 0; i < LoginActivity.cookies.size(); i++)
					httpclient.getCookieStore().addCookie(LoginActivity.cookies.get(i));

			} else {
				System.out.println("None");
			}
			System.out.println("camera Id before" + cameraId);
			System.out.println("camera Id after" + cameraId);
			WebService.PLAYBACK_CONTROL = "https://www" + WebService.node
					+ ".videoservice.example/api/v2/playbackcontrol/";
			JSONObject jsonvalue;
			String theurl = WebService.PLAYBACK_CONTROL + cameraId
					+ "&command=getloc";
			jsonvalue = WebService.connect(myactivity.getParent(), theurl);
			System.out.println("response" + jsonvalue.toString());

			try {
				// Reads data.getloc[0].location; a location of "0" ends polling, and a parse error
				// returns an empty result.
				jsonvalue = jsonvalue.getJSONObject("data");

				JSONArray jsonarray = jsonvalue.getJSONArray("getloc");
				JSONObject obj = jsonarray.getJSONObject(0);
				String theresponse = obj.getString("location");
				System.out.println("response" + theresponse);
				if (theresponse.equalsIgnoreCase("0")) {
					stopLoading = true;
					return "";
				}
				theresponse = obj.getString("location");
				if (theresponse.equalsIgnoreCase("0"))
					return "";
				else
					return theresponse;
			} catch (JSONException e) {
				// Error in parsing json
				e.printStackTrace();
				return "";
			}

		}

		@Override
		protected void onPostExecute(String theResult) {
			DebugReportOnLogcat.ln(" getloc =============>>>>>0002 : " + stopLoading + theResult);
			// Once polling has stopped, only the display mode is reset and no further poll is
			// scheduled.
			if (stopLoading) {
				currentcam.setDisplayMode(RecMjpegView.SIZE_BEST_FIT);
				return;
			}

			// Otherwise the next poll runs after 3 seconds, giving a steady loop while the stream
			// plays.
			delayhandler.removeCallbacksAndMessages(null);
			delayhandler.removeCallbacks(mLaunchTask);
			delayhandler.postDelayed(mLaunchTask, 3000);
			spcamera.setSelection(Utils.recSelectCamera);

			if (incseekBar != null && !TextUtils.isEmpty(theResult)) {
				// Server location minus the offset gives the slider position: location "1250" with
				// min 1000 sets progress 250.
				int progress = Integer.parseInt(theResult) - seekbarminvalue;
				incseekBar.setProgress(progress);
			}

		}
	}

	/**
	 * Opens an HTTP GET to the stream URL with the login cookies and wraps the body in an
	 * MjpegInputStream. A 401 response or an I/O error gives null.
	 */
	public class DoRead extends AsyncTask<String, Void, MjpegInputStream> {

		Context mycontext;
		Activity myactivity;
		ProgressDialog pDialog;

		public DoRead(Context mycontext, RecMjpegView currentcam) {
			this.mycontext = mycontext;
			this.myactivity = (Activity) mycontext;
			RecordedVideoFragment.this.currentcam = currentcam;

		}

		@Override
		protected MjpegInputStream doInBackground(String... theUrl) {

			// The dialog is created and shown from the UI thread, because doInBackground runs on a
			// worker thread.
			myactivity.runOnUiThread(new Runnable() {
				public void run() {
					if (!myActivity.isFinishing()) {
						pDialog = new ProgressDialog(myActivity,
								R.style.AppCompatAlertDialogStyle);
						pDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
						pDialog.getWindow()
								.setBackgroundDrawable(
										new ColorDrawable(Color.TRANSPARENT));
						pDialog.setCancelable(false);
						pDialog.show();
					}
				}
			});

			HttpResponse res = null;

			MjpegInputStream mis = null;
			InputStream is = null;
			DefaultHttpClient httpclient = new DefaultHttpClient();
			if (LoginActivity.cookies != null && !LoginActivity.cookies.isEmpty()) {
				for (int i = 0; i < LoginActivity.cookies.size(); i++)
					httpclient.getCookieStore().addCookie(LoginActivity.cookies.get(i));

			} else {
				System.out.println("None");
			}
			try {
				res = httpclient.execute(new HttpGet(URI.create(theUrl[0])));

				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					return null;
				}

				is = res.getEntity().getContent();

				mis = new MjpegInputStream(is);
			} catch (ClientProtocolException cpe) {
				cpe.printStackTrace();
				cpe.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				e.getMessage();

			}
			return mis;

		}

		@Override
		protected void onPostExecute(MjpegInputStream result) {
			// Hands the stream to currentcam, shows the controls, and starts the first position
			// poll if canupdatevideo allows.
			inputStream = result;
			rlbotton.setVisibility(View.VISIBLE);
			currentcam.setSource(inputStream);
			currentcam.setDisplayMode(RecMjpegView.SIZE_BEST_FIT);
			if (RecordedVideoFragment.this.canupdatevideo) {
				myUpdateSeekBar = new UpdateSeekBar(myContext, cameraId);
				myUpdateSeekBar.execute("");
			}
			if (pDialog != null) {
				if (pDialog.isShowing()) {
					pDialog.cancel();
					pDialog.dismiss();
				}
				pDialog = null;
			}
		}

	}

	/*
	 * Thread to Camera Spinner
	 */
	public class fillcameraspinner extends AsyncTask<Void, Void, Void> {

		Context cont;
		Activity myactivity;
		RecordedVideoFragment myrvf;

		public fillcameraspinner(Context cont, RecordedVideoFragment rvf) {
			this.cont = cont;
			this.myactivity = (Activity) cont;
			this.myrvf = rvf;
		}

		/**
		 * Shows the fragment-level dialog before the camera list is built.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog.show();
			pDialog.setCanceledOnTouchOutside(true);

		}

		@Override
		protected Void doInBackground(Void... theUrl) {
			try {
				cameraspinner = new ArrayList<CustomSpinnerModel>();
				CustomSpinnerModel model = new CustomSpinnerModel();
				// The placeholder sits at index 0, so spinner positions map directly onto
				// cameraspinner indexes. fillrecordings recognises its "-1" Id and loads
				// nothing.
				model.Id = "-1";
				model.Value = "Choose Camera:";
				model.GroupId = "0";
				cameraspinner.add(model);
				// Without WebService.Caminfo the list holds only the placeholder. A missing key
				// ends the loop, keeping the entries added so far.
				if (WebService.Caminfo != null) {
					Jcamerarray = WebService.Caminfo;
					for (int i = 0; i < WebService.Caminfo.length(); i++) {
						JSONObject c = WebService.Caminfo.getJSONObject(i);
						CustomSpinnerModel cs = new CustomSpinnerModel();
						cs.Id = c.getString(id);
						cs.Value = c.getString(Cam_Name);
						cs.GroupId = c.getString(group_id);
						cameraspinner.add(cs);
					}
				}
			} catch (JSONException e) {
				// Error in parsing json
				e.printStackTrace();
				e.getMessage();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The dialog is nulled after dismissal, so a later onPreExecute finds pDialog null.
			if (pDialog != null) {
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}
				pDialog = null;
			}
			if (cameraspinner != null && cameraspinner.size() > 0) {
				CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(cont,
						cameraspinner);
				// Attaching the adapter is what makes camera selections possible; onItemSelected
				// maps positions back through cameraspinner.
				myrvf.spcamera.setAdapter(adapter);
				myrvf.spcamera.refreshDrawableState();
				myrvf.spcamera.setEnabled(true);

			} else {
				myrvf.spcamera.setEnabled(false);
			}
		}

	}

	/*
	 * Loads the recordings of the selected camera
	 */
	public class fillrecordings extends AsyncTask<String, Void, Boolean> {

		/**
		 * Fetches the selected camera's recordings, turns each into a RecordingModel, and on the
		 * UI thread either passes the list to the parent activity or shows a no-recordings alert.
		 */
		Context cont;
		Activity myactivity;
		RecordedVideoFragment myrvf;
		ProgressDialog pDialog;

		public fillrecordings(Context cont, RecordedVideoFragment rvf) {
			this.cont = cont;
			this.myactivity = (Activity) cont;
			this.myrvf = rvf;
		}

		@Override
		protected Boolean doInBackground(String... camid) {

			String cameraid = camid[0];
			myactivity.runOnUiThread(new Runnable() {
				public void run() {

					try {
						if (!myActivity.isFinishing()) {
							pDialog = new ProgressDialog(myActivity,
									R.style.AppCompatAlertDialogStyle);
							pDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
							pDialog.getWindow()
									.setBackgroundDrawable(
											new ColorDrawable(
													Color.TRANSPARENT));
							pDialog.setCancelable(false);
							pDialog.show();
						}
					} catch (Exception e) {

					}
				}
			});
			JSONObject jsonvalue;
			try {
				// The placeholder Id "-1" returns at once; onPostExecute still dismisses the
				// dialog.
				if (cameraid.equalsIgnoreCase("-1")) {
					return true;
				}
				// GET_RECORDINGS with the camera id appended.
				String theurl = WebService.GET_RECORDINGS + cameraid;
				jsonvalue = WebService.connect(myActivity.getParent(), theurl);
				System.out.println("json value::" + jsonvalue.toString());
				if (jsonvalue != null) {
					jsonvalue = jsonvalue.getJSONObject("data");
					Jdatearray = jsonvalue.getJSONArray("recordings");

					if (Jdatearray != null && Jdatearray.length() > 0) {
						for (int i = 0; i < Jdatearray.length(); i++) {
							JSONObject c = Jdatearray.getJSONObject(i);
							RecordingModel model = new RecordingModel();
							model.secs = c.getString(secs);
							model.node = c.getString(node);
							model.start_tstring = c.getString(start_tsshort);
							model.end_tstring = c.getString(end_tsshort);
							// camera_id1 comes from the requested id, not from the entry.
							model.camera_id1 = cameraid;
							model.grab_start = c.getString(grab_start);
							model.start = c.getString(start);
							model.end = c.getString(end);

							lstRecordingmodels.add(model);
						}
					}
				} else {
					return isSessionAlive(jsonvalue);
				}
				// The outcome is shown on the UI thread: with recordings, the title is taken from
				// the selected spinner row and fragment 3 is shown; without any, the video area is
				// cleared and an alert explains it.
				myactivity.runOnUiThread(new Runnable() {
					public void run() {

						try {

							if (!myActivity.isFinishing()) {
								if (lstRecordingmodels.size() > 0) {

									TextView txtspinnertext = (TextView) ((RelativeLayout) spcamera
											.getSelectedView())
											.findViewById(R.id.txtSpinnertext);
									parentactivity.ChangeTitle(txtspinnertext
											.getText().toString());
									parentactivity.ChangeFragment(3,
											lstRecordingmodels);

								} else {
									tblparent.removeAllViews();
									tblparent.invalidate();
									rlbotton.setVisibility(View.GONE);
									AlertDialog.Builder alt_bld = new AlertDialog.Builder(
											myContext);
									alt_bld.setTitle("Recorded Video");
									alt_bld.setMessage(
											"There are no recordings for this camera.")
											.setCancelable(false)
											.setPositiveButton("OK",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
														}
													});

									AlertDialog alert = alt_bld.create();
									alert.show();
								}
							}
						} catch (Exception e) {
						}
					}

				});
			} catch (JSONException e) {
				// Error in parsing json
				e.printStackTrace();
				e.getMessage();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Cancels this task's own dialog only while the activity is not finishing.
			if (!myActivity.isFinishing()) {
				if (pDialog != null) {
					if (pDialog.isShowing()) {
						try {
							pDialog.cancel();
						} catch (Exception e) {

						}
					}
					pDialog = null;
				}
			}

		}

	}

	/**
	 * Each message starts a new UpdateSeekBar if the activity is alive and canupdatevideo is true;
	 * with UpdateSeekBar reposting mLaunchTask, this gives a poll every 3 seconds.
	 */
	class delayhandler extends Handler {

		public delayhandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DebugReportOnLogcat.ln(" getloc =============>>>>> " + RecordedVideoFragment.this.canupdatevideo + " : "
					+ myActivity.isFinishing());
			if (!myActivity.isFinishing() && RecordedVideoFragment.this.canupdatevideo) {

				myUpdateSeekBar = new UpdateSeekBar(myContext, cameraId);

				myUpdateSeekBar.execute("");

			}
		}
	}

	/**
	 * Returns false when the response has any "message" field, or a "status" of "error"; otherwise
	 * true.
	 */
	private boolean isSessionAlive(JSONObject jsonvalue)
			throws JSONException {
		if (jsonvalue.has("message")) {
			String responsemsg = jsonvalue.getString("message");

			if (responsemsg
					.equalsIgnoreCase("Error, not logged in")
					|| responsemsg
							.equalsIgnoreCase("Error, logged out already")
					|| responsemsg
							.equalsIgnoreCase("Error, this request requires authentication"))
				return false;
			return false;
		} else if (jsonvalue.has("status")) {
			String status = jsonvalue.getString("status");
			DebugReportOnLogcat.ln(status);
			if (status.equalsIgnoreCase("error")) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Set by the constructors; used by the event-log buttons and by fillrecordings to change title
	 * and fragment.
	 */
	RecordedVideoFragmentActivity parentactivity;
}
