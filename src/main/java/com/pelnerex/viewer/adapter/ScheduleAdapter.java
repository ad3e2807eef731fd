/*
 * Shows schedules as striped rows with a name, a camera or group, an action and an HTML status,
 * plus a toggle whose checked state mirrors the enabled flag. When the device is online, tapping
 * the toggle asks the Cameras activity to set the opposite flag; otherwise it shows a toast. The
 * row model is not changed here.
 */
package com.pelnerex.viewer.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelnerex.viewer.R;
import com.pelnerex.viewer.activities.Cameras;
import com.pelnerex.viewer.libraries.ConnectionDetector;
import com.pelnerex.viewer.model.SchedulesModel;
import com.pelnerex.viewer.utils.Utils;

import java.util.List;

public class ScheduleAdapter extends BaseAdapter {
	private List<SchedulesModel> dataSource;
	private int itemLayoutId;
	private LayoutInflater inflater;
	private Activity parentActivity;
	private Context mycontext;
	


	public ScheduleAdapter(Context context, int itemLayoutId,
			List<SchedulesModel> list) {
		// The context is stored both as an Activity and as a Context, and the click handler later
		// casts it to Cameras, so the adapter must be created from that activity.
		this.parentActivity = (Activity) context;
		this.itemLayoutId = itemLayoutId;
		this.mycontext = context;
		this.dataSource = list;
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
		// Ids are numeric strings; a non-numeric id throws NumberFormatException.
		return Long.parseLong(dataSource.get(index).id);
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
      
		SchedulesModel schedule = dataSource.get(position);
		final ToggleButton  btnEnable = (ToggleButton) view.findViewById(R.id.btnEnable);
		btnEnable.setTag(position);
		btnEnable.setOnClickListener(new View.OnClickListener() {

		@Override
			public void onClick(View v) {
				boolean isNetworkAvailable=ConnectionDetector.isConnectingToInternet();
			    if(isNetworkAvailable){
			    	Cameras myActivity=(Cameras)mycontext;	
			    	// The position comes from the tag set on the button during binding, not from
			    	// the captured position.
			    	Integer getPos=(Integer)v.getTag();
					SchedulesModel getAllvalue = dataSource.get(getPos);		
					// Any enabled value other than "1" (case-insensitive) is treated as disabled
					// and flipped to "1".
					String enable=getAllvalue.enabled;
					if(enable.equalsIgnoreCase("1")){
						enable="0";
					}else{
						enable="1";
					}
					myActivity.DisableOrEnableSchedule(getAllvalue.id,
						enable);
			    }else{
					Utils.showToast(mycontext,"Please check your internet connection.");			
				}
			}
		});

 
		TextView lblschName = (TextView) view.findViewById(R.id.lblschName);
		TextView lblschcamorgrp = (TextView) view
				.findViewById(R.id.lblschcamorgrp);
		TextView lblschmode = (TextView) view.findViewById(R.id.lblschmode);
		TextView lblschStatus = (TextView) view
				.findViewById(R.id.lblschStatus);

		lblschName.setText(schedule.name);
		lblschcamorgrp.setText(schedule.camorgrp);
		lblschmode.setText(schedule.action);
		lblschStatus.setText(Html.fromHtml(GetStatusString(schedule.enabled)));
		// The checked state is reset on every bind because recycled views keep the previous row's
		// state.
		if (schedule.enabled.equalsIgnoreCase("1")) {
			btnEnable.setChecked(true);
		} else {
			btnEnable.setChecked(false);
		}

		return view;
	}

	/**
	 * Returns bold HTML for "1" and "0"; any other value gives an empty string, and a null value
	 * throws.
	 */
	public String GetStatusString(String pass) {
		String result = "";
		if (pass.equalsIgnoreCase("1")) {
			result = "<b>" + "enabled, active now" + "</b>";
		} else if (pass.equalsIgnoreCase("0")) {
			result = "<b>" + "active now" + "</b>" + ", " + "but disabled";
		}
		return result;
	}
}
