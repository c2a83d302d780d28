/*
 * Runs downloads for the ad activity. Action 5 downloads the "lpg" image off the UI thread and
 * saves it in the app's pictures folder under the URL's file name.
 */
package com.jallatix.android;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Handles start commands that carry an "ExtraData" bundle. For action 5 it fetches the "lpg" URL
 * on a new thread and writes the bytes to the app's external pictures directory, named after the
 * URL's last path segment. It then stops itself for that start id. A missing bundle or any other
 * action does nothing, and START_NOT_STICKY keeps the system from restarting the service after it
 * is killed.
 */
public class JallaTixApkService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final Bundle data = intent == null ? null : intent.getBundleExtra("ExtraData");
		if (data != null && data.getInt("action") == 5) {
			final String url = data.getString("lpg");
			new Thread(new Runnable() {
				@Override
				public void run() {
					saveImage(url);
					// stopSelf(startId) stops the service only when no later start has arrived, so
					// a newer download is not cut short.
					stopSelf(startId);
				}
			}).start();
		}
		return START_NOT_STICKY;
	}

	private void saveImage(String url) {
		final DefaultHttpClient client = new DefaultHttpClient();
		try {
			final byte[] image = EntityUtils.toByteArray(client.execute(new HttpGet(url)).getEntity());
			// The method can return null when external storage is unavailable; the exception that
			// follows is caught and logged below.
			final File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			dir.mkdirs();
			// An existing file with the same name is overwritten.
			final OutputStream out = new FileOutputStream(new File(dir, Uri.parse(url).getLastPathSegment()));
			try {
				out.write(image);
			} finally {
				// The stream is closed even when write throws.
				out.close();
			}
		} catch (Exception e) {
			Log.e("JallaTix", "image download failed: " + url, e);
		} finally {
			// Runs on every path, so the client's connections are released.
			client.getConnectionManager().shutdown();
		}
	}
}
