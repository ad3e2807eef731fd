/*
 * Builds list rows for alerts from the caller's List<AlertsModel>, one row per element, with odd
 * rows shaded. Each row shows the name, camera or group, action and an enabled status. Each row's
 * toggle carries its position as a tag. Tapping it while online casts the context to Cameras and
 * asks it to flip that alert's flag through DisableOrEnableAlert; offline, it shows a toast.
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
import com.pelnerex.viewer.model.AlertsModel;
import com.pelnerex.viewer.utils.Utils;

import java.util.List;

public class AlertsAdapter extends BaseAdapter {
	private Context mycontext;
	private int itemLayoutId = 0;
	private List<AlertsModel> dataSource = null;
	private LayoutInflater inflater = null;
	private Activity parentActivity;

	/**
	 * Recycled views are reused, so background, tag, listener, texts and checked state are all set
	 * again on every call, not only when inflating.
	 */
	public View getView(int position, View collectionView, ViewGroup parent) {
		View view = collectionView;
		if (view == null) {
			view = inflater.inflate(itemLayoutId, null);
		}

		// Odd positions get grey and even ones white: position 3 is grey, position 4 white.
		if (position % 2 == 1) {
			view.setBackgroundColor(Color.parseColor("#e6e6e6"));
		} else {
			view.setBackgroundColor(Color.WHITE);
		}

		AlertsModel modl = dataSource.get(position);
		ToggleButton btnEnable = (ToggleButton) view
				.findViewById(R.id.btnEnable);

		btnEnable.setTag(position);

		btnEnable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ConnectionDetector.isConnectingToInternet()) {
					Cameras md = ((Cameras) mycontext);
					// The position is read from the tag at click time, so a recycled view acts on
					// the row it last showed.
					Integer position = (Integer) v.getTag();
					AlertsModel amodel = dataSource.get(position);
					String enbd = "";
					// Sends the opposite of the current flag: "1" becomes "0", and any other value
					// becomes "1".
					if (amodel.enabled.equalsIgnoreCase("1")) {
						enbd = "0";
					} else {
						enbd = "1";
					}
					md.DisableOrEnableAlert(amodel.id, enbd);
				} else {
					Utils.showToast(mycontext,
					"Please check your network connection.");
				}
			}
		});

		TextView lblschName = (TextView) view.findViewById(R.id.lblschName);
		TextView lblschcamorgrp = (TextView) view
				.findViewById(R.id.lblschcamorgrp);
		TextView lblschmode = (TextView) view.findViewById(R.id.lblschmode);
		TextView lblschStatus = (TextView) view.findViewById(R.id.lblschStatus);

		lblschName.setText(modl.name);
		lblschcamorgrp.setText(modl.camorgrp);
		lblschmode.setText(modl.action);
		lblschStatus.setText(Html.fromHtml(GetStatusString(modl.enabled)));
		if (modl.enabled.equalsIgnoreCase("1")) {
			btnEnable.setChecked(true);
		} else {
			btnEnable.setChecked(false);
		}

		return view;
	}

	public AlertsAdapter(Context c, int itemlayoutid,
			List<AlertsModel> datasource) {
		parentActivity = (Activity) c;
		itemLayoutId = itemlayoutid;
		mycontext = c;
		dataSource = datasource;
		inflater = (LayoutInflater) mycontext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return dataSource.size();
	}

	public Object getItem(int i) {
		return dataSource.get(i);
	}

	public long getItemId(int i) {
		AlertsModel cmdl = dataSource.get(i);
		// The id string must parse as a long; otherwise Long.parseLong throws
		// NumberFormatException.
		return Long.parseLong(cmdl.id);
	}

	/**
	 * Returns bold HTML for "1", plain "disabled" for "0", and an empty string for anything else,
	 * so "2" shows no status.
	 */
	public String GetStatusString(String status) {
		String retstr = "";
		if (status.equalsIgnoreCase("1")) {
			retstr = "<b>enabled</b>";
		} else if (status.equalsIgnoreCase("0")) {
			retstr = "disabled";
		}
		return retstr;
	}
}
