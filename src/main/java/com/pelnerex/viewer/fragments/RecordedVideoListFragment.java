/*
 * Shows the recordings handed in by the host activity in a ListView and ties that list to the
 * host's "Recorded Video" button. onCreateView finds the list and calls PerformRefresh, which,
 * when a connection is detected, runs DoAsyncTask: it shows a cancelable progress dialog, then
 * binds a RecordingListAdapter over lstRecordingmodels and dismisses the dialog. onResume shows
 * and wires the host's button, and onPause hides it and cancels a pending task. Button handling
 * needs a RecordedVideoFragmentActivity or LiveStreamFragmentActivity host, and playback needs the
 * former.
 */
package com.pelnerex.viewer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnerex.viewer.R;
import com.pelnerex.viewer.activities.LiveStreamFragmentActivity;
import com.pelnerex.viewer.activities.RecordedVideoFragmentActivity;
import com.pelnerex.viewer.adapter.RecordingListAdapter;
import com.pelnerex.viewer.libraries.ConnectionDetector;
import com.pelnerex.viewer.model.RecordingModel;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;
import com.pelnerex.viewer.utils.Utils;

import java.util.List;

public class RecordedVideoListFragment extends Fragment{


	public static boolean orientationStatus = false;
	View v;
	ListView lv;
	public  String time_tstring="time_tstring",text="text", origin="origin";
	RecordingListAdapter adapter;
	AlertDialog alertDialog;
	ProgressDialog progress;
	/**
	 * Handle to the running load; onPause cancels it and sets it back to null.
	 */
	private DoAsyncTask mAuthTask = null;
	Boolean isInternetPresent = false;
	ConnectionDetector cd;
	Button btnRecorderVideo;
	Activity parentactivity;

	public List<RecordingModel> lstRecordingmodels;

	/**
	 * Keeps the caller's list by reference, so the adapter reads whatever that list holds when the
	 * task finishes.
	 */
	public RecordedVideoListFragment(Activity parentactivity,
			List<RecordingModel> lstRecordingmodels) {
		super();
		this.lstRecordingmodels = lstRecordingmodels;
		this.parentactivity = parentactivity;
	}


	/**
	 * Leaves parentactivity and the list null, so the host-specific branches in onResume and
	 * PlayView fall through without effect.
	 */
	public RecordedVideoListFragment() {
		super();
	}
	
	/**
	 * Forwards a clip and its seek-bar range to the host player; any host other than
	 * RecordedVideoFragmentActivity ignores the call.
	 */
	public void PlayView(String path,int seekbarminvalue, int seekbarmaxvalue, int recseconds)
	{
		if (parentactivity instanceof RecordedVideoFragmentActivity) 
		{
			((RecordedVideoFragmentActivity)parentactivity).ChangeTitle("Recorded Video");
			((RecordedVideoFragmentActivity)parentactivity).PlayVideo(path,seekbarminvalue,seekbarmaxvalue,recseconds);
		}
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v=inflater.inflate(R.layout.recordedvideolistfragment, container, false);

		// Setup errors are swallowed, so the view is returned even if the list was not found or
		// the load did not start.
		try{
			// Find the views and initialize
			cd = new ConnectionDetector(v.getContext());
			lv=(ListView)v.findViewById(R.id.list_id);
			PerformRefresh();
		}catch(Exception e){
			e.getMessage();
		}
		return v;
	}

	/**
	 * Fetches the host's button again on each resume because onPause hid it; a tap hides it, sets
	 * the matching host's title and calls that host's ChangeFragment with 1.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(parentactivity instanceof RecordedVideoFragmentActivity)
		{
			btnRecorderVideo = ((RecordedVideoFragmentActivity)parentactivity).GetRecordedVideoButton();
		}
		else if(parentactivity instanceof LiveStreamFragmentActivity)
		{
			btnRecorderVideo = ((LiveStreamFragmentActivity)parentactivity).GetRecordedVideoButton();
		}
		if(btnRecorderVideo!=null){
			btnRecorderVideo.setVisibility(View.VISIBLE);
			btnRecorderVideo.setText("Recorded Video");
			btnRecorderVideo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					btnRecorderVideo.setVisibility(View.GONE);
					if(parentactivity instanceof RecordedVideoFragmentActivity)
					{
						((RecordedVideoFragmentActivity)parentactivity).ChangeTitle("Recorded Video");
						((RecordedVideoFragmentActivity)parentactivity).ChangeFragment(1, null);
					}
					else if(parentactivity instanceof LiveStreamFragmentActivity)
					{
						((LiveStreamFragmentActivity)parentactivity).ChangeTitle("Live Stream");
						((LiveStreamFragmentActivity)parentactivity).ChangeFragment(1);
					}
				}
			});
		}
	}

	/**
	 * INVISIBLE keeps the button's layout space; cancelling the task keeps onPostExecute from
	 * binding the list once the fragment leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(btnRecorderVideo!=null){
			btnRecorderVideo.setVisibility(View.INVISIBLE);
		}
		if(mAuthTask!=null)
		{
			mAuthTask.cancel(true);
			mAuthTask=null;
		}
	}

	/**
	 * Non-static so it can set the fragment's lv directly; its own progress field is separate from
	 * the fragment's progress field.
	 */
	public class DoAsyncTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progress;
		RecordedVideoListFragment myrec;
		Context myContext;
		List<RecordingModel> lstRecordingmodels;
		Activity myactivity;

		public DoAsyncTask(RecordedVideoListFragment myrec, Context myContext, List<RecordingModel> lst) {
			super();
			this.myContext = myContext;
			this.lstRecordingmodels = lst;
			myactivity = (Activity) myContext;
			this.myrec = myrec;
		}

		/**
		 * Does no loading itself: it only posts the progress dialog to the UI thread and returns
		 * true, and cancelling that dialog cancels the task, which then goes to onCancelled
		 * instead of onPostExecute.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			myactivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!myactivity.isFinishing()) {
						progress = ProgressDialog.show(myContext, "", "please wait....", true);
						progress.setCancelable(true);
						progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								DoAsyncTask.this.cancel(true);
							}
						});
					}
				}
			});
			return true;
		}

		/**
		 * Already on the UI thread, so both runOnUiThread blocks run at once and in order: bind
		 * the adapter, then dismiss the dialog.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			try{
				myactivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try{
							RecordingListAdapter adapter=new RecordingListAdapter(myrec,myContext, R.layout.lstrecordinglistadapterlayout, lstRecordingmodels);
							lv.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
						catch(Exception e){

						}	
					}
				});
			}
			catch(Exception e){
			}
			myactivity.runOnUiThread(new Runnable() {	

				@Override
				public void run() {
					if(!myactivity.isFinishing())
					{
						if (progress != null) {
							if(progress.isShowing()){
								try{
									progress.cancel();
								}catch(Exception e){

								}
							}
						}
						progress = null;
					}
				}
			});
		}


		/**
		 * Runs after a cancel from onPause or from the dialog; it only closes the dialog and
		 * leaves the list unbound.
		 */
		@Override
		protected void onCancelled() {
			myactivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(!myactivity.isFinishing())
					{
						if (progress != null) {
							if(progress.isShowing()){
								try{
									progress.cancel();
								}catch(Exception e){

								}
							}
						}
						progress = null;
					}
				}
			});
		}
	}

	/**
	 * Needs v, so it must follow onCreateView's inflate. Offline, it shows a toast and binds
	 * nothing; each call starts a new task and overwrites mAuthTask without cancelling the
	 * previous one.
	 */
	public void PerformRefresh(){
		DebugReportOnLogcat.ln("LogCheckForEvent ===>>> PerformRefresh RecordedVideoList ");
		isInternetPresent = ConnectionDetector.isConnectingToInternet();
		if (isInternetPresent) {
			mAuthTask = new DoAsyncTask(this,v.getContext(),lstRecordingmodels);
			mAuthTask.execute((Void) null);
		} else {
			Utils.showToast(v.getContext(), "Please check your internet connection.");
		}
	}

	/**
	 * Builds the dialog on parentactivity from the UI thread; the OK button has an empty listener,
	 * so a tap just dismisses it.
	 */
	public void showAlertDialog(Context context, final String title, final String message,
			Boolean status) {

		parentactivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				alertDialog = new AlertDialog.Builder(parentactivity).create();
				alertDialog.setTitle(title);
				alertDialog.setMessage(message);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();
			}
		});

	}




	/**
	 * Closes the fragment-level progress dialog when any message arrives, unless the host is
	 * finishing.
	 */
	class dialogHandlerHelper extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(!parentactivity.isFinishing())
			{
				if (progress != null) {
					if(progress.isShowing()){
						try{
							progress.cancel();
						}catch(Exception e){

						}
					}
				}
				progress = null;

			}

		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment.
	 */
	private Handler dialogHandler = new dialogHandlerHelper();
}
