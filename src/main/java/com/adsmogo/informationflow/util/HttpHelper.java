/*
 * Executes a GET with a new client and reads and discards the response body. Returns the HTTP
 * status code, or ERROR when the request throws, logging the URL and the exception.
 */
package com.adsmogo.informationflow.util;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Runs a request and answers its status code.
 */
public class HttpHelper {

	/**
	 * Returned when the server can't be reached.
	 */
	public static final int ERROR = -1;

	public int execute(HttpGet request) {
		final DefaultHttpClient client = new DefaultHttpClient();
		try {
			final HttpResponse response = client.execute(request);
			// The body is read fully and thrown away; only the status code matters to callers.
			EntityUtils.consume(response.getEntity());
			return response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			L.e("AdsMOGO SDK", "request failed: " + request.getURI() + ": " + e);
			return ERROR;
		} finally {
			// Runs on success and on failure alike, so the client made for each call is always
			// shut down.
			client.getConnectionManager().shutdown();
		}
	}
}
