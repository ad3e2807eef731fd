/*
 * Fills event-log rows from the caller's List<EventLogModel>, one per element, showing each
 * entry's time string, origin and text. getItemId returns 0 for every row.
 */
package com.pelnerex.viewer.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnerex.viewer.R;
import com.pelnerex.viewer.model.EventLogModel;

import java.util.List;

public class EventLogAdapter extends BaseAdapter {
	private int itemLayoutId = 0;
	private List<EventLogModel> dataSource = null;
	private LayoutInflater inflater = null;
	private Activity parentActivity;

	/**
	 * A recycled view is only refilled; all three texts are set on every call, so nothing from an
	 * earlier row stays visible.
	 */
	public View getView(int position, View collectionView, ViewGroup parent) {
		View view = collectionView;
		if (view == null) {
			view = inflater.inflate(itemLayoutId, null);
		}

		EventLogModel modl = dataSource.get(position);

		TextView lblDateTime = (TextView) view.findViewById(R.id.lblDateTime);
		TextView lblOrgin = (TextView) view.findViewById(R.id.lblOrgin);
		TextView lblInformation = (TextView) view
				.findViewById(R.id.lblInformation);
		lblDateTime.setText(modl.time_tstring);
		lblInformation.setText(modl.text);
		lblOrgin.setText(modl.origin);

		return view;
	}

	public EventLogAdapter(Context c, int itemlayoutid,
			List<EventLogModel> datasource) {
		parentActivity = (Activity) c;
		itemLayoutId = itemlayoutid;
		dataSource = datasource;
		inflater = (LayoutInflater) c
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
		return 0;
	}

}
