/*
 * Serves a list of CustomSpinnerModel rows to a spinner, with list positions as item ids. A row
 * view the spinner hands back is reused, and only its text is set again.
 */
package com.pelnerex.viewer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnerex.viewer.R;
import com.pelnerex.viewer.model.CustomSpinnerModel;

import java.util.List;

/**
 * Each row, closed or dropped down, is a RelativeLayout whose txtSpinnertext shows the model's
 * Value.
 */
public class CustomSpinnerAdapter extends BaseAdapter {
	/**
	 * Held by reference, not copied, so the caller's list is what getCount, getItem and getView
	 * read.
	 */
	private List<CustomSpinnerModel> dataSource;
	public Context mContext;
	private LayoutInflater inflater;

	public CustomSpinnerAdapter(Context context, List<CustomSpinnerModel> dataSource) {
		mContext = context;
		this.dataSource = dataSource;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return dataSource.size();
	}

	@Override
	public Object getItem(int i) {
		return dataSource.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is the position, so an item's id changes whenever the list's order changes.
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row already has this layout, so only the text below needs resetting.
		if (view == null) {
			view = inflater.inflate(R.layout.customspinneritem, parent, false);
		}
		TextView txtSpinnertext = (TextView) view.findViewById(R.id.txtSpinnertext);
		txtSpinnertext.setText(dataSource.get(position).Value);
		return view;
	}
}
