/*
 * Sends actions to the tracking server, one HTTP request each, off the UI thread.
 */
package com.jallatix.android;

import com.adsmogo.informationflow.util.HttpHelper;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpGet;

public final class JallaTixTrackModule {

	static final String TRACK_URL = "http://track.jallatix.com/Track.ashx";

	private static final JallaTixTrackModule instance = new JallaTixTrackModule();

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static JallaTixTrackModule getInstance() {
		return instance;
	}

	/**
	 * Sends the action id and every parameter of the action as the query of one GET request.
	 */
	public void pushJallaTixAction(int actionId, JallaTixAction action) {
		final StringBuilder url = new StringBuilder(TRACK_URL).append("?action=").append(actionId);
		for (String key : action.params.keySet()) {
			url.append('&').append(key).append('=').append(URLEncoder.encode(String.valueOf(action.params.getString(key))));
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				new HttpHelper().execute(new HttpGet(url.toString()));
			}
		});
	}
}
