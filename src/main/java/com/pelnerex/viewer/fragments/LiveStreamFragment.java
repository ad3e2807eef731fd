/*
 * Shows live camera streams in a grid whose shape depends on how many cameras are picked.
 * Bindspinner fills a camera spinner and a group spinner from the static JSON arrays in
 * WebService. A pick copies one camera, or every camera of a group, into the static templist.
 * SubBind then inflates a one-, two-, four- or nine-cell table into tblparent and starts one
 * DoRead per camera, whose HTTP response body becomes the matching view's source. Lifecycle
 * callbacks and the event-log buttons stop playback and clear static run flags on the view
 * classes, except while fullscreenclick's flag marks a full-screen view as open; orientation code
 * moves the spinners and grid between a side column and a top row, and for one camera whose
 * pt_enabled is "1" the arrow buttons send direction requests through DoReadNew.
 */
package com.pelnerex.viewer.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.camera.simplemjpeg.LiveMjpegView;
import com.camera.simplemjpeg.MjpegInputStream;
import com.camera.simplemjpeg.MjpegView;
import com.pelnerex.viewer.MainMenu;
import com.pelnerex.viewer.PelnerexApplication;
import com.pelnerex.viewer.R;
import com.pelnerex.viewer.activities.FullScreenVideoActivity;
import com.pelnerex.viewer.activities.LiveStreamFragmentActivity;
import com.pelnerex.viewer.activities.LoginActivity;
import com.pelnerex.viewer.adapter.CustomSpinnerAdapter;
import com.pelnerex.viewer.libraries.ConnectionDetector;
import com.pelnerex.viewer.libraries.WebService;
import com.pelnerex.viewer.model.Caminfomodel;
import com.pelnerex.viewer.model.CustomSpinnerModel;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;
import com.pelnerex.viewer.utils.Utils;

import java.io.IOException;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for the four arrow buttons only; the event-log buttons
 * and every stream cell get separate anonymous listeners.
 */
public class LiveStreamFragment extends Fragment implements View.OnClickListener {
    /**
     * Event-log button containers for landscape and portrait. They are static, so each
     * onCreateView overwrites them and the latest inflated view wins; the orientation methods make
     * exactly one visible unless the tab bar is hidden.
     */
    public static RelativeLayout relativeLayoutLand, relativeLayoutPort;
    /**
     * JSON keys that Bindspinner reads from each camera and group object.
     */
    private static final String id = "id";
    private static final String group_id = "group_id";
    /**
     * Camera and group names share the key "name"; they come from different arrays, so the two
     * constants hold the same value.
     */
    private static final String Cam_Name = "name";
    private static final String Group_Name = "name";
    /**
     * Key whose value, compared with "Disabled" ignoring case, drops a camera from the spinner.
     */
    private static final String enabled_text = "enabled_text";
    /**
     * Views of the one-, two- and four-cell grids, indexed by camera position. The list is static,
     * so every instance and every DoRead sees the same one, and DoRead looks here before
     * mylistMore.
     */
    public static List<MjpegView> mylist = new ArrayList<MjpegView>();
    /**
     * Table rows of the current multi-camera grid; SubBind appends to it, and the group listener
     * and onCreateView clear it.
     */
    public static List<TableRow> mylistTable = new ArrayList<TableRow>();
    /**
     * Container that every grid is added to and removed from. stopProgress, Refresh and the
     * spinner listeners all empty it before building a new grid, or instead of building one.
     */
    public static LinearLayout tblparent;
    /**
     * Application object; SubBind reads its camera info to decide whether the arrow controls show.
     */
    PelnerexApplication pelnerexApplication;
    ViewGroup container;
    Bundle savedInstanceState;
    TableLayout tblCamera;
    public View v;
    public Activity myActivity;
    /**
     * Latest spinner-loading task; BindSpinner replaces it on each call without waiting for an
     * earlier one.
     */
    private Bindspinner objbindspinner = null;
    public Context myContext;
    Spinner spcamera, spgroup;
    /**
     * Camera and group choices; index 0 of each is a placeholder entry with Id "0", so the
     * listeners treat position 0 as no choice.
     */
    private List<CustomSpinnerModel> cameraspinner;
    private List<CustomSpinnerModel> groupspinner;
    /**
     * Number of nine-grid cells, read on each loop pass in SubBind so the loop stops before the
     * camera index runs past them.
     */
    int viewCount;
    public ViewGroup tblparentView;

    /**
     * Cells of the nine-camera grid. SubBind and stopProgress replace the list instead of clearing
     * it, so a DoRead that is already running keeps the list it started with.
     */
    public List<LiveMjpegView> mylistMore = new ArrayList<LiveMjpegView>();
    Button btnEventlog;
    Button btnEventlogPort;
    /**
     * Cameras to show; SubBind picks the layout from its size. It is static, so the selection
     * outlives a re-created view, and onCreateView relies on that when it restores the nine-cell
     * grid.
     */
    public static List<CustomSpinnerModel> templist = new ArrayList<>();
    /**
     * When set, onCreateView and switchLiveStream skip reloading the spinners and resetting them
     * to the placeholder; both clear it afterwards.
     */
    public static boolean isfullscreen = false;
    /**
     * Stream size asked of the server. onCreateView works it out and every stream URL carries it;
     * the local width in the orientation code does not touch these fields.
     */
    int height, width;
    /**
     * Set only by the one-argument constructor and used for ChangeFragment; it stays null after
     * the no-argument constructor.
     */
    LiveStreamFragmentActivity parentactivity;
    /**
     * Broadcast action the receiver is registered for in onCreateView.
     */
    final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    LayoutInflater inflater2;
    /**
     * Spinner container; portraitView gives it wrap-content params, and frame_layout is anchored
     * below it or to its right.
     */
    public RelativeLayout linear_spinner;
    RelativeLayout top_layout;
    RelativeLayout frame_layout;
    RelativeLayout linear_land_spinner;


    /**
     * Connectivity receiver that only logs when the connection check fails; it does not stop or
     * restart any stream.
     */
    private final BroadcastReceiver changeWifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent intent) {

            if (CONNECTIVITY_CHANGE_ACTION.equals(intent.getAction())) {

                if (!ConnectionDetector.isConnectingToInternet()) {
                    DebugReportOnLogcat.ln("network disconnected");
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Skipped while a full-screen live view is open, so the static run flags shared by the
        // view classes are left as they are then.
        if (!FullScreenVideoActivity.isLiveFullScreen) {
            stopProgress();
            MjpegView.mRun = false;
            MjpegView.surfaceDone = false;
            LiveMjpegView.mRun = false;
            LiveMjpegView.surfaceDone = false;
        }

        // Unregistered in every case, pairing with the registration made in onCreateView.
        getActivity().unregisterReceiver(changeWifiReceiver);

    }

    /**
     * Thin wrapper around stopProgress, used by onDestroyView.
     */
    public void stopView() {
        stopProgress();
    }


    /**
     * Leaves nine-cell mode: it clears the flag, stops the cells and hands control to the parent
     * through ChangeFragment(3). Any other mode rebuilds the current grid through Refresh. A null
     * parentactivity throws a NullPointerException inside stopMoreProgress; the catch here
     * swallows it after the flag has already been cleared.
     */
    public void RefreshLiveStream() {
        if (Utils.moreCamera) {
            Utils.moreCamera = false;
            try {
                LiveMjpegView.mRun = false;
                LiveMjpegView.surfaceDone = false;
                stopMoreProgress();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else
            Refresh();

    }

    /**
     * Full restart: stop every view, rebuild from templist, then, unless isfullscreen is set,
     * reload the spinners and move both to the placeholder. stopProgress clears templist when the
     * small-grid list held views, so Refresh may then build an empty grid. setSelection(0) acts on
     * the adapters present now, because Bindspinner sets new ones later on the UI thread.
     */
    public void switchLiveStream() {

        stopProgress();
        Refresh();

        if (!isfullscreen) {
            BindSpinner();

        }
        if (!isfullscreen) {
            if (spcamera != null && spcamera.getCount() > 0) {
                spcamera.setSelection(0);
            }
        }
        if (!isfullscreen) {
            if (spgroup != null && spgroup.getCount() > 0) {
                spgroup.setSelection(0);

            }
        }
        isfullscreen = false;
    }

    /**
     * No-argument constructor, which the framework uses when it re-creates the fragment;
     * parentactivity stays null in that case.
     */
    public LiveStreamFragment() {
    }

    /**
     * Keeps the host activity so the event-log buttons and stopMoreProgress can switch fragments.
     */
    public LiveStreamFragment(LiveStreamFragmentActivity parentactivity) {
        this.parentactivity = parentactivity;

    }

    @Override
    public void onResume() {
        super.onResume();

        orientationChangeView();
        if (!FullScreenVideoActivity.isLiveFullScreen) {
            if (ConnectionDetector.isConnectingToInternet()) {
                BindSpinner();
                Refresh();
            }
        }

    }

    /**
     * Stops every stream view in both lists and empties the container. It does nothing until
     * onCreateView or Bindspinner has set myActivity.
     */
    public void stopProgress() {
        if (myActivity != null) {
            if (mylist.size() != 0) {
                for (int i = 0; i < mylist.size(); i++) {
                    // Each stop is wrapped on its own, so one view that fails to stop does not
                    // keep the rest running.
                    try {
                        mylist.get(i).stopPlayback();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // templist is cleared only when the small-grid list held views; after a nine-cell
                // run with mylist empty it survives, so a later SubBind rebuilds the same grid.
                templist.clear();
            }
            if (mylistMore.size() != 0) {
                for (int i = 0; i < mylistMore.size(); i++) {
                    try {
                        mylistMore.get(i).stopPlayback();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Replaced rather than cleared; the small-grid list, by contrast, keeps its
                // stopped views until SubBind or a listener clears it.
                mylistMore = new ArrayList<LiveMjpegView>();
            }
            // The removal goes through runOnUiThread, which runs it at once when already on the UI
            // thread and queues it otherwise.
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tblparent.removeAllViews();
                    tblparent.invalidate();
                }
            });
        }
    }

    /**
     * Unlike stopProgress, this empties the container first, keeps mylistMore and templist as they
     * are, and ends by asking the parent for fragment 3.
     */
    public void stopMoreProgress() {
        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tblparent.removeAllViews();
                    tblparent.invalidate();

                }
            });
            if (mylistMore.size() != 0) {
                for (int i = 0; i < mylistMore.size(); i++) {
                    try {
                        mylistMore.get(i).stopPlayback();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Throws NullPointerException if parentactivity was never set; RefreshLiveStream, its
            // caller in this class, catches that.
            parentactivity.ChangeFragment(3);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DebugReportOnLogcat.ln(" onDestroyView stopProgress");
        stopView();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        DebugReportOnLogcat.ln("onDetach");
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugReportOnLogcat.ln("  onStop stopProgress");
        if (!FullScreenVideoActivity.isLiveFullScreen)
            stopProgress();

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager windowManager = (WindowManager) getActivity().getSystemService(
                    Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = (int) (size.x / 2.5);
            directionView.setPadding(0, 0, 0, 5);
            portraitView(width);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            WindowManager windowManager = (WindowManager) getActivity().getSystemService(
                    Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x / 3;
            directionView.setPadding(0, 0, 0, 0);

            landscapeView(width);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DebugReportOnLogcat.ln("onViewCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugReportOnLogcat.ln("onStart");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        DebugReportOnLogcat.ln("onAttach");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Re-applies the orientation layout on pause as well as on resume.
        orientationChangeView();

    }

    /**
     * Lays out for the current orientation, then hides both event-log bars when the host's tab bar
     * is not visible, so that check overrides the orientation choice. Any runtime failure, such as
     * getActivity() returning null after detach or the parent not being a MainMenu, is logged and
     * the remaining steps are skipped.
     */
    public void orientationChangeView() {
        try {


            int orientation = getActivity().getResources().getConfiguration().orientation;

            WindowManager windowManager = (WindowManager) getActivity().getSystemService(
                    Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The local width and height shadow the fields, so the stream size chosen in
            // onCreateView stays untouched. For a 1080 x 1920 portrait screen, width is 360 and
            // widthPortrait is 432; portrait uses only the latter.
            int width = size.x / 3;
            int widthPortrait = (int) (size.x / 2.5);
            int height = size.y;

            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    // Instance retention is turned off on each layout pass, as onCreateView also
                    // does.
                    setRetainInstance(false);
                    relativeLayoutPort.setVisibility(View.GONE);
                    relativeLayoutLand.setVisibility(View.VISIBLE);
                    directionView.setPadding(0, 0, 0, 0);
                    landscapeView(width);

                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    setRetainInstance(false);
                    relativeLayoutPort.setVisibility(View.VISIBLE);
                    relativeLayoutLand.setVisibility(View.GONE);
                    directionView.setPadding(0, 0, 0, 5);
                    portraitView(widthPortrait);
                    break;

                default:
                    break;
            }
            // Logs the local height, which is the full screen height, not the stream height.
            DebugReportOnLogcat.ln("width:: " + width + "   height:: " + height);
            // Expects myActivity to be hosted inside MainMenu; a null parent or a parent of
            // another type throws and lands in the catches below.
            if (((MainMenu) myActivity.getParent()).getTabHost().getTabWidget().getVisibility() != View.VISIBLE) {
                relativeLayoutPort.setVisibility(View.GONE);
                relativeLayoutLand.setVisibility(View.GONE);
            }

        } catch (RuntimeException e) {
            DebugReportOnLogcat.e(e);
        } catch (Exception e) {
            DebugReportOnLogcat.e(e);
        }

    }

    /**
     * Portrait layout: the spinners sit side by side in a top row, and the grid sits between that
     * row and the portrait event-log bar.
     */
    public void portraitView(int width) {
        relativeLayoutPort.setVisibility(View.VISIBLE);
        relativeLayoutLand.setVisibility(View.GONE);

        RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linear_spinner.setLayoutParams(layoutparams);

        // Each spinner is width pixels wide and 65 dp high, with 5 px margins; at density 2 that
        // is 130 px high.
        RelativeLayout.LayoutParams parambottomport = new RelativeLayout.LayoutParams(width,
                dpToPx(65));
        parambottomport.setMargins(5, 5, 5, 5);
        spcamera.setLayoutParams(parambottomport);
        RelativeLayout.LayoutParams parambottomport1 = new RelativeLayout.LayoutParams(width,
                dpToPx(65));
        // The group spinner sits to the right of the camera spinner, which needs spcamera to have
        // an id from the layout.
        parambottomport1.addRule(RelativeLayout.RIGHT_OF, spcamera.getId());
        parambottomport1.setMargins(5, 5, 5, 5);
        spgroup.setLayoutParams(parambottomport1);

        // frame_layout's existing params are edited in place rather than replaced, so its other
        // rules and sizes stay.
        layoutparams = (RelativeLayout.LayoutParams) this.frame_layout
                .getLayoutParams();
        // removeRule exists from API 17 onward; older releases clear the rule by adding it with
        // anchor 0.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            layoutparams.removeRule(RelativeLayout.RIGHT_OF);
        else
            layoutparams.addRule(RelativeLayout.RIGHT_OF, 0);

        // The grid goes below the spinner row and above the portrait event-log bar, undoing the
        // landscape RIGHT_OF.
        layoutparams
                .addRule(RelativeLayout.BELOW,
                        R.id.linear_spinner);
        layoutparams
                .addRule(RelativeLayout.ABOVE,
                        R.id.rel_event_log_port);

    }

    /**
     * Landscape layout: the spinners stack in a side column with the grid to their right. BELOW
     * and ABOVE are removed so the grid is no longer held between the top row and the portrait
     * bar.
     */
    public void landscapeView(int width) {
        relativeLayoutPort.setVisibility(View.GONE);
        relativeLayoutLand.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) this.frame_layout
                .getLayoutParams();
        layoutparams
                .addRule(RelativeLayout.RIGHT_OF, R.id.linear_spinner);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutparams.removeRule(RelativeLayout.BELOW);
            layoutparams.removeRule(RelativeLayout.ABOVE);

        } else {
            layoutparams.addRule(RelativeLayout.BELOW, 0);
            layoutparams.addRule(RelativeLayout.ABOVE, 0);
        }


        // Both spinners wrap their height here instead of using the portrait 65 dp, and only the
        // camera spinner gets margins.
        RelativeLayout.LayoutParams parambottomport = new RelativeLayout.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        parambottomport.setMargins(5, 5, 5, 5);
        spcamera.setLayoutParams(parambottomport);

        RelativeLayout.LayoutParams parambottomport1 = new RelativeLayout.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The group spinner is stacked under the camera spinner.
        parambottomport1.addRule(RelativeLayout.BELOW, spcamera.getId());
        spgroup.setLayoutParams(parambottomport1);

    }

    LayoutInflater inflater;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater2 = inflater;
        this.container = container;
        this.savedInstanceState = savedInstanceState;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        v = inflater.inflate(R.layout.livestreamfragmentlayout, container, false);
        setRetainInstance(false);
        IntentFilter filter = new IntentFilter(CONNECTIVITY_CHANGE_ACTION);
        // Paired with the unregister call in onDestroy.
        getActivity().registerReceiver(changeWifiReceiver, filter);
        pelnerexApplication = (PelnerexApplication) getActivity().getApplicationContext();
        // The inflated view's context is cast to Activity; the dp conversions and UI-thread posts
        // below rely on this reference.
        myActivity = (Activity) v.getContext();
        myContext = v.getContext();

        // Lifts every StrictMode thread-policy check for the calling thread, which is the UI
        // thread here, so disk or network access made on it is no longer flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        tblparent = (LinearLayout) v.findViewById(R.id.tblparent);
        RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) tblparent
                .getLayoutParams();
        // An 8 dp margin on each side of the grid container, for example 24 px at density 3.
        int w = 8;
        w = dpToPx(w);
        layoutparams.setMargins(w, w, w, w);

        top_layout = (RelativeLayout) v.findViewById(R.id.top_layout);
        linear_spinner = (RelativeLayout) v.findViewById(R.id.linear_spinner);
        frame_layout = (RelativeLayout) v.findViewById(R.id.frame_layout);
        relativeLayoutLand = (RelativeLayout) v.findViewById(R.id.rel_event_log_land);
        relativeLayoutPort = (RelativeLayout) v.findViewById(R.id.rel_event_log_port);
        leftImg = (ImageButton) v.findViewById(R.id.left_view);
        rightImg = (ImageButton) v.findViewById(R.id.right_view);
        upImg = (ImageButton) v.findViewById(R.id.up_view);
        downImg = (ImageButton) v.findViewById(R.id.down_view);
        leftImg.setOnClickListener(this);
        rightImg.setOnClickListener(this);
        upImg.setOnClickListener(this);
        downImg.setOnClickListener(this);
        directionView = (LinearLayout) v.findViewById(R.id.direction_view);
        // Because it is clickable, the arrow bar consumes taps that land between its buttons
        // instead of passing them to the views beneath.
        directionView.setClickable(true);

        tblCamera = (TableLayout) v.findViewById(R.id.tblCamera);
        try {
            spcamera = (Spinner) v.findViewById(R.id.spCamera);
            spgroup = (Spinner) v.findViewById(R.id.spgroup);
            btnEventlog = (Button) v.findViewById(R.id.btnEventLog);
            btnEventlogPort = (Button) v.findViewById(R.id.btnEventLog_port);

            // A real camera pick shows just that camera: templist becomes a one-item list, and
            // SubBind builds the single-cell layout and checks that camera's pt_enabled for the
            // arrow bar.
            spcamera.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long id) {

                            // The group spinner goes back to its placeholder with its listener
                            // detached; otherwise that listener would run bindTable(0) and empty
                            // the grid being built for this camera.
                            if (adapterView != null && adapterView.getCount() > 0) {
                                setSpinnerSelectionWithoutCallingListener(spgroup, 0);
                            }
                            // Position 0 is the placeholder, so picking it changes nothing beyond
                            // the group reset above.
                            if (position > 0 && cameraspinner.size() > 0) {
                                tblparent.removeAllViews();
                                tblparent.invalidate();
                                // Requests a garbage collection after the old grid's views are
                                // dropped.
                                System.gc();
                                directionView.setVisibility(View.GONE);
                                MjpegView.mRun = false;
                                MjpegView.surfaceDone = false;
                                Utils.moreCamera = false;

                                // A new list object, so any list held elsewhere from before is not
                                // changed.
                                templist = new ArrayList<CustomSpinnerModel>();
                                CustomSpinnerModel d = cameraspinner.get(position);

                                templist.add(d);

                                // With no connection the grid stays empty and only a toast is
                                // shown.
                                if (ConnectionDetector.isConnectingToInternet()) {
                                    SubBind();
                                } else {
                                    Utils.showToast(myContext, "Please check your internet connection.");
                                }

                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
            // Runs for every position, the placeholder included. It resets the camera spinner,
            // drops the current grid and the contents of both lists, then bindTable builds the
            // group's grid or, for position 0, leaves the container empty.
            spgroup.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long id) {
                            if (adapterView != null && adapterView.getCount() > 0) {
                                // The camera spinner is reset with its listener detached;
                                // otherwise that listener would in turn move this group spinner
                                // back to its placeholder.
                                setSpinnerSelectionWithoutCallingListener(spcamera, 0);
                            }
                            directionView.setVisibility(View.GONE);
                            MjpegView.mRun = false;
                            MjpegView.surfaceDone = false;
                            tblparent.removeAllViews();
                            tblparent.invalidate();
                            System.gc();
                            mylist.clear();
                            mylistTable.clear();
                            bindTable(position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
            // Leaves the live view for the event log (fragment 2) after stopping all streams and
            // re-enabling the shared refresh button; the two buttons do the same thing for their
            // orientations.
            btnEventlog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.moreCamera = false;
                    directionView.setVisibility(View.GONE);
                    if (ConnectionDetector.isConnectingToInternet()) {
                        try {
                            MjpegView.mRun = false;
                            MjpegView.surfaceDone = false;
                            stopProgress();
                            MainMenu.btnRefresh.setEnabled(true);
                            // A null parentactivity throws here, and the catch only prints it,
                            // leaving the already stopped streams stopped.
                            parentactivity.ChangeFragment(2);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                    } else {
                        Utils.showToast(myContext, "Please check your internet connection.");
                    }


                }
            });
            // Portrait twin of the landscape event-log button.
            btnEventlogPort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    directionView.setVisibility(View.GONE);
                    Utils.moreCamera = false;
                    if (ConnectionDetector.isConnectingToInternet()) {
                        try {
                            MjpegView.mRun = false;
                            MjpegView.surfaceDone = false;
                            stopProgress();
                            MainMenu.btnRefresh.setEnabled(true);
                            parentactivity.ChangeFragment(2);

                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Utils.showToast(myContext, "Please check your internet connection.");
                    }

                }
            });
            // Initial spinner load, skipped when coming back from full screen.
            if (!isfullscreen) {
                if (ConnectionDetector.isConnectingToInternet()) {
                    BindSpinner();
                } else {
                    Utils.showToast(myContext, "Please check your internet connection.");
                }
            }
            // Moves both spinners to the placeholder and tags position 0. getCount() is 0 unless
            // the spinner already has an adapter, since the task just started sets one only later.
            if (!isfullscreen) {
                if (spcamera != null && spcamera.getCount() > 0) {
                    spcamera.setSelection(0);
                    spcamera.setTag(R.id.pos, 0);
                }
            }
            if (!isfullscreen) {
                if (spgroup != null && spgroup.getCount() > 0) {
                    spgroup.setSelection(0);
                    spgroup.setTag(R.id.pos, 0);

                }
            }
            // Applies the orientation layout once the views exist.
            orientationChangeView();
            isfullscreen = false;
            // Nine-cell mode carried over from before: clear every view list and flag, select the
            // saved group index again, and rebuild from the static templist, which still holds
            // that group's cameras.
            if (Utils.moreCamera) {
                directionView.setVisibility(View.GONE);
                MjpegView.mRun = false;
                MjpegView.surfaceDone = false;
                LiveMjpegView.mRun = false;
                LiveMjpegView.surfaceDone = false;
                tblparent.removeAllViews();
                tblparent.invalidate();
                System.gc();
                mylist.clear();
                mylistMore = new ArrayList<LiveMjpegView>();
                mylistTable.clear();
                // Restores the group index saved by bindTable.
                spgroup.setSelection(Utils.groupSelectCamera);
                SubBind();

            } else {
                // Any other mode starts empty: templist is cleared, so SubBind takes its
                // zero-camera branch.
                templist.clear();
                SubBind();
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Stream size from the display metrics in the current orientation. 1080 x 1920 halves to
        // 540 x 960, which fails the 640 x 480 test and becomes 640 x 480. 1440 x 2560 halves to
        // 720 x 1280 and keeps it. 600 x 1024 gives 480 x 320, and 480 x 800 gives 320 x 240.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;
        if (width > 480 && height > 800) {
            if (width > 640 && height > 480) {
                width = (int) (width * 0.50);
                height = (int) (height * 0.50);
                // After halving, a size that no longer exceeds 640 x 480 in both directions is
                // raised to exactly 640 x 480.
                if (!(width > 640 && height > 480)) {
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


        return v;
    }

    // Changes the selection without triggering the listener, which is restored afterwards.
    private void setSpinnerSelectionWithoutCallingListener(final Spinner spinner, final int selection) {
        // The listener is detached at once, so for the one-second delay any selection on this
        // spinner fires nothing. After the delay the selection is set, and the listener is
        // re-attached in a further post on the UI queue. The listener captured is whatever was set
        // at call time.
        final AdapterView.OnItemSelectedListener l = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);
        spinner.postDelayed(new Runnable() {
            @Override
            public void run() {
                spinner.setSelection(selection);
                spinner.post(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setOnItemSelectedListener(l);
                    }
                });
            }
        },1000);

    }

    /**
     * Rebuilds the grid from templist on the UI thread: it stops the nine-cell views, empties the
     * container, clears the static run flags, then calls SubBind. myActivity must be set, or this
     * throws.
     */
    public void Refresh() {

        DebugReportOnLogcat.ln("LiveStream Fragment ===>>> LiveStream Refresh ");


        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mylistMore.size() != 0) {
                    for (int i = 0; i < mylistMore.size(); i++) {
                        try {
                            mylistMore.get(i).stopPlayback();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                tblparent.removeAllViews();
                tblparent.invalidate();

                MjpegView.mRun = false;
                MjpegView.surfaceDone = false;
                LiveMjpegView.mRun = false;
                LiveMjpegView.surfaceDone = false;

                SubBind();

            }
        });
    }

    /**
     * Starts a new Bindspinner on the serial executor used by execute(); its constructor also
     * repoints myContext and myActivity at the context passed.
     */
    public void BindSpinner() {
        objbindspinner = new Bindspinner(myContext, LiveStreamFragment.this);
        objbindspinner.execute((Void) null);
    }

    /**
     * Converts dp to pixels with the display density, rounding to nearest: 65 dp at density 2.625
     * is 170.625, so 171 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics metrics = myActivity.getResources().getDisplayMetrics();
        return Math.round(dp * metrics.density);
    }

    /**
     * Builds the grid for templist, only when connected; with no connection it does nothing, not
     * even a toast. Sizes map to layouts: 0 empties the container, 1 is a single cell, 2 is two
     * cells, 3 or 4 is a 2 x 2 table, and 5 or more is a 3 x 3 table of LiveMjpegView. Each camera
     * gets a URL, a DoRead that fetches it, and the full-screen click listener. Only the
     * single-camera branch can show the arrow bar; every other branch sets ptEnabled to false.
     */
    public void SubBind() {
        if (ConnectionDetector.isConnectingToInternet()) {
            DebugReportOnLogcat.ln("LogCheckForEvent ===>>> ");
            // A static flag on WebService, set each time streaming starts; this class never clears
            // it.
            WebService.liveStreaming = true;
            int viewcnt = templist.size();

            if (viewcnt == 0) {
                ptEnabled = false;
                tblparent.removeAllViews();
                tblparent.invalidate();
            } else if (viewcnt > 4) {
                ptEnabled = false;
                // Marks nine-cell mode, which RefreshLiveStream and onCreateView check so they can
                // leave it or restore it.
                Utils.moreCamera = true;
                Toast.makeText(getActivity(), "Please wait a moment", Toast.LENGTH_LONG).show();

                mylistMore = new ArrayList<LiveMjpegView>();

                // The 3 x 3 layout holds nine LiveMjpegView cells in three rows; they are added
                // below in reading order, so list index i is cell i+1.
                TableLayout mytable = (TableLayout) View.inflate(
                        v.getContext(),
                        R.layout.cameraview3cross3layout,
                        null);


                TableRow tr1 = (TableRow) mytable
                        .findViewById(R.id.table_row_1);
                TableRow tr2 = (TableRow) mytable
                        .findViewById(R.id.table_row_2);
                TableRow tr3 = (TableRow) mytable
                        .findViewById(R.id.table_row_3);

                LiveMjpegView mv1 = (LiveMjpegView) mytable.findViewById(R.id.mjpegView1);
                LiveMjpegView mv2 = (LiveMjpegView) mytable
                        .findViewById(R.id.mjpegView2);
                LiveMjpegView mv3 = (LiveMjpegView) mytable
                        .findViewById(R.id.mjpegView3);
                LiveMjpegView mv4 = (LiveMjpegView) mytable.findViewById(R.id.mjpegView4);
                LiveMjpegView mv5 = (LiveMjpegView) mytable
                        .findViewById(R.id.mjpegView5);
                LiveMjpegView mv6 = (LiveMjpegView) mytable
                        .findViewById(R.id.mjpegView6);
                LiveMjpegView mv7 = (LiveMjpegView) mytable.findViewById(R.id.mjpegView7);
                LiveMjpegView mv8 = (LiveMjpegView) mytable
                        .findViewById(R.id.mjpegView8);

                LiveMjpegView mv9 = (LiveMjpegView) mytable
                        .findViewById(R.id.mjpegView9);

                mylistMore.add(mv1);
                mylistMore.add(mv2);
                mylistMore.add(mv3);
                mylistMore.add(mv4);
                mylistMore.add(mv5);
                mylistMore.add(mv6);
                mylistMore.add(mv7);
                mylistMore.add(mv8);
                mylistMore.add(mv9);

                mylistTable.add(tr1);
                mylistTable.add(tr2);
                mylistTable.add(tr3);


                DebugReportOnLogcat.ln("size " + templist.size() + "");
                // Only the first nine cameras get a cell. With 12 cameras, i runs from 0 to 8; at
                // i = 9, viewCount is 9, so the loop stops and cameras 10 to 12 are not shown.
                for (int i = 0; i < templist.size(); i++) {
                    viewCount = mylistMore.size();
                    if (viewCount <= i) {

                        break;
                    }
                    // The URL is LIVE_STREAM + Id + "&width=...&height=..."; for example, Id 7
                    // with the 640 x 480 size gives the prefix followed by 7&width=640&height=480.
                    String value = WebService.LIVE_STREAM + templist.get(i).Id
                            + "&width=" + width
                            + "&height=" + height;
                    DebugReportOnLogcat.ln("live url::  001 " + value);
                    LiveMjpegView liveMjpegView = mylistMore.get(i);
                    liveMjpegView.setOnClickListener(fullscreenclick);
                    // The untagged value is the URL, which fullscreenclick reads back; the keyed
                    // tag keeps the cell index.
                    liveMjpegView.setTag(value);
                    liveMjpegView.setTag(R.string.posForView, i);
                    DebugReportOnLogcat.ln("live url::  **** DoRead " + value);
                    DoRead task = new DoRead(myContext, i, value);
                    // Runs on the thread pool so all nine connections open in parallel; the other
                    // branches' execute() queues theirs one after another on the shared serial
                    // executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // The table is added only after all tasks start; their results arrive later on the
                // UI thread either way.
                tblparent.addView(mytable);
            } else if (viewcnt > 2) {
                ptEnabled = false;
                // Rows and small-grid views are cleared first, so indices 0 to 3 match the four
                // cells added below.
                mylistTable.clear();
                mylist.clear();
                TableLayout mytable = (TableLayout) View.inflate(
                        v.getContext(), R.layout.cameraview2cross2layout,
                        null);
                TableRow tr1 = (TableRow) mytable
                        .findViewById(R.id.table_row_1);
                TableRow tr2 = (TableRow) mytable
                        .findViewById(R.id.table_row_2);


                MjpegView mv1 = (MjpegView) mytable.findViewById(R.id.mjpegView1);
                MjpegView mv2 = (MjpegView) mytable
                        .findViewById(R.id.mjpegView2);
                MjpegView mv3 = (MjpegView) mytable
                        .findViewById(R.id.mjpegView3);
                MjpegView mv4 = (MjpegView) mytable
                        .findViewById(R.id.mjpegView4);
                mylist.add(mv1);
                mylist.add(mv2);
                mylist.add(mv3);
                mylist.add(mv4);

                mylistTable.add(tr1);
                mylistTable.add(tr2);
                tblparent.addView(mytable);
                // With three cameras, the fourth cell gets no stream and is painted white.
                if (viewcnt == 3) {
                    mylist.get(3)
                            .setBackgroundColor(
                                    ContextCompat.getColor(getActivity().getApplicationContext(), R.color.white));
                }
                // templist holds at most four cameras here, so every index exists in mylist.
                for (int i = 0; i < templist.size(); i++) {
                    String value = WebService.LIVE_STREAM + templist.get(i).Id
                            + "&width=" + width
                            + "&height=" + height;
                    // Overwritten on each pass, so WebService.VIDEO_VIEW ends up holding the last
                    // camera's URL.
                    WebService.VIDEO_VIEW = value;
                    DebugReportOnLogcat.ln("live url::  002 " + value);
                    mylist.get(i).setOnClickListener(fullscreenclick);
                    mylist.get(i).setTag(value);
                    mylist.get(i).setTag(R.string.posForView, i);
                    DebugReportOnLogcat.ln("live url::  **** DoRead " + value);
                    DoRead task = new DoRead(myContext, i, value);

                    task.execute();

                }

            } else if (viewcnt == 2) {
                ptEnabled = false;
                mylist.clear();
                TableLayout mytable = (TableLayout) View.inflate(
                        v.getContext(), R.layout.cameraview2crosslayout,
                        null);


                MjpegView mv1 = (MjpegView) mytable.findViewById(R.id.mjpegView1);
                MjpegView mv2 = (MjpegView) mytable
                        .findViewById(R.id.mjpegView2);


                mylist.add(mv1);
                mylist.add(mv2);


                for (int i = 0; i < templist.size(); i++) {
                    String value = WebService.LIVE_STREAM + templist.get(i).Id
                            + "&width=" + width
                            + "&height=" + height;
                    DebugReportOnLogcat.ln("live url::  003 " + value);
                    mylist.get(i).setOnClickListener(fullscreenclick);
                    mylist.get(i).setTag(value);
                    mylist.get(i).setTag(R.string.posForView, i);
                    DoRead task = new DoRead(myContext, i, value);
                    task.execute();


                }
                // The table is added after the tasks start, unlike in the 2 x 2 branch.
                tblparent.addView(mytable);
            } else if (viewcnt == 1) {
                mylist.clear();


                TableLayout mytable = (TableLayout) View.inflate(
                        v.getContext(), R.layout.cameraview1_live_layout, null);


                MjpegView mv1 = (MjpegView) mytable.findViewById(R.id.mjpegView1);

                mylist.add(mv1);

                tblparent.addView(mytable);
                for (int i = 0; i < templist.size(); i++) {
                    String value = WebService.LIVE_STREAM + templist.get(i).Id
                            + "&width=" + width
                            + "&height=" + height;
                    // Scans the app's camera info for an entry whose Cam_ID matches the Id,
                    // ignoring case. A match with pt_enabled "1" shows the arrows, records the id
                    // for the direction URLs and jumps j to the end to stop scanning; any other
                    // match hides them.
                    if (pelnerexApplication.getCaminfodataSource() != null && pelnerexApplication.getCaminfodataSource().size() > 0) {

                        for (int j = 0; j < pelnerexApplication.getCaminfodataSource().size(); j++) {
                            if (pelnerexApplication.getCaminfodataSource().get(j).Cam_ID.
                                    equalsIgnoreCase(templist.get(i).Id)) {
                                if (pelnerexApplication.getCaminfodataSource().get(j).pt_enabled.equalsIgnoreCase("1")) {
                                    directionView.setVisibility(View.VISIBLE);
                                    // No other code in this class assigns dirCameraId, so after a
                                    // camera without arrows it still names the last camera that
                                    // had them.
                                    dirCameraId = pelnerexApplication.getCaminfodataSource().get(j).Cam_ID;
                                    j = pelnerexApplication.getCaminfodataSource().size();
                                    ptEnabled = true;
                                }else {
                                    directionView.setVisibility(View.GONE);
                                    ptEnabled = false;
                                }
                            }
                        }
                    }


                    DebugReportOnLogcat.ln("live url::  004 " + value);
                    mylist.get(i).setOnClickListener(fullscreenclick);
                    mylist.get(i).setTag(value);
                    mylist.get(i).setTag(R.string.posForView, i);
                    DebugReportOnLogcat.ln("live url::  **** DoRead " + value);
                    DoRead task = new DoRead(myContext, i, value);
                    task.execute();

                }
                // Re-applies the orientation layout, since the arrow bar's visibility may have
                // changed.
                orientationChangeView();
            }
        }
    }
    /**
     * Camera id used in the arrow URLs and passed to the full-screen view.
     */
    String dirCameraId = "";
    /**
     * Whether the arrow bar applies to the grid last built; fullscreenclick passes it to the
     * full-screen view.
     */
    boolean ptEnabled;

    /**
     * Turns a group pick into templist. For a real group, it collects every camera whose GroupId
     * equals the group's Id ignoring case, in camera-spinner order, then SubBind picks the layout
     * from the count. For example, a group with five matching cameras yields the 3 x 3 grid with
     * four empty cells.
     */
    public void bindTable(int position) {

        if (position > 0) {
            templist = new ArrayList<CustomSpinnerModel>();
            String group_Id = groupspinner.get(position).Id;
            // Saves the group index so onCreateView can select it again when restoring nine-cell
            // mode.
            Utils.groupSelectCamera = position;
            for (int i = 0; i < cameraspinner.size(); i++) {
                CustomSpinnerModel d = cameraspinner.get(i);

                if (d.GroupId.equalsIgnoreCase(group_Id)) {

                    templist.add(d);

                }
            }
            SubBind();

        } else {
            // Placeholder: the grid is cleared, but templist keeps its old cameras, so a later
            // Refresh rebuilds them.
            tblparent.removeAllViews();
            System.gc();

        }

    }

    /**
     * Builds the two spinner lists off the UI thread from WebService.Caminfo and Grpinfo, then
     * sets the adapters on the UI thread, with a progress dialog shown in between. The result is
     * always false, and onPostExecute ignores it.
     */
    public class Bindspinner extends AsyncTask<Void, Void, Boolean> {
        LiveStreamFragment mylsf;
        ProgressDialog pDialog;


        /**
         * Besides keeping the fragment, it repoints the outer myContext and myActivity at the
         * context passed, which must be an Activity.
         */
        public Bindspinner(Context myContext, LiveStreamFragment lsf) {
            super();
            LiveStreamFragment.this.myContext = myContext;
            LiveStreamFragment.this.myActivity = (Activity) myContext;
            this.mylsf = lsf;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The dialog is shown only while the activity is not finishing; any failure
                // building it is printed, and the task goes on without it.
                if (!myActivity.isFinishing()) {
                    pDialog = new ProgressDialog(myActivity, R.style.AppCompatAlertDialogStyle);
                    pDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                    pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    pDialog.setCancelable(true);
                    pDialog.show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // The placeholder carries GroupId "0" as well as Id "0".
                cameraspinner = new ArrayList<CustomSpinnerModel>();
                CustomSpinnerModel items = new CustomSpinnerModel();
                items.Id = "0";
                items.Value = "Choose Camera:";
                items.GroupId = "0";
                cameraspinner.add(items);
                // A null array leaves just the placeholder.
                if (WebService.Caminfo != null) {
                    for (int i = 0; i < WebService.Caminfo.length(); i++) {
                        JSONObject c = WebService.Caminfo.getJSONObject(i);
                        String disEnable = c
                                .getString(enabled_text);

                        // Skips cameras whose enabled_text is "Disabled" in any letter case; all
                        // others are listed in array order.
                        if (!disEnable.equalsIgnoreCase("Disabled")) {
                            items = new CustomSpinnerModel();
                            items.Id = c
                                    .getString(id);
                            items.Value = c
                                    .getString(Cam_Name);

                            items.GroupId = c
                                    .getString(group_id);
                            cameraspinner.add(items);
                        }
                    }
                }

                // The group list is built only after the camera loop ends, so a JSONException in
                // that loop leaves groupspinner as it was before this task.
                groupspinner = new ArrayList<CustomSpinnerModel>();
                items = new CustomSpinnerModel();
                items.Id = "0";
                items.Value = "Choose Group:";
                groupspinner.add(items);
                if (WebService.Grpinfo != null) {
                    for (int i = 0; i < WebService.Grpinfo.length(); i++) {
                        JSONObject c = WebService.Grpinfo.getJSONObject(i);

                        items = new CustomSpinnerModel();
                        items.Id = c.getString(id);
                        items.Value = c
                                .getString(Group_Name);
                        groupspinner.add(items);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            try {
                // Once built, each list holds at least its placeholder, so the disabled branch
                // runs only when a list was never built. Any exception while setting the adapters
                // is dropped silently.
                if (groupspinner != null && groupspinner.size() > 0) {
                    CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(
                            myContext, groupspinner);
                    mylsf.spgroup.setAdapter(adapter);
                    mylsf.spgroup.setEnabled(true);
                } else {
                    mylsf.spgroup.setEnabled(false);
                }

                if (cameraspinner != null && cameraspinner.size() > 0) {
                    CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(
                            myContext, cameraspinner);
                    mylsf.spcamera.setAdapter(adapter);
                    mylsf.spcamera.setEnabled(true);
                } else {
                    mylsf.spcamera.setEnabled(false);
                }

            } catch (Exception e) {

            }
            // The dialog is cancelled only while the activity is not finishing; otherwise the
            // reference is kept as is.
            if (!myActivity.isFinishing()) {

                if (pDialog != null) {
                    try {
                        if (pDialog.isShowing()) {
                            pDialog.cancel();
                        }
                    } catch (Exception e) {
                    }
                    pDialog = null;
                }

            }

        }
    }

    /**
     * Fetches one camera stream over HTTP with the login cookies and returns a MjpegInputStream
     * over the response body, or null on a 401 or a transport error. onPostExecute then passes the
     * result to the view at position, looking first in the shared small-grid list and then in this
     * task's own mylistMore field.
     */
    public class DoRead extends AsyncTask<Void, Void, MjpegInputStream> {
        List<LiveMjpegView> mylistMore = LiveStreamFragment.this.mylistMore; // this task's grid, not a later rebuild's
        Activity myactivity;
        Context cont;
        String url;
        private int position;
        ProgressDialog progress;

        public DoRead(Context myContext, int pos, String value) {
            cont = myContext;
            myactivity = (Activity) myContext;
            url = value;
            position = pos;
        }

        @Override
        protected MjpegInputStream doInBackground(Void... params) {

            //get response
            HttpResponse res = null;
            DebugReportOnLogcat.ln(" DoRead :: URL value " + url);

            // A new client per task. Copying LoginActivity.cookies into its store makes the
            // request carry the login session; with no cookies it is sent without them.
            DefaultHttpClient httpclient = new DefaultHttpClient();
            if (LoginActivity.cookies == null || LoginActivity.cookies.isEmpty()) {
                DebugReportOnLogcat.ln("None");
            } else {
                int size = LoginActivity.cookies.size();
                for (int i = 0; i < size; i++)
                    httpclient.getCookieStore().addCookie(
                            LoginActivity.cookies.get(i));
            }
            try {
                res = httpclient.execute(new HttpGet(URI.create(url)));
                DebugReportOnLogcat.ln(" response code:: " + res.getStatusLine().getStatusCode());
                // Only a 401 is treated as failure; with any other status, 404 and 500 included,
                // the body is still wrapped as a stream.
                if (res.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    httpclient.getConnectionManager().shutdown();
                    return null;
                }
                // The connection stays open, and the returned stream reads from the live response
                // body.
                return new MjpegInputStream(res.getEntity().getContent());

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                DebugReportOnLogcat.ln(" Error connecting to camera ");
            } catch (IOException e) {
                e.printStackTrace();
                DebugReportOnLogcat.ln(" Error connecting to camera ");
            }
            return null;
        }

        /**
         * One dialog per task, so a nine-cell grid opens nine of them; each is built on the outer
         * myActivity.
         */
        public void onPreExecute() {
            super.onPreExecute();
            try {
                progress = new ProgressDialog(myActivity, R.style.AppCompatAlertDialogStyle);
                progress.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progress.setCancelable(true);
                progress.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Dismisses the dialog, then hands the result to a view even when the result is null.
         */
        protected void onPostExecute(MjpegInputStream result) {
            try {
                if (progress != null) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    progress = null;
                }
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            DebugReportOnLogcat.ln("position::  " + position);
            try {
                if (result == null) {
                    DebugReportOnLogcat.ln("response:: Stream not return value ");

                } else {
                    DebugReportOnLogcat.ln("stream::  " + result.toString());
                }
                try {

                    // The shared small-grid list wins whenever it is non-empty, so this task's
                    // nine-cell list is used only when mylist is empty.
                    if (mylist != null && mylist.size() > 0 && mylist.get(position) != null) {
                        DebugReportOnLogcat.ln("response:: startPlayback ");
                        mylist.get(position).suspending = false;
                        // Both branches apply display mode 4 before setSource; only small-grid
                        // views also get suspending cleared.
                        mylist.get(position).setDisplayMode(4);
                        mylist.get(position).setSource(result);
                    }

                    else if (mylistMore != null && mylistMore.size() > 0 && mylistMore.get(position) != null) {
                        DebugReportOnLogcat.ln("response:: startPlayback mylistMore");
                        mylistMore.get(position).setDisplayMode(4);
                        mylistMore.get(position).setSource(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Re-enables the shared refresh button after every task, whatever the result.
                MainMenu.btnRefresh.setEnabled(true);

            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }

        }

    }

    /**
     * Sends one GET to the URL with the login cookies and drops the response. onClick uses it for
     * the arrow buttons, and a progress dialog shows while it runs.
     */
    public class DoReadNew extends AsyncTask<Void, Void, Void> {
        Activity myactivity;
        Context cont;
        String url;
        private int position;
        ProgressDialog progress;

        public DoReadNew(Context myContext, int pos, String value) {
            cont = myContext;
            myactivity = (Activity) myContext;
            url = value;
            position = pos;
        }

        @Override
        protected Void doInBackground(Void... params) {

            //get response
            HttpResponse res = null;
            DebugReportOnLogcat.ln(" DoRead :: URL value " + url);

            DefaultHttpClient httpclient = new DefaultHttpClient();
            if (LoginActivity.cookies == null || LoginActivity.cookies.isEmpty()) {
                DebugReportOnLogcat.ln("None");
            } else {
                int size = LoginActivity.cookies.size();
                for (int i = 0; i < size; i++)
                    httpclient.getCookieStore().addCookie(
                            LoginActivity.cookies.get(i));
            }
            try {
                res = httpclient.execute(new HttpGet(URI.create(url)));
                DebugReportOnLogcat.ln(" response code:: " + res.getStatusLine().getStatusCode());
                // The reply's body is not used; this closes its connection.
                httpclient.getConnectionManager().shutdown();

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                DebugReportOnLogcat.ln(" Error connecting to camera ");
            } catch (IOException e) {
                e.printStackTrace();
                DebugReportOnLogcat.ln(" Error connecting to camera ");
            }
            return null;
        }

        public void onPreExecute() {
            super.onPreExecute();
            try {
                progress = new ProgressDialog(myActivity, R.style.AppCompatAlertDialogStyle);
                progress.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progress.setCancelable(true);
                progress.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (progress != null) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    progress = null;
                }
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }


            try {
                // doInBackground always returns null, so this message is logged after every
                // request.
                if (result == null) {
                    DebugReportOnLogcat.ln("response:: Stream not return value ");

                }


            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }

        }

    }

    /**
     * Makes the same cookie-carrying request as DoRead and returns the same stream or null. Its
     * onPostExecute only dismisses the dialog and logs a null result; the stream is not given to
     * any view here.
     */
    public class DoReadMore extends AsyncTask<Void, Void, MjpegInputStream> {
        Activity myactivity;
        Context cont;
        String url;
        private int position;
        ProgressDialog progress;

        public DoReadMore(Context myContext, int pos, String value) {
            cont = myContext;
            myactivity = (Activity) myContext;
            url = value;
            position = pos;
        }

        @Override
        protected MjpegInputStream doInBackground(Void... params) {

            //get response
            HttpResponse res = null;
            DebugReportOnLogcat.ln(" DoRead :: URL value " + url);


            DefaultHttpClient httpclient = new DefaultHttpClient();
            if (LoginActivity.cookies == null || LoginActivity.cookies.isEmpty()) {
                DebugReportOnLogcat.ln("None");
            } else {
                int size = LoginActivity.cookies.size();
                for (int i = 0; i < size; i++)
                    httpclient.getCookieStore().addCookie(
                            LoginActivity.cookies.get(i));
            }
            try {
                res = httpclient.execute(new HttpGet(URI.create(url)));
                DebugReportOnLogcat.ln(" response code:: " + res.getStatusLine().getStatusCode());
                if (res.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    httpclient.getConnectionManager().shutdown();
                    return null;
                }
                return new MjpegInputStream(res.getEntity().getContent());

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                DebugReportOnLogcat.ln(" Error connecting to camera ");
            } catch (IOException e) {
                e.printStackTrace();
                DebugReportOnLogcat.ln(" Error connecting to camera ");
            }
            return null;
        }

        public void onPreExecute() {
            super.onPreExecute();
            try {
                progress = new ProgressDialog(myActivity, R.style.AppCompatAlertDialogStyle);
                progress.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progress.setCancelable(true);
                progress.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        protected void onPostExecute(MjpegInputStream result) {
            try {
                if (progress != null) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    progress = null;
                }
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }


            try {
                if (result == null) {
                    DebugReportOnLogcat.ln("response:: Stream not return value ");

                }


            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }

        }

    }

    /**
     * Arrow bar. SubBind shows it only for a single camera whose pt_enabled is "1"; every real
     * camera pick, every group pick and every event-log click hides it.
     */
    LinearLayout directionView;
    /**
     * Arrow buttons, handled by onClick.
     */
    ImageButton leftImg, rightImg, upImg, downImg;

    /**
     * Latest direction request; each click starts a new one without waiting for the previous one.
     */
    DoReadNew mAuthTask;

    /**
     * Each arrow builds LIVE_STREAM_DIR + dirCameraId + "&action=" plus the direction; with
     * dirCameraId 7, a tap on up ends the URL in 7&action=up. The request goes through DoReadNew
     * on the serial executor, so rapid taps are sent in order.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_view:

                mAuthTask = new DoReadNew(myContext, 0, WebService.LIVE_STREAM_DIR + dirCameraId + "&action=left");
                mAuthTask.execute();
                break;
            case R.id.right_view:
                mAuthTask = new DoReadNew(myContext, 0, WebService.LIVE_STREAM_DIR + dirCameraId + "&action=right");
                mAuthTask.execute();
                break;
            case R.id.up_view:
                mAuthTask = new DoReadNew(myContext, 0, WebService.LIVE_STREAM_DIR + dirCameraId + "&action=up");
                mAuthTask.execute();
                break;
            case R.id.down_view:
                mAuthTask = new DoReadNew(myContext, 0, WebService.LIVE_STREAM_DIR + dirCameraId + "&action=down");
                mAuthTask.execute();
                break;
        }

    }

    /**
     * Opens FullScreenVideoActivity for the tapped cell. The static flag is set first, so this
     * fragment's onStop, onDestroy and onResume skip their teardown and rebuild. The URL comes
     * from the cell's untagged value, while ptEnabled and dirCameraId describe the grid last built
     * rather than the tapped cell.
     */
    View.OnClickListener fullscreenclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FullScreenVideoActivity.isLiveFullScreen = true;
            Intent fullScreen = new Intent(myContext, FullScreenVideoActivity.class);
            fullScreen.putExtra("path", v.getTag().toString());
            fullScreen.putExtra("pt_enabled", ptEnabled);
            fullScreen.putExtra("camera_id", dirCameraId);
            myActivity.startActivity(fullScreen);

        }
    };

    /**
     * Divides by 1048576 bytes per MB: 268435456 bytes shows as 256.00.
     */
    public static void logHeap(String Tag) {
        // The native heap figures come from android.os.Debug; the last log line reports the Java
        // heap from Runtime instead, and only that line carries Tag.
        Double allocated = Debug.getNativeHeapAllocatedSize() / 1048576.0;
        Double available = Debug.getNativeHeapSize() / 1048576.0;
        Double free = Debug.getNativeHeapFreeSize() / 1048576.0;
        // Exactly two fraction digits, so 3 prints as 3.00 and 1.5 as 1.50; digit grouping follows
        // the default locale.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        DebugReportOnLogcat.ln("debug. =================================");
        DebugReportOnLogcat.ln("debug." + "heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
        // The allocated figure here is totalMemory, which includes the free amount shown in
        // brackets.
        DebugReportOnLogcat.ln("functionname:"+Tag+":debug.memory: allocated: " + df.format(Runtime.getRuntime().totalMemory()/1048576.0) + "MB of " + df.format(Runtime.getRuntime().maxMemory()/1048576.0) + "MB (" + df.format(Runtime.getRuntime().freeMemory()/1048576.0) + "MB free)");
    }
}
