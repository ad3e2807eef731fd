/*
 * Fetches the event log from the web service and shows it in a list inside a host activity, either
 * the recorded-video or the live-stream screen. onCreateView builds the progress dialog and starts
 * a load through PerformRefresh. The load runs on DoAsyncTask: it shows the dialog, parses the
 * JSON response off the UI thread, then either fills the ListView or, when the session check
 * fails, offers a path back to login. onResume relabels the host's shared button so it switches
 * back to the other screen. onPause and onDestroy cancel any running load.
 */
package com.pelnerex.viewer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnerex.viewer.R;
import com.pelnerex.viewer.activities.LiveStreamFragmentActivity;
import com.pelnerex.viewer.activities.LoginActivity;
import com.pelnerex.viewer.activities.RecordedVideoFragmentActivity;
import com.pelnerex.viewer.adapter.EventLogAdapter;
import com.pelnerex.viewer.libraries.ConnectionDetector;
import com.pelnerex.viewer.libraries.WebService;
import com.pelnerex.viewer.model.EventLogModel;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;
import com.pelnerex.viewer.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLogFragment extends Fragment {
	ListView lv;
	ProgressDialog pDialog;
	AlertDialog alertDialog;
	ConnectionDetector cd;

	
	/**
	 * Holds the "events" array from the latest response. It is written by the background thread in
	 * DoAsyncTask.doInBackground.
	 */
	private JSONArray Eventlog = null;

	View v;

	/**
	 * These three strings are the JSON keys read from each event object and copied into the
	 * EventLogModel fields of the same names.
	 */
	public String time_tstring = "time_string";
	public String text = "text";
	public String origin = "origin";

	Boolean isInternetPresent = false;
	
	Button btnRecorderVideo;
	Activity parentactivity;
	
	public EventLogFragment(){
	}

	/**
	 * This constructor is the only place parentactivity is set. onCreateView, onResume and
	 * showAlertDialog all cast or dereference parentactivity, so they depend on it.
	 */
	public EventLogFragment(Activity myactivity){
		this.parentactivity=myactivity;
	}


	/**
	 * Points to the load in flight, or null when none is running. PerformRefresh replaces it,
	 * onPostExecute clears it, and onPause and onDestroy cancel it.
	 */
	private DoAsyncTask mAuthTask = null;
	

	/**
	 * Converts byte counts to megabytes by dividing by 1048576 and prints them with exactly two
	 * decimals. For example, 3145728 bytes gives "3.00". It logs native-heap figures first, then
	 * Java runtime figures.
	 */
	public void logHeap(String val) { 
    	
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
	public void onDestroy() {
		super.onDestroy();
		lv.setAdapter(null);
		lv=null;
		
		// Drops the task's references to the context, activity, adapter and parsed data before
		// cancelling it, so a task still running in the background no longer reaches them.
		if(mAuthTask!=null){
			mAuthTask.adapter=null;
			mAuthTask.dataSource=null;
			mAuthTask.eventlogmodel=null;
			mAuthTask.jsonEventlog=null;
			mAuthTask.myactivity=null;
			mAuthTask.myContext=null;
			
			
			mAuthTask.cancel(true);
			mAuthTask=null;
		}
		System.gc();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.eventloglayout, container, false);
		 try {
				// Keeps this fragment instance across configuration changes, so fields such as
				// parentactivity and mAuthTask survive a rotation.
				setRetainInstance(true);
					
					lv = (ListView) v.findViewById(R.id.list_id);

					// If the no-argument constructor was used, parentactivity is null here. The
					// catch below swallows the exception, so the view is still returned but no
					// load is started.
					cd = new ConnectionDetector(parentactivity.getApplicationContext());

					pDialog = new ProgressDialog(v.getContext(),R.style.AppCompatAlertDialogStyle);
					pDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
					pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					// The dialog starts non-cancelable. onPreExecute makes it cancelable once it
					// is shown.
					pDialog.setCancelable(false);
					PerformRefresh();
	        } catch (Exception e) {

				e.getMessage();
			}

		DebugReportOnLogcat.ln("LogCheckForEvent ===>>> EventLog onCreateView ");

		  logHeap("EventlogFragment-oncreate");
		return v;
	}

	
	@Override
	public void onResume() {
		super.onResume();

		// Which button text and click action apply depends on the host activity's type. The label
		// names the screen the button leads back to.
		if(parentactivity instanceof RecordedVideoFragmentActivity){
			btnRecorderVideo=((RecordedVideoFragmentActivity) parentactivity).GetRecordedVideoButton();
			((RecordedVideoFragmentActivity) parentactivity).ChangeTitle("Event Log");

			if(btnRecorderVideo!=null)
				btnRecorderVideo.setText("Recorded Video");

		}else if (parentactivity instanceof LiveStreamFragmentActivity){
			
			btnRecorderVideo=((LiveStreamFragmentActivity) parentactivity).GetRecordedVideoButton();
			((LiveStreamFragmentActivity) parentactivity).ChangeTitle("Event Log");

			if(btnRecorderVideo!=null)
				btnRecorderVideo.setText("Live Stream");

		}
		
		
		if(btnRecorderVideo!=null){

			btnRecorderVideo.setVisibility(View.VISIBLE);
			btnRecorderVideo.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View arg0) {
	
					// Hides the button before swapping fragments, then asks the host to show
					// fragment 1 under the matching title.
					btnRecorderVideo.setVisibility(View.GONE);
					
					if(parentactivity instanceof RecordedVideoFragmentActivity){
						((RecordedVideoFragmentActivity) parentactivity).ChangeTitle("Recorded Video");
						((RecordedVideoFragmentActivity) parentactivity).ChangeFragment(1,null);
					}else if (parentactivity instanceof LiveStreamFragmentActivity){
						((LiveStreamFragmentActivity) parentactivity).ChangeTitle("Live Stream");
						((LiveStreamFragmentActivity) parentactivity).ChangeFragment(1);
					}
				}
			});
		}
		if(btnRecorderVideo!=null)
			btnRecorderVideo.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mAuthTask!=null)
			mAuthTask.cancel(true);
		// The cancelled load never reaches onPostExecute, which would close its dialog.
		if(pDialog!=null)
			pDialog.dismiss();
		
		// Uses INVISIBLE rather than GONE, so the button keeps its layout space until onResume
		// shows it again.
		if(btnRecorderVideo!=null)
			btnRecorderVideo.setVisibility(View.INVISIBLE);
	}
	
	public void PerformRefresh(){

		DebugReportOnLogcat.ln("LogCheckForEvent ===>>> EventLogFragment PerformRefresh ");

		// Cancels any earlier load first, so only the newest task can fill the list.
		if(mAuthTask!=null){
			mAuthTask.cancel(true);
			mAuthTask=null;
		}

		if(ConnectionDetector.isConnectingToInternet()){
			// DoAsyncTask casts this context to Activity, so the inflated view's context must be
			// an Activity.
			mAuthTask = new DoAsyncTask(v.getContext());
			mAuthTask.execute((Void) null);
		}else{
			Utils.showToast(getActivity(), "Please check your internet connection.");
		}
	}


	/**
	 * Returns true only when the response has neither a "message" nor a "status" key. Any message,
	 * or any status, even {"status":"ok"}, gives false.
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
		parentactivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{

				alertDialog = new AlertDialog.Builder(parentactivity).create();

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
	 * Performs one load. Fields written in doInBackground are read in onPostExecute, which
	 * AsyncTask runs on the UI thread after the background work finishes.
	 */
	public class DoAsyncTask extends AsyncTask<Void, Void, Boolean> {
		List<EventLogModel> dataSource;
		EventLogAdapter adapter;
		EventLogModel eventlogmodel;
		Context myContext;
		JSONObject jsonEventlog;
		Activity myactivity;

		public DoAsyncTask(Context current) {
		this.myContext = current;
			myactivity =  (Activity)myContext;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			myactivity.runOnUiThread(new Runnable() {
				public void run() {

					pDialog.show();
					pDialog.setCancelable(true);
				}
			});

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {

				// Passes the host's parent activity to the web service, not the host itself.
				jsonEventlog = WebService.connect(myactivity.getParent(), WebService.EVENT_LOG);

				// A response without a "data" object is treated as a session problem. Its result
				// becomes the task's success flag.
				JSONObject obj = jsonEventlog.optJSONObject("data");
				if (obj == null) {
					return isSessionAlive(jsonEventlog);
				}

				Eventlog = obj.getJSONArray("events");
				if (Eventlog != null) {
					dataSource = new ArrayList<EventLogModel>();
					for (int i = 0; i < Eventlog.length(); i++) {
						// Each event must have time_string, text and origin. If a key is missing,
						// getString throws and the loop stops. For example, with three events
						// where the second lacks "text", only the first is kept and the task still
						// returns true.
						JSONObject c = Eventlog.getJSONObject(i);

						eventlogmodel = new EventLogModel();
						eventlogmodel.time_tstring = c.getString(time_tstring);
						eventlogmodel.text = c.getString(text);
						eventlogmodel.origin = c.getString(origin);
						dataSource.add(eventlogmodel);

					}
				}
			} catch (JSONException e) {

			}catch(NullPointerException npe){
			npe.printStackTrace();
			}
			// Reached on parse errors too, so false can only come from isSessionAlive.
			return true;

		}


		@Override
		protected void onPostExecute(final Boolean success) {
			mAuthTask = null;

			if(pDialog!=null)
			{

				if(pDialog.isShowing())
					pDialog.dismiss();
				// Dropping the dialog here means a later PerformRefresh reaches onPreExecute with
				// pDialog null.
				pDialog = null;
			}

       	 // An empty or missing list with success true leaves the ListView as it was. Only success
       	 // false brings up the session-expired dialog.
       	 if(dataSource!=null && dataSource.size()>0){

			adapter = new EventLogAdapter(myContext,R.layout.lsteventlogtemplate , dataSource);
			lv.setAdapter(adapter);
           	 adapter.notifyDataSetChanged();
       	 } else {
			 if(!success){
				 new AlertDialog.Builder(myactivity).setTitle("Session time out")
						 .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
							 @Override
							 public void onClick(DialogInterface dialog, int which) {
								 dialog.dismiss();
								 startActivity(new Intent(myactivity, LoginActivity.class));
							 }
						 } ).setMessage("Sorry, your session has expired. Please login again.").create().show();

			}

		}

		}
	}

}
