/*
 * Builds camera list rows from the caller's List<Caminfomodel>, each with a disable toggle and a
 * record button. Rows show name, group, model and an HTML status. The toggle's tag holds the row
 * position; the record button's tag holds the camera id. Toggling while online asks the Cameras
 * host to flip the camera's flag. Recording opens a dialog of nine durations, and picking one
 * calls StartRecording with the minutes string and the camera id. The static lotDlg holds the last
 * dialog shown across all instances, so a new one closes the previous one first.
 */
package com.pelnerex.viewer.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelnerex.viewer.R;
import com.pelnerex.viewer.activities.Cameras;
import com.pelnerex.viewer.libraries.ConnectionDetector;
import com.pelnerex.viewer.model.Caminfomodel;
import com.pelnerex.viewer.utils.Utils;

import java.util.List;

public class CameraListAdapter extends BaseAdapter {
	private Context mycontext;
	private int itemLayoutId = 0;
	private List<Caminfomodel> dataSource = null;
	private LayoutInflater inflater = null;
	private Activity parentActivity;
	/**
	 * Shared by every instance of this adapter; cancelled before a new duration dialog opens and
	 * again after a duration is picked.
	 */
	static AlertDialog lotDlg = null;
	/**
	 * Minutes matching the dialog labels by index; reassigned on every record click.
	 */
	String[] timevalue;

	public View getView(int position, View collectionView, ViewGroup parent) {
		// collectionView is ignored and a fresh row is inflated on each call, so no tag or
		// listener carries over from another row.
		View view = inflater.inflate(itemLayoutId, parent, false);
		Caminfomodel modl = dataSource.get(position);
		ToggleButton btnDisable = (ToggleButton) view
				.findViewById(R.id.btnDisable);
		Button btnRecord = (Button) view.findViewById(R.id.btnRecord);
		btnDisable.setTag(position);

		if (position % 2 == 1) {
			view.setBackgroundColor(Color.parseColor("#e6e6e6"));
		} else {
			view.setBackgroundColor(Color.WHITE);
		}
		btnRecord.setTag(modl.Cam_ID);
		TextView lblCameraName = (TextView) view
				.findViewById(R.id.lblCameraName);
		TextView lblGroupName = (TextView) view.findViewById(R.id.lblGroupName);
		TextView lblModel = (TextView) view.findViewById(R.id.lblModel);
		TextView lblStatus = (TextView) view.findViewById(R.id.lblStatus);

		lblCameraName.setText(modl.Cam_Name);
		lblGroupName.setText(modl.Grp_Name);
		lblModel.setText(modl.Cam_Model);
		// The status is the current-state text, a slash, then the enabled label, passed through
		// Html.fromHtml so "1" appears in bold.
		lblStatus.setText(Html.fromHtml(modl.currently + "/" + GetEnableString(modl.enabled)));

		btnDisable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ConnectionDetector.isConnectingToInternet()) {
					Cameras md = ((Cameras) mycontext);
					Integer position = (Integer) v.getTag();
					Caminfomodel cmod = dataSource.get(position);
					String enbd = "";
					// Any value containing "0" is sent as "1"; every other value is sent as "0".
					if (cmod.enabled.contains("0")) {
						enbd = "1";
					} else {
						enbd = "0";
					}
					md.DisableOrEnableCamera(cmod.Cam_ID, enbd);
				} else {
					Utils.showToast(mycontext,
							"Please check your internet connection.");
				}
			}
		});
		btnRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offline, the record click does nothing; no toast is shown, unlike the toggle.
				if (ConnectionDetector.isConnectingToInternet()) {
					// Closes any dialog still open from an earlier click, even one opened from
					// another row or another adapter.
					if (lotDlg != null) {
						try {
							lotDlg.cancel();
							lotDlg.dismiss();
						} catch (Exception ex) {

						}
					}
					AlertDialog.Builder alertbuilder = new AlertDialog.Builder(
							parentActivity);
					View lotlayout = inflater.inflate(R.layout.popup, null);
					final ListView lstFeedLots = (ListView) lotlayout
							.findViewById(R.id.lstFeedLots);

					String[] camLabels = new String[] { "5 Mins", "10 Mins",
							"15 Mins", "30 Mins", "1 hour", "2 hour",
							"4 hour", "8 hour", "16 hour" };
					// Minutes per label at the same index: "1 hour" is 60 and "16 hour" is 960.
					timevalue = new String[] { "5", "10", "15", "30", "60",
							"120", "240", "480", "960" };

					ArrayAdapter<String> adaptercamIDs = new ArrayAdapter<String>(
							parentActivity,
							android.R.layout.simple_list_item_single_choice,
							camLabels);

					lstFeedLots.setAdapter(adaptercamIDs);
					// The camera id is copied from the button's tag to the list, so the item click
					// can still read it after this handler returns.
					lstFeedLots.setTag(v.getTag().toString());
					lstFeedLots
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								// The chosen position indexes timevalue, so picking the fifth row,
								// "1 hour", passes "60" along with the camera id.
								@Override
								public void onItemClick(AdapterView<?> parent,
										final View view, int position, long id) {
									((Cameras) mycontext).StartRecording(
											timevalue[position], lstFeedLots
													.getTag().toString());
									// Closes the dialog shown most recently, which is this one
									// unless another was opened since.
									if (lotDlg != null) {
										try {
											lotDlg.cancel();
											lotDlg.dismiss();
										} catch (Exception ex) {

										}

									}
								}
							});
					alertbuilder.setView(lotlayout);
					alertbuilder.setTitle("Choose Recording Duration");
					alertbuilder.setNeutralButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					// show() returns the created dialog; it is kept so the next click or a choice
					// can close it.
					lotDlg = alertbuilder.show();
				}

			}
		});
		if (modl.enabled.equalsIgnoreCase("1")) {
			btnDisable.setChecked(true);
		} else {
			btnDisable.setChecked(false);
		}
		// Only "0" hides the button; INVISIBLE keeps its space, so the other row content does not
		// shift.
		if (modl.recordallowed.equalsIgnoreCase("0")) {
			btnRecord.setVisibility(View.INVISIBLE);
		} else {
			btnRecord.setVisibility(View.VISIBLE);
		}
		// The label is chosen from a static flag on Cameras: "Record" when it is true, "Rec"
		// otherwise.
		if (Cameras.orientationStatus) {
			btnRecord.setText("Record");
		} else {
			btnRecord.setText("Rec");
		}

		return view;
	}

	public CameraListAdapter(Context c, int itemlayoutid,
			List<Caminfomodel> datasource) {
		parentActivity = (Activity) c;
		itemLayoutId = itemlayoutid;
		dataSource = datasource;
		mycontext = c;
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
		Caminfomodel cmdl = dataSource.get(i);
		return Long.parseLong(cmdl.Cam_ID);
	}

	// Any value other than "1" is shown as disabled
	public String GetEnableString(String disable){
		String retstr = "";
		if (disable.equalsIgnoreCase("1")) {
			retstr = "<b>enabled</b>";
		} else {
			retstr = "disabled";
		} 
		return retstr;
	}
}
