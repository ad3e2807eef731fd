/*
 * Static HTTP helpers that talk to a remote JSON API and carry one login session across calls
 * through LoginActivity.cookies. Each method builds a fresh DefaultHttpClient, copies the stored
 * cookies into it, executes one request and reads the body through convertStreamToString, which
 * also closes the stream. connectLogin and connect then write the client's cookies back to
 * LoginActivity.cookies and parse the body as a JSON object; when no cookies remain or the body
 * contains "not logged", they open LoginActivity and finish the calling activity. GetQuery and
 * httpPostPut instead return the raw response with its body already consumed. The other methods
 * expect connectLogin to have filled the cookie list first, and connect sends the user to login
 * when it has not.
 */
package com.pelnerex.viewer.libraries;

import android.app.Activity;
import android.content.Intent;

import com.pelnerex.viewer.activities.LoginActivity;
import com.pelnerex.viewer.model.AlertsModel;
import com.pelnerex.viewer.model.Caminfomodel;
import com.pelnerex.viewer.model.SchedulesModel;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class WebService {
	/**
	 * Public static, so shared by the whole process; no method in this class reads or writes these
	 * arrays, lists or flags.
	 */
	public static JSONArray Usrinfo = new JSONArray();
	public static JSONArray Caminfo = new JSONArray();
	public static JSONArray Grpinfo = new JSONArray();
	public static JSONArray Schedinfo = new JSONArray();
	public static JSONArray alertsInfo = new JSONArray();
	public static boolean liveStreaming = false;
	public static byte[] previewBytes = null;

	public static List<Caminfomodel> CaminfodataSource = new ArrayList<Caminfomodel>();
	public static List<SchedulesModel> Schedinfodatasource = new ArrayList<SchedulesModel>();
	public static List<AlertsModel> alertsModelSource = new ArrayList<AlertsModel>();

	/**
	 * Endpoint strings are mutable public statics, not constants, so any code may reassign them at
	 * run time.
	 */
	public static String LIVESTREAM = "https://www.videoservice.example/api/v2/cameras/";
	public static String VIDEO_VIEW = "https://www.videoservice.example/api/v2/livestream/854136&width=640&height=480";

	/**
	 * Takes the string LIVESTREAM holds at class initialization; reassigning LIVESTREAM later
	 * leaves CAMERAS unchanged.
	 */
	public static String CAMERAS = LIVESTREAM;
	public static String SCHEDULES = "https://www.videoservice.example/api/v2/schedules/";
	public static String LIVE_STREAM = "https://www.videoservice.example/api/v2/livestream/";
	public static String ALERTS = "https://www.videoservice.example/api/v2/alerts/";

	public static String GET_RECORDINGS = "https://www.videoservice.example/api/v2/recordings/&camera_id=";
	public static String SHOW_FRAME = "https://www.videoservice.example/api/v2/showframe/";
	public static String node = "";
	/**
	 * Concatenated once during class initialization, while node is still empty, so the host begins
	 * with plain www; assigning node afterwards does not change this string or the other two built
	 * the same way.
	 */
	public static String PLAY_RECORDING = "https://www"+node+".videoservice.example/api/v2/playrecording/";
	public static String PLAYBACK_CONTROL = "https://www"+node+".videoservice.example/api/v2/playbackcontrol/";
	public static String RECORD_CONTROL = "https://www.videoservice.example/api/v2/recordcontrol/";

	public static String MOTION_EVENTS = "https://www"+node+".videoservice.example/api/v2/motionevents/";
	public static String DASHBOARD = "https://www.videoservice.example/api/v2/dashboard/";
	public static String EVENT_LOG = "https://www.videoservice.example/api/v2/eventlog/";
	public static String LOGIN = "https://www.videoservice.example/api/v2/logon/";
	public static String LOG_OUT = "https://www.videoservice.example/api/v2/logout/";
	public static String LIVE_STREAM_DIR = "https://www.videoservice.example/api/v2/ptz/";

	/**
	 * Sends a GET. The body is read and logged here, so the returned response's
	 * entity is already consumed. Returns null if execute throws.
	 */
	public static HttpResponse GetQuery(String url) {
		// A new client per call starts with an empty cookie store, so the session cookies must be
		// copied in before execute.
		HttpClient defaultClient = new DefaultHttpClient();
		HttpGet httpRequest = new HttpGet(url);
		HttpResponse httpResponse = null;
		try {
			// With a null or empty cookie list nothing is copied and the request goes out without
			// a session.
			if (LoginActivity.cookies != null
					&& !LoginActivity.cookies.isEmpty()) {
				for (int i = 0; i < LoginActivity.cookies.size(); i++) {
					((AbstractHttpClient) defaultClient).getCookieStore()
							.addCookie(LoginActivity.cookies.get(i));
				}
			}
			httpResponse = defaultClient.execute(httpRequest);
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				String jsonString = convertStreamToString(httpEntity
						.getContent());
				DebugReportOnLogcat.ln("response " + jsonString);
			}
		} catch (ClientProtocolException e) {
			// After a failure the result is null if execute threw, or the response itself if only
			// reading the body failed.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return httpResponse;
	}

	/**
	 * Sends a PUT whose JSON body is {"enabled": enable}, with enable serialized as a string, e.g.
	 * "true" gives {"enabled":"true"}. Uses the stored session cookies and returns the response
	 * with its body drained, or null if building the body or execute throws.
	 */
	public static HttpResponse httpPostPut(String url, String enable) {
		HttpClient defaultClient = new DefaultHttpClient();
		HttpPut httpRequest = new HttpPut(url);
		DebugReportOnLogcat.ln("service url: " + url);
		HttpResponse httpResponse = null;
		try {
			if (LoginActivity.cookies != null
					&& !LoginActivity.cookies.isEmpty()) {
				for (int i = 0; i < LoginActivity.cookies.size(); i++) {
					((AbstractHttpClient) defaultClient).getCookieStore()
							.addCookie(LoginActivity.cookies.get(i));
				}
			}
			JSONStringer jsonStringer = new JSONStringer().object()
					.key("enabled").value(enable).endObject();
			String str = jsonStringer.toString();
			DebugReportOnLogcat.ln("request parameter: " + str);
			StringEntity string = new StringEntity(str);
			string.setContentType("application/json");
			httpRequest.setEntity(string);
			httpResponse = defaultClient.execute(httpRequest);
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				// Drain the response body; the content itself is not used
				convertStreamToString(httpEntity.getContent());
			}
		} catch (JSONException e) {
			// Building the JSON happens before execute, so this path returns null.
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return httpResponse;
	}

	/**
	 * GETs url with the stored session, refreshes LoginActivity.cookies from the client's store
	 * and parses the body. Returns an empty JSONObject when the request fails, the entity is null
	 * or the body is not a JSON object.
	 */
	public static JSONObject connect(Activity activity, String url) {
		HttpResponse httpResponse;
		String json = "";
		JSONObject jsonObjRecv = new JSONObject();
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		try {
			if (LoginActivity.cookies != null
					&& !LoginActivity.cookies.isEmpty()) {
				for (int i = 0; i < LoginActivity.cookies.size(); i++) {
					((AbstractHttpClient) httpClient).getCookieStore()
							.addCookie(LoginActivity.cookies.get(i));
				}
			} else {
				// Logged when no session exists; the request is still sent without cookies.
				DebugReportOnLogcat.ln("None");
			}
			httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				InputStream instream = httpEntity.getContent();
				json = convertStreamToString(instream);
				// The store holds the cookies copied in above plus any the server set, so a
				// non-empty result replaces the shared session list.
				List<Cookie> cookies = ((AbstractHttpClient) httpClient)
						.getCookieStore().getCookies();
				if (cookies != null && cookies.size() > 0) {
					LoginActivity.cookies = cookies;
				}
				// Reached only when neither the old list nor the response supplied cookies;
				// starting LoginActivity does not stop this method, which still parses and returns
				// the body.
				if (LoginActivity.cookies == null
						|| LoginActivity.cookies.isEmpty()) {
					Intent lgInt = new Intent(activity, LoginActivity.class);
					activity.startActivity(lgInt);
					activity.finish();
				}
				jsonObjRecv = new JSONObject(json);
				// A body containing "not logged" also sends the user to login even when cookies
				// exist; a body that fails to parse skips this check because the JSONException
				// jumps past it.
				if (json != null && json.contains("not logged")) {
					Intent lgInt = new Intent(activity, LoginActivity.class);
					activity.startActivity(lgInt);
					activity.finish();
				}
				instream.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObjRecv;
	}

	/**
	 * POSTs {"username": usrname, "password": passwrd} as JSON with any stored cookies, then
	 * treats the reply like connect: cookie refresh, redirect to login on no cookies or "not
	 * logged", and parsing into the returned object, which stays empty on failure.
	 */
	public static JSONObject connectLogin(Activity activity, String url,
			String usrname, String passwrd) {
		String json = "";
		JSONObject jObj = new JSONObject();
		HttpResponse httpResponse;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(url);
			if (LoginActivity.cookies != null
					&& !LoginActivity.cookies.isEmpty()) {
				for (int i = 0; i < LoginActivity.cookies.size(); i++) {
					((AbstractHttpClient) httpClient).getCookieStore()
							.addCookie(LoginActivity.cookies.get(i));
				}
			} else {
				DebugReportOnLogcat.ln("None");
			}
			JSONStringer jsonStringer = new JSONStringer().object()
					.key("username").value(usrname).key("password")
					.value(passwrd).endObject();
			String str = jsonStringer.toString();
			// Only the username is logged, never the serialized body that holds the password.
			DebugReportOnLogcat.ln("username  " + usrname);
			StringEntity string = new StringEntity(str);
			string.setContentType("application/json");
			httpPost.setEntity(string);
			httpResponse = httpClient.execute(httpPost);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				InputStream instream = httpEntity.getContent();
				json = convertStreamToString(instream);
				List<Cookie> cookies = ((AbstractHttpClient) httpClient)
						.getCookieStore().getCookies();
				// Cookies set by this reply become the list that every later request copies into
				// its new client.
				if (cookies != null && cookies.size() > 0) {
					LoginActivity.cookies = cookies;
				}
				if (LoginActivity.cookies == null
						|| LoginActivity.cookies.isEmpty()) {
					Intent lgInt = new Intent(activity, LoginActivity.class);
					activity.startActivity(lgInt);
					activity.finish();
				}
				jObj = new JSONObject(json);
				if (json != null && json.contains("not logged")) {
					Intent lgInt = new Intent(activity, LoginActivity.class);
					activity.startActivity(lgInt);
					activity.finish();
				}

				instream.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}

	/**
	 * Reads line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n" and an
	 * empty stream gives "". The reader uses the platform default charset. The stream is closed in
	 * finally on every path, and if reading fails midway the text read so far is returned.
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

}
