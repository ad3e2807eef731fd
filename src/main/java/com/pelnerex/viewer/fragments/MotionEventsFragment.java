/*
 * Loads motion events from the web service and lists them, replacing each event's camera id with
 * the camera's name taken from WebService.Caminfo. onCreate binds the views and calls
 * PerformRefresh. PerformRefresh starts a DoAsyncTask, which shows its own progress dialog, parses
 * the "motionevents" array off the UI thread, and then binds a MotionEventsAdapter or offers a
 * return to login when the session check fails. The activity runs inside a MainMenu tab host: it
 * sets the parent's title on resume and sends the back key to the first tab. Orientation changes
 * swap between the portrait and landscape tables.
 */
package com.pelnerex.viewer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TableLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.pelnerex.viewer.MainMenu;
import com.pelnerex.viewer.R;
import com.pelnerex.viewer.activities.LoginActivity;
import com.pelnerex.viewer.adapter.MotionEventsAdapter;
import com.pelnerex.viewer.libraries.ConnectionDetector;
import com.pelnerex.viewer.libraries.WebService;
import com.pelnerex.viewer.model.MotionEventLogModel;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;
import com.pelnerex.viewer.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MotionEventsFragment extends FragmentActivity {

	ListView list;
	
	MotionEventsAdapter adapter;
	
	ConnectionDetector cd;
	
	private static final String Status = "currently";
	private static final String Cam_Model = "model";
	
	
	/**
	 * These strings are the JSON keys read from each motion event. id and name are also the keys
	 * read from each Caminfo camera entry.
	 */
	public String time_tstring = "time_string";
	public String id = "id";

	public String name = "name";

	public String camera_id = "camera_id";
	public String group_id = "group_id";
	public String action = "action";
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
	public String value = "value";
	public String value_max = "value_max";
	public String frame = "frame";
	public String chunk_id = "chunk_id";
	public String url = "url";
	
	public String node = "node";
	int width, height;
	TableLayout tableLand;
    TableLayout tablePort;

	AlertDialog alertDialog;
	/**
	 * Holds the last "motionevents" array. It is written from the background thread.
	 */
	private JSONArray motioneventlogarray = null;
	boolean isfullscreen = false;
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only one of the two tables is visible at a time. Any orientation other than portrait or
		// landscape leaves both as they are.
		if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {

			tablePort.setVisibility(View.VISIBLE);
			tableLand.setVisibility(View.GONE);

		}else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){

			tablePort.setVisibility(View.GONE);
			tableLand.setVisibility(View.VISIBLE);

		}

	}

	
	/**
	 * Points to the load in flight, or null. PerformRefresh replaces it, onPostExecute clears it,
	 * and onDestroy cancels it.
	 */
	private DoAsyncTask mAuthTask = null;
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mAuthTask != null) {
			mAuthTask.cancel(true);
			mAuthTask = null;
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_motion_events);
		
		cd = new ConnectionDetector(getApplicationContext());
		list = (ListView) findViewById(R.id.list_id);
		tableLand=(TableLayout)findViewById(R.id.tblreald_land);
		tablePort=(TableLayout)findViewById(R.id.tblreald);

		// The cache colour hint matches the list's alternate row colour.
		list.setCacheColorHint(ContextCompat.getColor(this, R.color.alternaterowcolor));

		PerformRefresh();

	}
	
	public void PerformRefresh(){

		DebugReportOnLogcat.ln("LogCheckForEvent ===>>> PerformRefresh MotionEventsFragment ");

		// Cancels an earlier load first, so only the newest task can bind the list. The cancelled
		// task closes its own dialog in onCancelled.
		if (mAuthTask != null) {
			mAuthTask.cancel(true);
			mAuthTask = null;
		}

		if(ConnectionDetector.isConnectingToInternet()){
			mAuthTask = new DoAsyncTask(this);
			mAuthTask.execute((Void) null);
			
		}else{
			Utils.showToast(this, "Please check your internet connection.");
		}
	}




	/**
	 * Converts byte counts to megabytes by dividing by 1048576 and prints them with exactly two
	 * decimals. For example, 1572864 bytes gives "1.50".
	 */
	public static void logHeap(String val) { 
    	
        Double allocated = Debug.getNativeHeapAllocatedSize()/1048576.0; 
        Double available = Debug.getNativeHeapSize()/1048576.0; 
        Double free = Debug.getNativeHeapFreeSize()/1048576.0; 
             
        DecimalFormat df = new DecimalFormat(); 
        df.setMaximumFractionDigits(2); 
        df.setMinimumFractionDigits(2); 
        DebugReportOnLogcat.ln("debug. ================================="); 
        DebugReportOnLogcat.ln("debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)"); 
        DebugReportOnLogcat.ln("functionname:"+val+":debug.memory: allocated: " + df.format(Runtime.getRuntime().totalMemory()/1048576.0) + "MB of " + df.format(Runtime.getRuntime().maxMemory()/1048576.0) + "MB (" + df.format(Runtime.getRuntime().freeMemory()/1048576.0) +"MB free)"); 
 
    }

	@Override
	public void onBackPressed() {

		// Back does not finish this activity. It switches the shared tab host to tab 0.
		MainMenu.tabHost.setCurrentTab(0);

	}

	@Override
	protected void onResume() {

		super.onResume();
		
		// getParent is non-null only when this activity is embedded in another. The cast requires
		// that parent to be a MainMenu.
		MainMenu parent = (MainMenu) this.getParent();
		if(parent!=null){
			parent.ChangeTitle("Motion Events");
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
    

	/**
	 * Scans every Caminfo entry and compares ids without regard to case. No loop exits early, so
	 * the last match wins. Example: with [{"id":"7","name":"Gate"}], "7" gives "Gate", while "8"
	 * or a null Caminfo gives "". An entry whose lookup throws is skipped and the scan continues.
	 */
	public String GetCamNameFromID(String str_camera_id){
	

			String strCamname="";
			if(WebService.Caminfo!=null){
						for(int i=0;i<WebService.Caminfo.length();i++){
							try {
						
							JSONObject json_object_chunk = WebService.Caminfo.getJSONObject(i);
							if(json_object_chunk!=null){
								if(json_object_chunk.getString(id)!=null){
									String str_id=json_object_chunk.getString(id);
									if(str_id.equalsIgnoreCase(str_camera_id)){
										strCamname=json_object_chunk.getString(name);
									}
								}
							}
							} catch (JSONException e) {
						
							}
						}
				}
			return strCamname;
		
		}

	 /**
	  * Returns true only when the response has neither a "message" nor a "status" key. Any message
	  * or status, including {"status":"ok"}, gives false.
	  */
	 private boolean isSessionAlive(JSONObject json) throws JSONException {

		 if (json.has("message")) {
			 String msg = json.getString("message");
			 if (msg.equalsIgnoreCase("Error, not logged in") || msg.equalsIgnoreCase("Error, logged out already")) {
				 return false;
			 }else if((msg.equalsIgnoreCase("Error, this request requires authentication"))){
				return false;
			}
			 return false;

		} else {
		 if (json.has("status")) {
			 String status = json.getString("status");
			 DebugReportOnLogcat.ln(status);

			 if (status.equalsIgnoreCase("error")) {
				 return false;
			 }
			 return false;
		 }

	 }

		 return true;

	 }

	public void showAlertDialog(Context context, final String title, final String message, Boolean status) {

		// Builds and shows the dialog on the UI thread, so a background thread can call this
		// method.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				alertDialog = new AlertDialog.Builder(MotionEventsFragment.this).create();

				// Setting Dialog Title
				alertDialog.setTitle(title);

				// Setting Dialog Message
				alertDialog.setMessage(message);

				alertDialog.setButton("OK",new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{

					}
				});

				// Showing Alert Message
				alertDialog.show();
			}
		});
	}
	/**
	 * Each task owns its own progress dialog, so cancelling an old task closes only that task's
	 * dialog. The events list is created in the constructor and is never null.
	 */
	public class DoAsyncTask extends AsyncTask<Void, Void, Boolean> {

		Context myContext;
		ProgressDialog pDialog;
		Activity myactivity;
		List<MotionEventLogModel> dataSourceMotionEvent;
		
		
		 public DoAsyncTask(Context current) {

			 this.myContext =  current;
			 dataSourceMotionEvent = new ArrayList<MotionEventLogModel>();

			myactivity = (Activity)myContext;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// onPreExecute runs on the UI thread, so the dialog can be built and shown directly.
			pDialog = new ProgressDialog(myContext,R.style.AppCompatAlertDialogStyle);
			pDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
			pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			pDialog.setCancelable(true);
			pDialog.show();

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			

			try {
				
				
				// Passes this activity's parent, the tab host, to the web service.
				JSONObject jsonmotioneventslog = WebService.
						connect(MotionEventsFragment.this.getParent(), WebService.MOTION_EVENTS);
				
				DebugReportOnLogcat.ln("json "+"motion::"+jsonmotioneventslog.toString());
				
				JSONObject obj_motion = jsonmotioneventslog.optJSONObject("data");
				// A response without a "data" object is handed to the session check, which decides
				// the success flag.
				if (obj_motion == null) {
					return isSessionAlive(jsonmotioneventslog);
				}

				motioneventlogarray = obj_motion.getJSONArray("motionevents");


				if(motioneventlogarray!=null){
						for(int i=0;i<motioneventlogarray.length();i++){
						
							// Every listed key must be present. If one is missing, getString
							// throws, the loop ends, and the earlier events are still shown.
							JSONObject json_object = motioneventlogarray.getJSONObject(i);
							if(json_object!=null){
								
								MotionEventLogModel motioneventlogmodel = new MotionEventLogModel();
								motioneventlogmodel.time_tstring = json_object.getString(time_tstring);
								motioneventlogmodel.value = json_object.getString(value);
								motioneventlogmodel.value_max = json_object.getString(value_max);
								// Stores the camera name, not its id. For example, "7" becomes
								// "Gate", or "" if no camera matches.
								motioneventlogmodel.camera_id = GetCamNameFromID(json_object.getString(camera_id));
								motioneventlogmodel.id = json_object.getString(id);
								
								
								motioneventlogmodel.chunk_id = json_object.getString(chunk_id);
								motioneventlogmodel.url = json_object.getString(url);
								motioneventlogmodel.node = json_object.getString(node);
								
								motioneventlogmodel.frame = json_object.getString(frame);
								
								dataSourceMotionEvent.add(motioneventlogmodel);
								
								
							}
						}
					}
			}  catch (JSONException e) {

				e.printStackTrace();
			}

			// Parse errors also end here, so false comes only from isSessionAlive.
			return true;
			
			
		}


		/**
		 * A load cancelled by a refresh or onDestroy never reaches onPostExecute, so its own
		 * dialog is closed here.
		 */
		@Override
		protected void onCancelled() {
			if(pDialog!=null && pDialog.isShowing())
				pDialog.dismiss();
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			mAuthTask = null;
			
			try {

				// A non-empty list is always displayed. The session-expired dialog appears only
				// when the list is empty and success is false. An empty list with success true
				// changes nothing.
				if(dataSourceMotionEvent!=null && dataSourceMotionEvent.size()>0){

					MotionEventsAdapter adapter = new MotionEventsAdapter(myContext, dataSourceMotionEvent);

					list.setAdapter(adapter);

					//Attach listener
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						}
					});

				} else if(!success){
					new AlertDialog.Builder(MotionEventsFragment.this).setTitle("Session time out")
							.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									startActivity(new Intent(MotionEventsFragment.this, LoginActivity.class));
								}
							} ).setMessage("Sorry, your session has expired. Please login again.").create().show();
				}

			}
			catch (Exception e) {
				// A failure while binding or showing the dialog is ignored, so the progress dialog
				// below is still closed.
				e.getMessage();

			}

			// The progress dialog is dismissed after the list is bound, then released, because
			// each task builds a new one.
			if(pDialog!=null)
			{

				if(pDialog.isShowing())
					pDialog.dismiss();
				pDialog = null;
			}
			
		}
	}

}
