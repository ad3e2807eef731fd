/*
 * Shows one image full screen with no title bar, and routes touches on the image view to a gesture
 * detector built with GestureListener. The "path" extra from the starting intent is kept in path.
 * DoRead fetches one image over HTTP on a worker thread, sending the login cookies from
 * LoginActivity.cookies. While it runs, a progress dialog is shown, and the image is put into the
 * ImageView it was given. onDestroy recycles the displayed bitmap and drops the view and image
 * references.
 */
package com.pelnerex.viewer.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.camera.simplemjpeg.MjpegInputStream;
import com.pelnerex.viewer.MainMenu;
import com.pelnerex.viewer.R;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FullScreenActivity extends Activity {
	public ImageView imgView1;
	Drawable d;
	MjpegInputStream ms;
	GestureDetector gestureDetector;
	public String path="";
	public AsyncTask<String, Void, Drawable> tempdo;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// This must come before setContentView below, because Android rejects window features
		// requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.camerafullscreenlayout);
		gestureDetector = new GestureDetector(this, new GestureListener(FullScreenActivity.this));
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// path stays "" when there are no extras; getString returns null if the key is absent.
			path = extras.getString("path");
			// The key argument here must match that used in the other activity
		}
		imgView1 = (ImageView) findViewById(R.id.mjpegView1);
		imgView1.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The view consumes a touch only when the gesture detector reports that it handled
				// it.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	/**
	 * The Activity passed in serves as the dialog context and as the thread target for UI work.
	 */
	public class DoRead extends AsyncTask<String, Void, Drawable> {
		Activity myactivity;
		public ImageView currentcam;
		Context mycontext;
		ProgressDialog progress;
		public DoRead(Activity context, ImageView imgView) {
			currentcam=imgView;
			mycontext=context;
			myactivity = context;
		}

		@Override
		protected Drawable doInBackground(String... params) {
			// doInBackground runs on a worker thread, so the dialog is posted to the UI thread.
			// The dialog is skipped if the activity is already finishing.
			this.myactivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!isFinishing())
					 progress = ProgressDialog.show(mycontext, "",
							"please wait....", true);
				}
			});
			
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// A new client is built for each fetch, so the session cookies are copied in every
			// time. With no cookies the request goes out without them.
			if (LoginActivity.cookies != null && !LoginActivity.cookies.isEmpty()) {
				for (int i = 0; i < LoginActivity.cookies.size(); i++) {
					httpclient.getCookieStore().addCookie(LoginActivity.cookies.get(i));
				}
			} else {
				System.out.println("None");
			}
			try {
				HttpGet httpget = new HttpGet(URI.create(params[0]));
				HttpResponse res = httpclient.execute(httpget);
				// On a 401 this returns null, so onPostExecute empties the image view; the finally
				// block still shuts the client down.
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
					return null;
				
				// createFromStream yields null if the bytes do not decode as an image, and that
				// null is shown the same way.
				d = Drawable.createFromStream(res.getEntity().getContent(), "src name");

				return d;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// Error connecting to camera
			} catch (IOException e) {
				e.printStackTrace();
				// Error connecting to camera
			} finally {
				// The image is read in full by then; this closes its connection.
				httpclient.getConnectionManager().shutdown();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			this.myactivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			currentcam.setImageDrawable(result);
			if(!isFinishing() && progress!=null){
				if(progress.isShowing()){
					try {
						// Any exception from closing the dialog is swallowed, so a dialog whose
						// window is gone cannot crash the UI.
						progress.cancel();
					} catch (Exception e) {
					
					}
					
				}
				progress = null;
			    }}});
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		ms = null;
		
		tempdo = null;
		if (imgView1 != null) {
			Drawable drawable = imgView1.getDrawable();
			// Only a BitmapDrawable has a bitmap to recycle. The view is then emptied so it no
			// longer draws the recycled bitmap.
			if (drawable instanceof BitmapDrawable) {
			  BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
			  Bitmap bitmap = bitmapDrawable.getBitmap();
			  bitmap.recycle();
			  imgView1.setImageDrawable(null);
			}
		}
		
		imgView1 = null;
		d=null;
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainMenu.wentbackground=false;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int h = displaymetrics.heightPixels;
		int w = displaymetrics.widthPixels;
	}

}
