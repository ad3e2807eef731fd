/*
 * Background task that downloads the bytes at the first URL passed to execute, returning null for
 * a null URL or when the download runs out of memory.
 */
package com.pelnerex.viewer.gif;

import android.os.AsyncTask;
import android.util.Log;

public class GifDataDownloader extends AsyncTask<String, Void, byte[]> {
	private static final String TAG = "GifDataDownloader";

	@Override
	protected byte[] doInBackground(String... params) {

		String url = params[0];
		if(url == null) return null;

		try{
			return ByteArrayHttpClient.get(url);
		}catch(OutOfMemoryError e){
			Log.e(TAG, "GifDecode OOM: " + url, e);
			return null;
		}
	}
}
