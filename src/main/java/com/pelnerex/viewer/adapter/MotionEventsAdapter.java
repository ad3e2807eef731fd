/*
 * Binds motion event log rows to list items that show the time, the camera, two change values
 * scaled down by ten and an animated GIF preview. Views are reused through ViewHolder. A bundled
 * loader animation plays until a GifDataDownloader, run on the thread pool, fetches the thumbnail
 * and caches its bytes in the row model, so later binds skip the network. The preview view carries
 * three tags, the thumbnail URL, the row position and a larger URL, which fullscreenclick reads to
 * open the full-screen activity.
 */
package com.pelnerex.viewer.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.pelnerex.viewer.R;
import com.pelnerex.viewer.activities.GifViewFullScreenActivity;
import com.pelnerex.viewer.gif.ByteArrayHttpClient;
import com.pelnerex.viewer.libraries.ConnectionDetector;
import com.pelnerex.viewer.libraries.WebService;
import com.pelnerex.viewer.model.MotionEventLogModel;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class MotionEventsAdapter extends BaseAdapter {
	private static final String TAG = "Motion ";
	private List<MotionEventLogModel> dataSource;
	public Context mContext;
	private LayoutInflater inflater;
    /**
     * Raw loader animation bytes, read once in the constructor and shown in every row whose
     * preview has not been downloaded yet; they stay null if the read throws.
     */
    byte[] bitMapData = null;
	String URL1,dateTime;

	public MotionEventsAdapter(Context context, List<MotionEventLogModel> dataSource) {
		mContext = context;
		this.dataSource = dataSource;
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

        Resources resdata = this.mContext.getResources();
        try (InputStream raw = resdata.openRawResource(R.raw.loader3)) {
            bitMapData = IOUtils
                    .toByteArray(raw);
        } catch (Exception e) {
        }
	}

	@Override
	public int getCount() {
		return dataSource.size();
	}

	@Override
	public Object getItem(int i) {
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   	
		if (view == null) {
			view = inflater.inflate(R.layout.motion_events_log_item, null);
			holder = new ViewHolder();
			holder.lblDateTime = (TextView) view.findViewById(R.id.lblDateTime);
			holder.lblChange = (TextView) view.findViewById(R.id.lblChange);
			holder.lblMaxStar = (TextView) view.findViewById(R.id.lblMaxStar);
			holder.lblCamera = (TextView) view.findViewById(R.id.lblCamera);
			holder.motionEventsItemsLand = (LinearLayout) view.findViewById(R.id.tablerowlinearlayout);
			holder.imgpreview1 = (GifImageView) view.findViewById(R.id.imgpreview1);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Odd positions get a light grey background and even ones white, giving alternating
		// stripes; the colour must be set on every bind because views are recycled.
		if (position % 2 == 1) {
			view.setBackgroundColor(Color.parseColor("#e6e6e6"));
		} else {
			view.setBackgroundColor(Color.WHITE);
		}

		MotionEventLogModel row_item = dataSource.get(position);
		int orientation = mContext.getResources()
				.getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			 dateTime = row_item.time_tstring;
		} else {
			 // In portrait the date and time are split onto two lines by turning each "/ "
			 // separator into a line break, so "A/ B" becomes "A" and "B" on separate lines.
			 dateTime = row_item.time_tstring.replace("/ ", "\n");
		}
		holder.lblDateTime.setText(dateTime);
		holder.lblCamera.setText(row_item.camera_id);
		// Values arrive as numeric strings and are shown in tens, rounded half up: "1234" gives
		// 123.4 and displays 123, and "1255" gives 126. A non-numeric value throws
		// NumberFormatException out of getView.
		long value = Math.round( Double.parseDouble(row_item.value)/10.0);
		holder.lblChange.setText(String.valueOf(value));
		long value_max = Math.round( Double.parseDouble(row_item.value_max)/10.0);
		holder.lblMaxStar.setText(String.valueOf(value_max));
        // Recording the position lets a late download check that this holder still shows the same
        // row.
        holder.position = position;
		// This is a static field, so it holds the node of whichever row was bound last.
		WebService.node = row_item.node;
		String thumbnailURL = row_item.url + "&quality=40&width=120&height=80&offset=3&mode=1";
		holder.imgpreview1.setTag(thumbnailURL);
		holder.imgpreview1.setTag(R.string.position,position);
        try{
            // Null bytes mean no preview has been cached yet, including after a failed earlier
            // download, so binding retries the fetch.
            if (dataSource.get(position).bytes ==null) {
                // Show the loader animation until the preview is downloaded
                holder.imgpreview1.setBytes(bitMapData);
                holder.imgpreview1.startAnimation();
                if (ConnectionDetector.isConnectingToInternet()) {
                    try {
                        new GifDataDownloader(position,holder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder.imgpreview1.getTag().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    }
            } else {
                // Cached bytes from an earlier download are shown straight away without a network
                // call.
                holder.imgpreview1.setBytes(dataSource.get(position).bytes);
                holder.imgpreview1.startAnimation();
                }
        }catch(Exception e){
                e.printStackTrace();
        }
		holder.imgpreview1.setOnClickListener(fullscreenclick);
		String imageurl1 ="&quality=60&width=300&height=200&offset=3&mode=1";
		holder.imgpreview1.setTag(R.string.img1, row_item.url+imageurl1);
		return view;

	}

	public static class ViewHolder {
		TextView lblDateTime, lblChange, lblMaxStar, lblCamera;
		LinearLayout motionEventsItemsLand;
		GifImageView imgpreview1;
        public int position;

	}
    View.OnClickListener fullscreenclick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Intent intent = new Intent(mContext,GifViewFullScreenActivity.class);
                // The position tag set in getView selects the row whose cached preview bytes are
                // handed over through a static field; they may be null if the download has not
                // finished.
                int gifImgTag = (Integer) view.getTag(R.string.position);
                WebService.previewBytes = dataSource.get(gifImgTag).bytes;
                DebugReportOnLogcat.ln("full screen url:"+view.getTag(R.string.img1).toString());
                intent.putExtra("path", view.getTag(R.string.img1).toString());
                mContext.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Fetches GIF bytes for one row off the main thread and applies them to the holder only if it
     * still shows that row.
     */
    public class GifDataDownloader extends AsyncTask<String, Void, byte[]> {

        private static final String TAG = "GifDataDownloader";
        private int mPosition;
        private ViewHolder mHolder;

        public GifDataDownloader(int position, ViewHolder holder) {
            mPosition = position;
            mHolder = holder;
        }

        @Override
        protected byte[] doInBackground(String... params) {
            final String url = params[0];
            if (null == url) return null;

            byte[] bytes = null;
            try {
                bytes = ByteArrayHttpClient.get(url);
            } catch (OutOfMemoryError ooe) {
                Log.e(TAG, "GifDecode OOM: " + url, ooe);
            }
            return bytes;
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            // Only apply if the recycled holder still shows this row
            if (mHolder.position == mPosition) {
                // The position tag equals mPosition here, so the bytes are cached on the row that
                // requested them.
                int tag = (Integer)mHolder.imgpreview1.getTag(R.string.position);
                dataSource.get(tag).bytes = bytes;
                mHolder.imgpreview1.setBytes(bytes);
                mHolder.imgpreview1.startAnimation();
            }
        }
    }
}
