/*
 * Hosts the recorded-video screens inside a tab of MainMenu and swaps fragments into
 * R.id.framelay, always under the one tag "MY_FRAGMENT1". rvf holds the current
 * RecordedVideoFragment. onConfigurationChanged and the two receivers forward events to it. The
 * receivers are registered in onCreate and unregistered in onDestroy. onBackPressed and onPause
 * restore the normal layout by changing static views held on RecordedVideoFragment. Title, tab
 * widget and recorded-video button are reached on the parent through getParent(). Back first
 * leaves fullscreen. Next it returns from a sub screen to the recordings. Otherwise it switches
 * the host to tab 0.
 */
package com.pelnerex.viewer.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Debug;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelnerex.viewer.MainMenu;
import com.pelnerex.viewer.R;
import com.pelnerex.viewer.fragments.EventLogFragment;
import com.pelnerex.viewer.fragments.RecordedVideoFragment;
import com.pelnerex.viewer.fragments.RecordedVideoListFragment;
import com.pelnerex.viewer.model.RecordingModel;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;

import java.text.DecimalFormat;
import java.util.List;

public class RecordedVideoFragmentActivity extends FragmentActivity {
	/**
	 * Set by ChangeFragment(1) and PlayVideo; read by both receivers and onConfigurationChanged,
	 * each of which checks it for null first.
	 */
	public RecordedVideoFragment rvf = null;
	RecordedVideoListFragment recVideoFrag = null;
	EventLogFragment elf = null;
	/**
	 * Same object as this; set in onCreate and used to register and later unregister both
	 * receivers.
	 */
	Activity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_recorded_video);
		super.onCreate(savedInstanceState);
		mActivity = this;
		mActivity.registerReceiver(refreshRecordStream, new IntentFilter(
				"update_record"));
		mActivity.registerReceiver(getRecOrientation, new IntentFilter(
				"update_rec_orientation"));
		// Always starts on the recorded-video screen (pos 1).
		ChangeFragment(1, null);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Portrait and landscape both lead to rvf.orientationChange(); any other orientation value
		// reaches no call.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			if (rvf != null) {
				rvf.orientationChange();
			}

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			if (rvf != null) {
				rvf.orientationChange();
			}

		}
	}

	/**
	 * Multiplies by the screen density and rounds, so 8 dp on a density of 1.5 gives 8 × 1.5 = 12
	 * px.
	 */
	public int dpToPx(int dp) {
		return Math.round(dp
				* (this.getResources().getDisplayMetrics().density));
	}

	@Override
	public void onBackPressed() {
		// Fullscreen is tracked by a static flag on RecordedVideoFragment, so this branch undoes
		// fullscreen and uses up the back press without leaving the screen.
		if (RecordedVideoFragment.isfullscreen == true) {
			MainMenu mParent = ((MainMenu) getParent());
			TabHost tabHost = mParent.getTabHost();
			TabWidget tabWidget = tabHost.getTabWidget();
			RelativeLayout.LayoutParams lParam = (RelativeLayout.LayoutParams) RecordedVideoFragment.tblparent
					.getLayoutParams();
			// Restores an 8 dp margin on every side of the video table, the same margin onPause
			// restores.
			int p = dpToPx(8);
			lParam.setMargins(p, p, p, p);

			// Show Hidden items.

			if (mParent != null) {
				mParent.settitleBar(true);
			}
			RecordedVideoFragment.relativeLayoutPort.setVisibility(View.VISIBLE);
			RecordedVideoFragment.headerLayout.setVisibility(View.VISIBLE);
			tabWidget.setVisibility(View.VISIBLE);
			int orientation = getResources().getConfiguration().orientation;

			// Only the layout matching the current orientation stays visible; the earlier line
			// makes the portrait one visible unconditionally, so landscape hides it again here.
			switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				RecordedVideoFragment.relativeLayoutPort
						.setVisibility(View.VISIBLE);
				RecordedVideoFragment.relativeLayoutLand
						.setVisibility(View.GONE);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				RecordedVideoFragment.relativeLayoutPort
						.setVisibility(View.GONE);
				RecordedVideoFragment.relativeLayoutLand
						.setVisibility(View.VISIBLE);

				break;
			}

			RecordedVideoFragment.isfullscreen = false;
		} else {
			// A visible recorded-video button on the parent marks that a sub screen is showing;
			// back hides it, resets the title and reloads the recordings with pos 1.
			if (GetRecordedVideoButton().getVisibility() == View.VISIBLE) {
				GetRecordedVideoButton().setVisibility(View.GONE);
				ChangeTitle("Recorded Video");
				ChangeFragment(1, null);

			} else {
				// From the recordings screen, back switches the host to its first tab instead of
				// finishing this activity.
				MainMenu.tabHost.setCurrentTab(0);
			}
		}

	}

	/**
	 * pos 1 shows recordings, pos 2 the event log, and pos 3 the list built from recList, pushed
	 * on the back stack. recList is read only for pos 3. Any other pos changes no fragment.
	 */
	public void ChangeFragment(int pos, List<RecordingModel> recList) {

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// All three screens share the tag "MY_FRAGMENT1", so this finds whichever one is showing
		// now.
		Fragment frag = fragmentManager.findFragmentByTag("MY_FRAGMENT1");

		if (pos == 1) {
			rvf = new RecordedVideoFragment(this);
			// Unlike commit, commitAllowingStateLoss does not throw if the activity state has
			// already been saved.
			ft.replace(R.id.framelay, rvf, "MY_FRAGMENT1").commitAllowingStateLoss();
		} else if (pos == 2) {
			// If the event log is already showing, it is reused and no transaction is committed,
			// so a repeated pos 2 keeps the existing list.
			if (frag != null && frag.getClass() == EventLogFragment.class) {
				elf = (EventLogFragment) frag;
			} else {
				elf = new EventLogFragment(this);
				ft.replace(R.id.framelay, elf, "MY_FRAGMENT1").commit();

			}
		} else if (pos == 3) {

			recVideoFrag = new RecordedVideoListFragment(this, recList);
			ft.replace(R.id.framelay, recVideoFrag, "MY_FRAGMENT1")
					.addToBackStack(null).commit();

		}

	}

	/**
	 * Stops playback in rvf when "update_record" arrives. Does nothing while rvf is null.
	 */
	private BroadcastReceiver refreshRecordStream = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("update_record".equals(action)) {
				if (rvf != null)
					rvf.stopView();
			}
		}
	};

	/**
	 * Passes "update_rec_orientation" broadcasts on to rvf.
	 */
	private BroadcastReceiver getRecOrientation = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("update_rec_orientation".equals(action)) {
				if (rvf != null) {
					rvf.orientationChange();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Both receivers were registered in onCreate; any exception from unregistering is caught
		// and ignored.
		super.onDestroy();
		try {
			if (mActivity != null) {
				mActivity.unregisterReceiver(refreshRecordStream);
			}
			mActivity.unregisterReceiver(getRecOrientation);

		} catch (Exception e) {

		}

	}

	/**
	 * Divides by 1048576 (1024 × 1024) to get MB, so 3145728 bytes prints as "3.00" and 1572864
	 * bytes as "1.50".
	 */
	public static void logHeap(String functionname) {
		Double allocated = Debug.getNativeHeapAllocatedSize()
				/ 1048576.0;
		Double available = Debug.getNativeHeapSize() / 1048576.0;
		Double free = Debug.getNativeHeapFreeSize() / 1048576.0;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		DebugReportOnLogcat.ln("debug. =================================");
		DebugReportOnLogcat.ln("debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available)
						+ "MB (" + df.format(free) + "MB free)");

		// The second line reports the Java heap from Runtime (total, max and free memory), each
		// converted to MB the same way as the native figures.
		DebugReportOnLogcat.ln("functionname:"+functionname+":debug.memory: allocated: "+ df.format(Runtime.getRuntime().totalMemory() / 1048576.0) + "MB of " +  df.format(Runtime.getRuntime().maxMemory() / 1048576.0)
						+ "MB (" +df.format(Runtime.getRuntime().freeMemory() / 1048576.0) + "MB free)");
	}

	/**
	 * The new fragment goes on the back stack, so back returns to the previous screen. It becomes
	 * rvf, so broadcasts and orientation changes reach the playing recording.
	 */
	public void PlayVideo(String path, int seekbarminvalue, int seekbarmaxvalue,
			int recseconds) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		rvf = new RecordedVideoFragment(this,
				seekbarminvalue, seekbarmaxvalue, recseconds);
		// path is set before the transaction is committed, so it is already on the fragment when
		// the transaction runs.
		rvf.path = path;
		ft.replace(R.id.framelay, rvf, "MY_FRAGMENT1").addToBackStack(null)
				.commitAllowingStateLoss();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unless the recording's full screen is open, the normal layout is restored on pause, the same
		// way as leaving fullscreen through back.
		if (FullScreenRecVideoActivity.isRecFullScreen == false) {
			MainMenu mParent = ((MainMenu) getParent());
			TabHost tabHost = mParent.getTabHost();
			TabWidget tabWidget = tabHost.getTabWidget();
			RelativeLayout.LayoutParams lParam = (RelativeLayout.LayoutParams) RecordedVideoFragment.tblparent
					.getLayoutParams();
			int p = dpToPx(8);
			lParam.setMargins(p, p, p, p);

			// Show Hidden items.

			if (mParent != null) {
				mParent.settitleBar(true);
			}
			RecordedVideoFragment.relativeLayoutPort.setVisibility(View.VISIBLE);
			RecordedVideoFragment.headerLayout.setVisibility(View.VISIBLE);
			tabWidget.setVisibility(View.VISIBLE);
			int orientation = getResources().getConfiguration().orientation;

			switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				RecordedVideoFragment.relativeLayoutPort
						.setVisibility(View.VISIBLE);
				RecordedVideoFragment.relativeLayoutLand
						.setVisibility(View.GONE);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				RecordedVideoFragment.relativeLayoutPort
						.setVisibility(View.GONE);
				RecordedVideoFragment.relativeLayoutLand
						.setVisibility(View.VISIBLE);

				break;
			}

			// Cleared here too, so a later back press takes the non-fullscreen path.
			RecordedVideoFragment.isfullscreen = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is reset on every resume, including each return to this tab, and the heap is
		// logged under "Recorded-onresume".
		ChangeTitle("Recorded Video");
		logHeap("Recorded-onresume");
	}

	public void ChangeTitle(String title) {
		MainMenu mParent = ((MainMenu) getParent());
		if (mParent != null) {
			mParent.ChangeTitle(title);
		}
	}

	/**
	 * The button lives on the parent MainMenu, not in this activity's layout; the cast requires
	 * the parent to be a MainMenu.
	 */
	public Button GetRecordedVideoButton() {
		MainMenu mParent = ((MainMenu) getParent());
		return mParent.GetRecordedVideoButton();
	}

}
