/*
 * Lists recordings as striped rows that show start and end times, a duration in seconds, minutes
 * or hours, and a play button. Pressing play builds a stream path from the row's fields and passes
 * it, with the start, end and duration, to the owning fragment's PlayView.
 */
package com.pelnerex.viewer.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pelnerex.viewer.R;
import com.pelnerex.viewer.fragments.RecordedVideoListFragment;
import com.pelnerex.viewer.libraries.WebService;
import com.pelnerex.viewer.model.RecordingModel;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;

import java.util.List;

public class RecordingListAdapter extends BaseAdapter {

	private List<RecordingModel> dataSource;
	private int itemLayoutId;
	private LayoutInflater inflater;
	private Activity parentActivity;
	RecordedVideoListFragment recordedlistfragment;

	public RecordingListAdapter(RecordedVideoListFragment recordedlistfragment, Context context,
			int itemLayoutId, List<RecordingModel> list) {
		// Because of this cast the context must be an Activity, or construction throws
		// ClassCastException.
		this.parentActivity = (Activity) context;
		this.itemLayoutId = itemLayoutId;
		this.dataSource = list;
		this.recordedlistfragment=recordedlistfragment;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return dataSource.size();
	}

	@Override
	public Object getItem(int index) {
		return dataSource.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Every row reports the same id of 0.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		if (view == null) {
			view = inflater.inflate(this.itemLayoutId, null);
		}

		if (position % 2 == 1) {
			view.setBackgroundColor(Color.parseColor("#e6e6e6"));
		} else {
			view.setBackgroundColor(Color.WHITE);
		}
		RecordingModel recording = dataSource.get(position);
		TextView lblStart = (TextView) view.findViewById(R.id.lblStart);
		TextView lblEnd = (TextView) view.findViewById(R.id.lblEnd);
		TextView lblStart_land=(TextView) view.findViewById(R.id.lblStart_land);
		TextView lblEnd_land=(TextView)view.findViewById(R.id.lblEnd_land);
		TextView lblTime = (TextView) view.findViewById(R.id.lblTime);
		// Strings of 8 characters or fewer leave the label unchanged; longer ones lose their last six.
		if (recording.start_tstring.length() > 8) {
			String start = removeOffset(recording.start_tstring);
			lblStart.setText(start + "  -");
			lblStart_land.setText(start + " -");
		}
		if (recording.end_tstring.length() > 8) {
			String end = removeOffset(recording.end_tstring);
			lblEnd.setText(end);
			lblEnd_land.setText(end);
		}
		// secs is parsed as a float and truncated, so "59.9" counts as 59 seconds.
		int seconds =(int) Float.parseFloat(recording.secs);
		if(seconds >= 120){
			// seconds/60 is integer division, so minutes are whole: 150 s shows "2.0 m". Above 120
			// minutes the value switches to hours rounded to two places, so 7300 s is 121 minutes
			// and shows "2.02 h".
			double changeminutes= Math.round((seconds/60) * 100.0) / 100.0;
			if(changeminutes <=120.0){
				lblTime.setText(String.valueOf(changeminutes)+" m");				
			}else{	
				double hours= Math.round((changeminutes / 60) * 100.0) /100.0; 
				lblTime.setText(String.valueOf(hours)+" h");
			}	
		}else{
			lblTime.setText(String.valueOf(seconds)+" s");
		}			
		final Button btnPlay = (Button) view.findViewById(R.id.btnPlayVideo);
		// The tag carries the position into the click handler, which reads it back from the
		// clicked view.
		btnPlay.setTag(position);

		btnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks playback as recorded rather than live and sets the shared node to this
				// recording's node before playing.
				WebService.liveStreaming=false;
				 int position = Integer.parseInt((v.getTag()).toString());
				RecordingModel getAllvalue = dataSource.get(position);
				String getpath = getAllvalue.camera_id1 + "&grab_start="
						+ getAllvalue.grab_start + "&start_time="
						+ getAllvalue.start;
				
				 int time =(int) Float.parseFloat(getAllvalue.secs);
				
				DebugReportOnLogcat.ln("path:::"+getpath);
				WebService.node= getAllvalue.node;
				// grab_start and end must be integer strings; anything else throws
				// NumberFormatException from the click.
				recordedlistfragment.PlayView(getpath,Integer.parseInt(getAllvalue.grab_start),Integer.parseInt(getAllvalue.end),time);
			}
		});

		return view;
	}

	/**
	 * Drops the last six characters; callers only pass strings longer than eight.
	 */
	private String removeOffset(String pass) {
		String s2 = pass.substring(0, pass.length() - 6);
		return s2;
	}
}
