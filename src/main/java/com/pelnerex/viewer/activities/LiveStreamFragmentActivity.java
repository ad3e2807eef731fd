/*
 * Hosts one fragment slot (R.id.framelay) that swaps between live stream, event log and live-load
 * screens, each placed under the shared tag "MY_FRAGMENT". Two broadcast receivers registered in
 * onCreate and onConfigurationChanged all forward to the current LiveStreamFragment held in lsf,
 * which is null until the first ChangeFragment(1). The activity runs inside a MainMenu parent,
 * reached through getParent, for the title, the recorded-video button and the tab widget. Back
 * presses first leave full-screen mode by restoring LiveStreamFragment's static views, then return
 * from recorded video to live stream, then move to the first tab.
 */
package com.pelnerex.viewer.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.camera.simplemjpeg.MjpegView;
import com.pelnerex.viewer.MainMenu;
import com.pelnerex.viewer.R;
import com.pelnerex.viewer.fragments.EventLogFragment;
import com.pelnerex.viewer.fragments.LiveLoadFragment;
import com.pelnerex.viewer.fragments.LiveStreamFragment;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;

import java.text.DecimalFormat;

public class LiveStreamFragmentActivity extends FragmentActivity {
    /**
     * Replaced with a new instance on every ChangeFragment(1); the receivers,
     * onConfigurationChanged, onBackPressed and onDestroy act on whichever instance was created
     * last.
     */
    LiveStreamFragment lsf = null;
    EventLogFragment elf = null;


    LiveLoadFragment liveLoadFragment = null;
    /**
     * Only read in onPause to pick which message to log, and reset to false there after each
     * pause.
     */
    boolean activitySwitchFlag = false;
    Activity mActivity;
    int originalOrientation;
    /**
     * Stops the live view on an "update_live" broadcast; the null check covers broadcasts that
     * arrive before any live-stream fragment exists.
     */
    private BroadcastReceiver refreshLiveStream = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("update_live".equals(intent.getAction())) {
                if (lsf != null) {
                    lsf.stopView();
                }
            }
        }
    };
    /**
     * Asks the live-stream fragment to re-lay itself out on an "update_orientation" broadcast, the
     * same call onConfigurationChanged makes.
     */
    private BroadcastReceiver getOrientation = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("update_orientation".equals(intent.getAction())) {
                if (lsf != null) {
                    lsf.orientationChangeView();
                }
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        // The layout must contain R.id.framelay, the container every ChangeFragment transaction
        // replaces into.
        setContentView(R.layout.activity_live_stream);
        super.onCreate(savedInstanceState);
        mActivity = this;
        originalOrientation = getResources().getConfiguration().orientation;
        // Both receivers are unregistered in onDestroy; they stay active while the activity is
        // paused.
        mActivity.registerReceiver(refreshLiveStream, new IntentFilter("update_live"));
        mActivity.registerReceiver(getOrientation, new IntentFilter("update_orientation"));
        ChangeFragment(1);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Landscape and portrait take the same action; any other orientation value leaves the view
        // as it is.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (lsf != null) {
                lsf.orientationChangeView();
            }
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (lsf != null) {
                lsf.orientationChangeView();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v("TAG", "onPause");
        if (activitySwitchFlag) {
            Log.v("TAG", "activity switch");
        } else {
            Log.v("TAG", "home button");
        }
        activitySwitchFlag = false;
    }

    /**
     * Codes: 1 always creates a LiveStreamFragment, 3 a LiveLoadFragment, 5 a new
     * EventLogFragment; 2 and 4 reuse an EventLogFragment already shown, and any other n does
     * nothing. commitAllowingStateLoss lets the swap run even after state is saved, at the cost of
     * losing it on recreation. Example: ChangeFragment(2) while the event log is showing only sets
     * elf and commits nothing.
     */
    public void ChangeFragment(int n) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // All screens share one tag, so this finds whatever fragment currently fills the slot.
        Fragment temp = fragmentManager.findFragmentByTag("MY_FRAGMENT");
        if (n == 1) {
            lsf = new LiveStreamFragment(this);
            ft.replace(R.id.framelay, lsf, "MY_FRAGMENT").commitAllowingStateLoss();
        } else if (n == 2) {
            // Exact class comparison, so a subclass of EventLogFragment would not be reused.
            if(temp != null && temp.getClass() == EventLogFragment.class)
                elf = (EventLogFragment)temp;
            else{
                elf = new EventLogFragment(this);
                ft.replace(R.id.framelay, elf, "MY_FRAGMENT").commitAllowingStateLoss();
            }
        } else if (n == 3) {
            liveLoadFragment = new LiveLoadFragment(this);
            ft.replace(R.id.framelay, liveLoadFragment, "MY_FRAGMENT").commitAllowingStateLoss();
        } else if (n == 5){
            elf = new EventLogFragment(this);
            ft.replace(R.id.framelay, elf, "MY_FRAGMENT").commitAllowingStateLoss();
        } else if (n == 4) {
            if(temp != null && temp.getClass() == EventLogFragment.class)
                elf = (EventLogFragment)temp;
            else{
                elf = new EventLogFragment(this);
                ft.replace(R.id.framelay, elf, "MY_FRAGMENT").commitAllowingStateLoss();
            }

        }
    }


    /**
     * Divides byte counts by 1048576 (2^20) to get megabytes, e.g. 5242880 bytes prints as 5.00;
     * logs native heap first, then the Java runtime heap tagged with fn.
     */
    public static void logHeap(String fn) {
        Double allocated = Debug.getNativeHeapAllocatedSize() / 1048576.0;
        Double available = Debug.getNativeHeapSize() / 1048576.0;
        Double free = Debug.getNativeHeapFreeSize() / 1048576.0;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        DebugReportOnLogcat.ln("debug. =================================");
        DebugReportOnLogcat.ln("debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
        DebugReportOnLogcat.ln("functionname:" + fn + ":debug.memory: allocated: " + df.format(Runtime.getRuntime().totalMemory() / 1048576.0) + "MB of " + df.format(Runtime.getRuntime().maxMemory() / 1048576.0) + "MB (" + df.format(Runtime.getRuntime().freeMemory() / 1048576.0) + "MB free)");
    }

    @Override
    public void onBackPressed() {
        // Static flag shared with LiveStreamFragment; when set, the back press only restores the
        // normal layout and does not navigate.
        if (LiveStreamFragment.isfullscreen) {
            MainMenu parent = (MainMenu) getParent();
            TabWidget widget = parent.getTabHost().getTabWidget();

            // Makes every stream view visible again after full-screen mode.
            if (LiveStreamFragment.mylist != null && LiveStreamFragment.mylist.size() > 0)
                for (int i = 0; i < LiveStreamFragment.mylist.size(); i++)
                {
                    MjpegView streamLive = LiveStreamFragment.mylist.get(i);
                    if (streamLive != null) streamLive.setVisibility(View.VISIBLE);
                }

            RelativeLayout.LayoutParams tblparentParams = (RelativeLayout.LayoutParams) LiveStreamFragment.tblparent.getLayoutParams();
            // Restores an 8 dp margin on every side of the stream table.
            int portmargin = dpToPx(8);
            tblparentParams.setMargins(portmargin, portmargin, portmargin, portmargin);
            if (parent != null) parent.settitleBar(true);
            LiveStreamFragment.relativeLayoutPort.setVisibility(View.VISIBLE);
            widget.setVisibility(View.VISIBLE);

            WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Screen-width based margins, e.g. width 1080 px gives landmargin 360 and portmargin
            // 432 (1080 / 2.5).
            int landmargin = size.x / 3;
            portmargin = (int) ((double) size.x / 2.5);

            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    LiveStreamFragment.relativeLayoutPort.setVisibility(View.VISIBLE);
                    LiveStreamFragment.relativeLayoutLand.setVisibility(View.GONE);
                    lsf.portraitView(portmargin);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    LiveStreamFragment.relativeLayoutPort.setVisibility(View.GONE);
                    LiveStreamFragment.relativeLayoutLand.setVisibility(View.VISIBLE);
                    lsf.landscapeView(landmargin);
                    break;
                default:
                    break;
            }

            // Cleared last so the next back press takes the navigation branch.
            LiveStreamFragment.isfullscreen = false;
        } else {
            // When the recorded-video button is visible, hides it and rebuilds the live stream
            // with its title; otherwise switches the parent's tab host to tab 0.
            if (GetRecordedVideoButton().getVisibility() == View.VISIBLE) {
                GetRecordedVideoButton().setVisibility(View.GONE);
                this.ChangeTitle("Live Stream");
                ChangeFragment(1);
            } else
                MainMenu.tabHost.setCurrentTab(0);
        }
    }

    /**
     * Rounds dp times screen density, e.g. 8 dp at density 2.625 gives 21 px.
     */
    public int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onResume() {
        super.onResume();
        ChangeTitle("Live Stream");
        logHeap("Live-onresume");
    }

    /**
     * Does nothing when the activity has no parent.
     */
    public void ChangeTitle(String title) {
        MainMenu parent = (MainMenu) getParent();
        if (parent != null) parent.ChangeTitle(title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exceptions here are swallowed, so a failing unregister also skips the later steps in the
        // block.
        try {
            if (mActivity != null)
                mActivity.unregisterReceiver(refreshLiveStream);

            mActivity.unregisterReceiver(getOrientation);
            lsf.stopView();
        } catch (Exception ex) {
        }
    }

    /**
     * Stops or switches the old stream through the current fragment, then replaces it with a fresh
     * LiveStreamFragment.
     */
    public void Refresh() {
        DebugReportOnLogcat.ln("LogCheckForEvent ===>>> LiveStreamFragmentActivity Refresh ");
        logHeap("Live-onresume");
        this.ChangeTitle("Live Stream");
        if (lsf != null)
            lsf.switchLiveStream();
        ChangeFragment(1);
    }

    /**
     * Refreshes the existing live-stream fragment in place, without a fragment transaction.
     */
    public void liveStreamRefresh() {
        DebugReportOnLogcat.ln("LogCheckForEvent ===>>> liveStreamRefresh ");
        if (lsf != null)
            lsf.RefreshLiveStream();
    }

    /**
     * Depends on the parent being a MainMenu, which owns the button.
     */
    public Button GetRecordedVideoButton() {
        MainMenu parent = (MainMenu) getParent();
        return parent.GetRecordedVideoButton();
    }
}
