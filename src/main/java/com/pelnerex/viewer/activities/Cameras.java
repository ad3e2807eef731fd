/*
 * Shows a dashboard of cameras, schedules and alerts, all loaded from one web request, and sends
 * the user's record and enable/disable actions to the server. onCreate builds a shared progress
 * dialog, registers a connectivity receiver and calls PerformRefresh, which runs DoAsyncTask. That
 * task parses the reply off the UI thread, caches the raw arrays in WebService's static fields and
 * fills the three list views in onPostExecute. Each action method first calls clearOtherTasks and
 * then starts one request task; when it finishes, that task posts mLaunchTask on delayhandler,
 * which calls PerformRefresh a second later. The static showDialog flag lets PerformRefresh load:
 * onCreate and every request task set it true, and each finished load sets it false.
 */
package com.pelnerex.viewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;

import com.camera.simplemjpeg.MjpegView;
import com.pelnerex.viewer.MainMenu;
import com.pelnerex.viewer.PelnerexApplication;
import com.pelnerex.viewer.R;
import com.pelnerex.viewer.adapter.AlertsAdapter;
import com.pelnerex.viewer.adapter.CameraListAdapter;
import com.pelnerex.viewer.adapter.ScheduleAdapter;
import com.pelnerex.viewer.libraries.ConnectionDetector;
import com.pelnerex.viewer.libraries.WebService;
import com.pelnerex.viewer.model.AlertsModel;
import com.pelnerex.viewer.model.Caminfomodel;
import com.pelnerex.viewer.model.SchedulesModel;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;
import com.pelnerex.viewer.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * When it is hosted inside MainMenu, onResume and onPause switch the parent's title and logout
 * button. When it is started on its own, getParent returns null and both skip that step.
 */
public class Cameras extends Activity {


    /**
     * DoAsyncTask.onPostExecute fills lv with cameras, lvSchedule with schedules and lvAlerts with
     * alerts. The two tables stay hidden until the first load has finished.
     */
    ListView lv, lvSchedule, lvAlerts;
    TableLayout tblSchedules, tblAlerts;
    Activity myactivity;
    Context myContext;
    /**
     * Each of these five fields holds the task that is running, if any. clearOtherTasks cancels
     * and clears all five, and each of the four request tasks clears its own field in
     * onPostExecute.
     */
    private DoAsyncTask mAuthTask = null;
    private StartCamera mystartcam;
    private DisableOrEnableCamera mydisableorenable;
    private DisableOrEnableSchedule mydisableorenableshc;
    private DisableOrEnableAlert mydisableorenableAlert;
    /**
     * These are the JSON keys read from each camera object. Status and currently both name the key
     * "currently", so camData.Status and camData.currently get the same value.
     */
    private static final String Cam_Name = "name";
    private static final String Cam_ID = "id";
    private static final String Grp_Id = "group_id";
    private static final String Cam_Model = "model";
    private static final String Status = "currently";
    MjpegView cam;
    PelnerexApplication pelnerexApplication;
    /**
     * Static, so the value is shared by all instances. True means landscape and false means
     * portrait.
     */
    public static boolean orientationStatus;
    /**
     * Static flag that PerformRefresh checks before it loads. It is true after onCreate or after
     * any request task finishes, and false after a DoAsyncTask load.
     */
    public static boolean showDialog;
    ConnectionDetector cd;

    /**
     * These are the key names used to read the schedule, alert and camera objects of the dashboard
     * reply.
     */
    public String recordallowed = "recordallowed";
    public String id = "id";
    public String name = "name";
    public String camera_id = "camera_id";
    public String group_id = "group_id";
    public String action = "action_string";
    public String enabled = "enabled";
    public String start_days = "start_days";
    public String start_hour = "start_hour";
    public String start_min = "start_min";
    public String end_days = "end_days";
    public String end_hour = "end_hour";
    public String end_min = "end_min";
    public String rate = "rate";
    public String prio = "prio";
    public String noalerts = "noalerts";
    public String enabled_text = "enabled_text";
    public String currently = "currently";
    public String user_id = "user_id";
    public String pt_enabled = "pt_enabled";


    @Override
    public void onBackPressed() {
        // Closes the activity with finish() instead of calling the default back handling.
        this.finish();
    }

    /**
     * Orientation Listener
     */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any orientation other than landscape or portrait leaves orientationStatus as it was.
        int orientation = this.getResources().getConfiguration().orientation;
        switch (orientation) {

            case Configuration.ORIENTATION_LANDSCAPE:

                orientationStatus = true;
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                orientationStatus = false;
                break;
        }

        // Closes the dialog shared through Utils, if one is open, whenever the configuration
        // changes.
        if (Utils.alertDialog != null)
            Utils.alertDialog.dismiss();
    }

    /**
     * Network Change receiver
     */

    final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Registered in onCreate and unregistered in onDestroy. When the connection drops it hides the
     * spinner, which cannot be cancelled by the user, but it leaves any running task alone.
     */
    private final BroadcastReceiver changeWifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (CONNECTIVITY_CHANGE_ACTION.equals(intent.getAction())) {
                if (!ConnectionDetector.isConnectingToInternet()) {
                    if (pDialog != null)
                        pDialog.dismiss();
                }

            }

        }
    };

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cameras);

        myactivity = this;
        myContext = this;
        pelnerexApplication = (PelnerexApplication) getApplicationContext();

        IntentFilter s_intentFilter = new IntentFilter(
                CONNECTIVITY_CHANGE_ACTION);
        // Must stay paired with the unregisterReceiver in onDestroy, or the receiver outlives the
        // activity.
        registerReceiver(changeWifiReceiver, s_intentFilter);

        lv = (ListView) findViewById(R.id.list_id);
        lvSchedule = (ListView) findViewById(R.id.lstSchedule);
        lvAlerts = (ListView) findViewById(R.id.lstAlerts);
        tblSchedules = (TableLayout) findViewById(R.id.tblSchedules);
        tblAlerts = (TableLayout) findViewById(R.id.tblAlerts);
        // INVISIBLE rather than GONE, so the tables keep their space in the layout while they are
        // hidden.
        tblSchedules.setVisibility(View.INVISIBLE);
        tblAlerts.setVisibility(View.INVISIBLE);

        cd = new ConnectionDetector(getApplicationContext());
        // A single dialog shared by every task. Because setCancelable(false) is set, back cannot
        // close it. Request tasks only show it; the reload they schedule closes it in
        // DoAsyncTask.onPostExecute, and the connectivity receiver closes it when the connection
        // is lost.
        pDialog = new ProgressDialog(Cameras.this, R.style.AppCompatAlertDialogStyle);
        pDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pDialog.setCancelable(false);
        // Lets the first PerformRefresh call below start a load.
        showDialog = true;

        PerformRefresh();
    }

    /**
     * cancel(true) may interrupt the background thread. A cancelled AsyncTask never reaches
     * onPostExecute, so it neither clears its own field nor schedules a reload, which is why each
     * field is cleared here. This keeps at most one task running at a time.
     */
    public void clearOtherTasks() {
        if (mAuthTask != null) {
            mAuthTask.cancel(true);
            mAuthTask = null;
        }
        if (mystartcam != null) {
            mystartcam.cancel(true);
            mystartcam = null;
        }
        if (mydisableorenable != null) {
            mydisableorenable.cancel(true);
            mydisableorenable = null;
        }
        if (mydisableorenableshc != null) {
            mydisableorenableshc.cancel(true);
            mydisableorenableshc = null;
        }
        if (mydisableorenableAlert != null) {
            mydisableorenableAlert.cancel(true);
            mydisableorenableAlert = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending requests and a posted reload are cancelled so none of them runs after the
        // activity is gone.
        clearOtherTasks();
        delayhandler.removeCallbacksAndMessages(null);
        unregisterReceiver(changeWifiReceiver);
    }

    /**
     * Refresh the Data
     */
    public void PerformRefresh() {
        // Stops any MJPEG playback held in cam. It starts a load only when a connection exists and
        // showDialog is true, so after a load has finished a further call does nothing until
        // onCreate or a request task sets the flag again.
        DebugReportOnLogcat.ln("LogCheckForEvent ===>>> Camera PerformRefresh ");
        clearOtherTasks();
        if (cam != null) {
            cam.stopPlayback();
            cam = null;
        }
        if (ConnectionDetector.isConnectingToInternet()) {
            if (showDialog) {
                mAuthTask = new DoAsyncTask(Cameras.this);
                mAuthTask.execute((Void) null);
            }
        }
    }

    /**
     * Unlike PerformRefresh, this checks neither connectivity nor showDialog and leaves cam as it
     * is, so it always starts a new load.
     */
    public void refreshData(){
        DebugReportOnLogcat.ln("LogCheckForEvent ===>>> Cameras refreshData ");
        clearOtherTasks();
        mAuthTask = new DoAsyncTask(Cameras.this);
        mAuthTask.execute((Void) null);
    }

    /**
     * The dialog is shown before the task starts, and the task's onPreExecute shows it again. Both
     * strings go into the request query exactly as they are given.
     */
    public void StartRecording(String duration, String cameraID) {
        clearOtherTasks();
        pDialog.show();
        mystartcam = new StartCamera(Cameras.this, duration, cameraID);
        mystartcam.execute((Void) null);

    }

    /**
     * isenabled is handed to WebService.httpPostPut together with the camera's URL.
     */
    public void DisableOrEnableCamera(String cameraID, String isenabled) {
        clearOtherTasks();
        pDialog.show();
        mydisableorenable = new DisableOrEnableCamera(Cameras.this, cameraID, isenabled);
        mydisableorenable.execute((Void) null);
    }

    /**
     * Unlike the two methods above, this does not show pDialog itself; the task's onPreExecute
     * does.
     */
    public void DisableOrEnableSchedule(String Schid, String isenabled) {
        clearOtherTasks();
        mydisableorenableshc = new DisableOrEnableSchedule(Cameras.this, Schid, isenabled);
        mydisableorenableshc.execute((Void) null);
    }

    public void DisableOrEnableAlert(String alertID, String isenabled) {
        clearOtherTasks();
        mydisableorenableAlert = new DisableOrEnableAlert(Cameras.this, alertID, isenabled);
        mydisableorenableAlert.execute((Void) null);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes any parent activity is a MainMenu.
        MainMenu parents = (MainMenu) this.getParent();
        if (parents != null) {
            parents.ChangeTitle("Dashboard");
            parents.ShowLogout(true);

        }
    }

    public static void logHeap(String Tag) {
        Double allocated = Debug.getNativeHeapAllocatedSize() / 1048576.0;
        Double available = Debug.getNativeHeapSize() / 1048576.0;
        Double free = Debug.getNativeHeapFreeSize() / 1048576.0;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainMenu parents = (MainMenu) this.getParent();
        if (parents != null) {
            parents.ChangeTitle("Control Panel");
            parents.ShowLogout(false);

        }
    }

    private ProgressDialog pDialog;

    /**
     * Builds a label for a schedule or alert. A camera ID other than empty or "0" wins over the
     * group ID. For example, with Cam_ID "5" and Caminfo holding {id:"5", name:"Porch"}, the
     * result is "Cam:Porch". With Cam_ID "0", Grp_ID "2" and a group named "Yard", the result is
     * "Grp: Yard", with a space. If both IDs are empty or "0", the result is just "Cam:".
     */
    public String GetCamOrGroup(String Cam_ID, String Grp_ID) {
        String camorgrp = "";
        // Both arguments must be non-null, because trim is called on them. When nothing matches,
        // only the prefix is returned; when several entries match, their names are appended one
        // after another.
        if (!TextUtils.isEmpty(Cam_ID.trim()) && !Cam_ID.equalsIgnoreCase("0")) {
            camorgrp += "Cam:";
            if (WebService.Caminfo != null) {
                for (int index = 0; index < WebService.Caminfo.length(); index++) {
                    try {
                        JSONObject jo = WebService.Caminfo.getJSONObject(index);
                        if (jo != null && jo.getString(id) != null) {
                            if (jo.getString(id).equalsIgnoreCase(Cam_ID)) {
                                camorgrp += jo.getString(name);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        } else if (!TextUtils.isEmpty(Grp_ID.trim()) && !Grp_ID.equalsIgnoreCase("0")) {
            camorgrp += "Grp: ";
            if (WebService.Grpinfo != null) {
                for (int index = 0; index < WebService.Grpinfo.length(); index++) {
                    try {
                        JSONObject jo = WebService.Grpinfo.getJSONObject(index);
                        if (jo != null && jo.getString(id) != null) {
                            if (jo.getString(id).equalsIgnoreCase(Grp_ID)) {
                                camorgrp += jo.getString(name);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        } else {
            camorgrp += "Cam:";
        }
        return camorgrp;
    }

    /**
     * Returns the name of the first group whose id matches, ignoring case. It returns "None" when
     * Grpinfo is null or nothing matches. An entry that throws stops the search and also returns
     * "None".
     */
    public String getGroupNameById(String Grp_ID) {
        String grp = "None";
        if (WebService.Grpinfo != null) {
            for (int index = 0; index < WebService.Grpinfo.length(); index++) {
                try {
                    JSONObject jo = WebService.Grpinfo.getJSONObject(index);
                    if (jo != null && jo.getString(id) != null) {
                        if (jo.getString(id).equalsIgnoreCase(Grp_ID)) {
                            return jo.getString(name);
                        }
                    }
                } catch (JSONException e) {
                    return grp;
                }
            }
        }
        return grp;
    }


    /**
     * Background Async class for POST
     */

    public class StartCamera extends AsyncTask<Void, Void, Boolean> {

        Context myContext;
        Activity myactivity;
        String CameraID, Duration;

        public StartCamera(Context context, String duration, String cameraID) {
            this.myContext = context;
            myactivity = (Activity) context;
            this.Duration = duration;
            this.CameraID = cameraID;
            DebugReportOnLogcat.ln("LogCheckForEvent ===>>> Cameras StartCamera ");
        }

        /**
         * @see android.os.AsyncTask#onPreExecute()
         */
        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // For example, camera "7" with duration "15" appends "7&command=start&minutes=15"
                // to RECORD_CONTROL. Any failure is swallowed.
                WebService.GetQuery(WebService.RECORD_CONTROL + CameraID + "&command=start&minutes=" + Duration);
            } catch (Exception e) {
            }
            // The result is always true and onPostExecute ignores it, so the reload happens even
            // when the request failed.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean response) {

            // Cleared so that clearOtherTasks does not cancel a task that has already finished.
            mystartcam = null;
            showDialog = true;
            // Any pending mLaunchTask is dropped and a new one is posted on delayhandler. One
            // second later it messages delayhandler, which calls PerformRefresh to reload the
            // dashboard.
            // showDialog is set just before this so that the reload is not skipped.
            delayhandler.removeCallbacks(mLaunchTask);
            delayhandler.postDelayed(mLaunchTask, 1000);
        }
    }

    /**
     * Asyn Task to Disable or enable camera
     */
    public class DisableOrEnableCamera extends AsyncTask<Void, Void, Boolean> {

        Context myContext;
        Activity myactivity;
        String CameraID, IsEnabled;

        public DisableOrEnableCamera(Context context, String cameraID, String isenabled) {
            DebugReportOnLogcat.ln("LogCheckForEvent ===>>> Cameras DisableOrEnableCamera ");
            this.myContext = context;
            myactivity = (Activity) context;
            this.CameraID = cameraID;
            this.IsEnabled = isenabled;

        }

        /**
         * @see android.os.AsyncTask#onPreExecute()
         */
        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                WebService.httpPostPut(WebService.CAMERAS + CameraID, IsEnabled);
            } catch (Exception e) {
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean response) {

            // Cleared first, then the flag is set, and then any pending reload is replaced by one
            // due in one second.
            mydisableorenable = null;
            showDialog = true;
            delayhandler.removeCallbacks(mLaunchTask);
            delayhandler.postDelayed(mLaunchTask, 1000);

        }
    }

    /**
     * Disable or Enable Schedule
     */

    public class DisableOrEnableSchedule extends AsyncTask<Void, Void, Boolean> {

        String schid, IsEnabled;

        public DisableOrEnableSchedule(Context context, String Schid, String isenabled) {
            DebugReportOnLogcat.ln("LogCheckForEvent ===>>> Cameras DisableOrEnableSchedule ");
            Cameras.this.myContext = context;
            Cameras.this.myactivity = (Activity) context;
            this.schid = Schid;
            this.IsEnabled = isenabled;

        }

        /**
         * @see android.os.AsyncTask#onPreExecute()
         */
        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // The request goes to SCHEDULES plus the schedule ID. Failures are swallowed and
                // the reload below still runs.
                WebService.httpPostPut(WebService.SCHEDULES + schid, IsEnabled);
            } catch (Exception e) {
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean response) {

            mydisableorenableshc = null;
            showDialog = true;
            delayhandler.removeCallbacks(mLaunchTask);
            delayhandler.postDelayed(mLaunchTask, 1000);

        }
    }

    /**
     * Asynctask to disable/enable alert
     */
    public class DisableOrEnableAlert extends AsyncTask<Void, Void, Boolean> {

        /**
         * cameraID holds the alertID passed to the outer DisableOrEnableAlert method.
         */
        String cameraID, IsEnabled;

        public DisableOrEnableAlert(Context context, String cameraID, String isenabled) {
            DebugReportOnLogcat.ln("LogCheckForEvent ===>>> Cameras DisableOrEnableAlert ");
            Cameras.this.myContext = context;
            Cameras.this.myactivity = (Activity) context;
            this.cameraID = cameraID;
            this.IsEnabled = isenabled;
        }

        /**
         * @see android.os.AsyncTask#onPreExecute()
         */
        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // The request goes to ALERTS plus that ID, and failures are swallowed as in the
                // other request tasks.
                WebService.httpPostPut(WebService.ALERTS + cameraID, IsEnabled);
            } catch (Exception e) {
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean response) {

            mydisableorenableAlert = null;
            showDialog = true;
            delayhandler.removeCallbacks(mLaunchTask);
            delayhandler.postDelayed(mLaunchTask, 1000);

        }
    }

    /**
     * Background Async class for GET
     */

    public class DoAsyncTask extends AsyncTask<Void, Void, Boolean> {
        List<Caminfomodel> CaminfodataSource = new ArrayList<Caminfomodel>();
        List<SchedulesModel> Schedinfodatasource = new ArrayList<SchedulesModel>();
        List<AlertsModel> alertsModelsList = new ArrayList<AlertsModel>();
        Context myContext;

        public DoAsyncTask(Context context) {
            this.myContext = context;
            // Sets the outer activity's myactivity field, since this class has no field of that
            // name.
            myactivity = (Activity) context;
        }

        /**
         * @see android.os.AsyncTask#onPreExecute()
         */
        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // onPreExecute already runs on the UI thread, so runOnUiThread runs the show call at
            // once. The try block keeps a failed show from stopping the load.
            Cameras.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // getParent here is the activity's parent, a MainMenu or null, and it is passed to
                // WebService.connect.
                JSONObject jo = WebService.connect(getParent(), WebService.DASHBOARD);
                DebugReportOnLogcat.ln("getAll info " + jo.toString());
                // There are three outcomes. With no "data" key, or with "data" equal to the string
                // "null", the reply is checked for an expired session. Otherwise "data" is read as
                // an array whose first five slots must hold "groups", "cameras", "schedules",
                // "alerts" and "usersettings", in that order.
                if (jo.has("data")) {
                    if (jo.getString("data").equalsIgnoreCase("null")) {
                        return isSessionAlive(jo);
                    } else {
                        JSONArray jsonArray = jo.getJSONArray("data");
                        if (jsonArray != null) {

                            // Groups are stored before the cameras are parsed so that
                            // getGroupNameById sees the new groups. If the reply has no groups,
                            // the previous load's Grpinfo stays in use.
                            JSONArray Groupinfo = jsonArray.getJSONObject(0).getJSONArray("groups");
                            if (Groupinfo != null && Groupinfo.length() > 0) {
                                WebService.Grpinfo = Groupinfo;
                            }

                            JSONArray Camerainfo = jsonArray.getJSONObject(1).getJSONArray("cameras");
                            if (Camerainfo != null && Camerainfo.length() > 0) {


                                // Stored before the schedules and alerts are parsed, because
                                // GetCamOrGroup looks camera names up in Caminfo.
                                WebService.Caminfo = Camerainfo;
                                for (int index = 0; index < Camerainfo.length(); index++) {
                                    JSONObject jo1 = Camerainfo.getJSONObject(index);
                                    Caminfomodel camData = new Caminfomodel();
                                    camData.Cam_ID = jo1.getString(Cam_ID);
                                    camData.Cam_Name = jo1.getString(Cam_Name);
                                    camData.Cam_Model = jo1.getString(Cam_Model);
                                    camData.Status = jo1.getString(Status);
                                    camData.enabled_text = jo1.getString(enabled_text);
                                    camData.enabled = jo1.getString(enabled);
                                    camData.currently = jo1.getString(currently);
                                    camData.recordallowed = jo1.getString(recordallowed);
                                    // The group's display name, "None" when no group matches.
                                    camData.Grp_Name = getGroupNameById(jo1.getString(Grp_Id));
                                    camData.pt_enabled = jo1.getString(pt_enabled);
                                    // Adding at index is the same as appending, since the index
                                    // starts at 0 and grows by one per element.
                                    CaminfodataSource.add(index, camData);
                                }
                                // The application object receives the list here, before
                                // onPostExecute runs.
                                pelnerexApplication.setCaminfodataSource(CaminfodataSource);
                            }

                            JSONArray Schedinfo = jsonArray.getJSONObject(2).getJSONArray("schedules");
                            if (Schedinfo != null && Schedinfo.length() > 0) {
                                WebService.Schedinfo = Schedinfo;
                                for (int index = 0; index < Schedinfo.length(); index++) {
                                    JSONObject jo1 = Schedinfo.getJSONObject(index);
                                    SchedulesModel schedData = new SchedulesModel();
                                    schedData.id = jo1.getString(id);
                                    schedData.name = jo1.getString(name);
                                    schedData.action = jo1.getString(action);
                                    schedData.group_id = jo1.getString(group_id);
                                    schedData.enabled = jo1.getString(enabled);
                                    schedData.camorgrp = GetCamOrGroup(jo1.getString(camera_id), jo1.getString(group_id));
                                    Schedinfodatasource.add(index, schedData);
                                }

                            }
                            // Alerts are parsed like schedules, including the camera-or-group
                            // label.
                            JSONArray alertsArray = jsonArray.getJSONObject(3).getJSONArray("alerts");
                            if (alertsArray != null && alertsArray.length() > 0) {
                                WebService.alertsInfo = alertsArray;
                                for (int index = 0; index < alertsArray.length(); index++) {
                                    JSONObject jo1 = alertsArray.getJSONObject(index);
                                    AlertsModel alertsModel = new AlertsModel();
                                    alertsModel.id = jo1.getString(id);
                                    alertsModel.name = jo1.getString(name);
                                    alertsModel.action = jo1.getString(action);
                                    alertsModel.group_id = jo1.getString(group_id);
                                    alertsModel.enabled = jo1.getString(enabled);
                                    alertsModel.camorgrp = GetCamOrGroup(jo1.getString(camera_id), jo1.getString(group_id));
                                    alertsModelsList.add(alertsModel);
                                }

                            }
                            JSONArray Usrinfo = jsonArray.getJSONObject(4).getJSONArray("usersettings");
                            if (Usrinfo != null && Usrinfo.length() > 0) {
                                WebService.Usrinfo = Usrinfo;
                            }
                            DebugReportOnLogcat.ln("total array size:: " + jsonArray.length());
                        }
                        return true;
                    }
                } else {
                    return isSessionAlive(jo);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached after a JSONException, for example a missing slot or key. It returns true,
            // so a parse error never shows the timeout dialog, and any lists filled before the
            // error are still displayed.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean response) {
            super.onPostExecute(response);
            try {
                if (pDialog != null)
                    pDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Re-enables the parent's static refresh button after every load, whatever the result.
            MainMenu.btnRefresh.setEnabled(true);
            // Blocks further PerformRefresh calls until a request task or onCreate sets the flag
            // again.
            showDialog = false;

            // A false result, meaning the session has expired, shows the dialog, and the lists are
            // still updated below.
            if (!response.booleanValue()) {
                new AlertDialog.Builder(Cameras.this).setTitle("Session time out").
                        setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Opens LoginActivity without finishing this activity.
                                startActivity(new Intent(Cameras.this, LoginActivity.class));
                            }
                        }).setMessage("Sorry, your session has expired. Please login again.").create().show();
            }

            tblSchedules.setVisibility(View.VISIBLE);
            tblAlerts.setVisibility(View.VISIBLE);

            try {
                // An empty list leaves the previous adapter in place. For example, a reply with no
                // alerts keeps the earlier alerts on screen, and the matching WebService copy is
                // not replaced.
                if (CaminfodataSource != null && CaminfodataSource.size() > 0) {
                    WebService.CaminfodataSource = CaminfodataSource;
                    CameraListAdapter lv_cameraListAdapter = new CameraListAdapter(myContext, R.layout.listviewitem, CaminfodataSource);

                    lv.setAdapter(lv_cameraListAdapter);
                    lv_cameraListAdapter.notifyDataSetChanged();
                    // Sets the list's height from its rows, using getListViewHeight.
                    getListViewHeight(lv);

                }
                if (Schedinfodatasource != null && Schedinfodatasource.size() > 0) {
                    WebService.Schedinfodatasource = Schedinfodatasource;
                    ScheduleAdapter lv_scheduleAdapter = new ScheduleAdapter(myContext, R.layout.lstschedulerowtemplate, Schedinfodatasource);
                    lvSchedule.setAdapter(lv_scheduleAdapter);
                    lv_scheduleAdapter.notifyDataSetChanged();
                    getListViewHeight(lvSchedule);
                }
                if (alertsModelsList != null && alertsModelsList.size() > 0) {
                    WebService.alertsModelSource = alertsModelsList;
                    AlertsAdapter adapter = new AlertsAdapter(myContext, R.layout.lstalertrowtemplate, alertsModelsList);
                    lvAlerts.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    getListViewHeight(lvAlerts);
                }
            }catch (Exception e){}

        }

        /**
         * Height is the list's measured height times the item count, plus one divider per item.
         * For example, a measured height of 60 px, 3 items and a 2 px divider give 60*3 + 3*2 =
         * 186. That value is written into the layout params and also returned.
         */
        private int getListViewHeight(ListView list) {
            ListAdapter adapter = list.getAdapter();
            int totalHeight = 0;
            list.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight = list.getMeasuredHeight() * adapter.getCount() + (adapter.getCount() * list.getDividerHeight());
            ViewGroup.LayoutParams params = list.getLayoutParams();
            params.height = totalHeight;
            list.setLayoutParams(params);
            return totalHeight;
        }
    }

    /**
     * Returns false, which shows the session-timeout dialog, when the reply's "message" says the
     * session is gone, or, without a "message", when its "status" is "error". Returns true
     * otherwise.
     */
    private boolean isSessionAlive(JSONObject jo) throws JSONException {
        // Matching ignores case. When "message" is present but has other text, the result is true
        // even if "status" says error.
        if (jo.has("message")) {
            String msg = jo.getString("message");
            if (msg.equalsIgnoreCase("Error, not logged in") || msg.equalsIgnoreCase
                    ("Error, logged out already") || msg.equalsIgnoreCase("Error, this request requires authentication")) {
                return false;
            }
        } else if (jo.has("status")) {
            String msg = jo.getString("status");
            DebugReportOnLogcat.ln(msg);
            if (msg.equalsIgnoreCase("error")) {
                return false;
            }
        }
        return true;
    }

    /**
     * The field shares its name with its class. Created with the no-argument Handler constructor
     * when the activity is built, it runs handleMessage on the main thread, where PerformRefresh
     * can touch views and start tasks.
     */
    private delayhandler delayhandler = new delayhandler();

    /**
     * Posted with a one-second delay by each request task. It sends message 0 back to the same
     * handler instead of refreshing directly.
     */
    private Runnable mLaunchTask = new Runnable() {
        public void run() {

            delayhandler.sendEmptyMessage(0);
        }
    };
    /**
     * Reloads on every message, whatever its what value.
     */
    class delayhandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PerformRefresh();
        }
    }

}
