/*
 * Fetches a whole HTTP reply body into memory. Each call uses a new client that carries the
 * cookies LoginActivity keeps.
 */
package com.pelnerex.viewer.gif;

import com.pelnerex.viewer.activities.LoginActivity;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ByteArrayHttpClient {

	/**
	 * GETs url with the session cookies, like every other request. Returns the body, or null when
	 * the reply is not 200 or the request fails.
	 */
	public static byte[] get(String url) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// With no stored cookies the request is still sent, just without them; only a log line
		// marks the case.
		if (LoginActivity.cookies != null && !LoginActivity.cookies.isEmpty()) {
			for (int i = 0; i < LoginActivity.cookies.size(); i++) {
				httpclient.getCookieStore().addCookie(LoginActivity.cookies.get(i));
			}
		} else {
			DebugReportOnLogcat.ln("None");
		}
		try {
			HttpResponse res = httpclient.execute(new HttpGet(URI.create(url)));
			// Any status other than 200, 401 included, gives null, so a caller cannot tell a
			// refusal from a network failure.
			if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				DebugReportOnLogcat.ln(" response code:: " + res.getStatusLine().getStatusCode() + " " + url);
				return null;
			}
			// The whole body is buffered in memory before it is returned.
			return IOUtils.toByteArray(res.getEntity().getContent());
		} catch (IOException e) {
			DebugReportOnLogcat.e(e);
		}
		return null;
	}
}
