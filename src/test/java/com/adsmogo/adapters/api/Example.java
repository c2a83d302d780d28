/*
 * Runs the library end to end against StubServer and prints what each ad path produced, with no
 * assertions. A video ad and a web ad are opened through AdInstance. A Baidu interstitial is then
 * driven through AdsMogoInterstitialCore and BaiDuApiAdapter, and finally an audience record is
 * sent. StubServer.start comes first because every later request and await depends on it.
 */
package com.adsmogo.adapters.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.adsmogo.audience.AudienceSender;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoInterstitialCore;
import com.adsmogo.model.obj.Ration;
import com.jallatix.android.AdInstance;
import com.jallatix.android.JallaTixActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/**
 * The library as an app uses it, against the stand-in servers: run with mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * Every open call shares this one host activity and consumes the intent it recorded through
	 * getNextStartedActivity.
	 */
	private final Activity app = Robolectric.buildActivity(Activity.class).setup().get();

	/** Starts an ad through AdInstance and returns the view that its activity shows. */
	private Object open(String type, String lpg) {
		final Bundle extras = new Bundle();
		extras.putString("type", type);
		extras.putString("lpg", lpg);
		new AdInstance(null).start(app, extras);
		final JallaTixActivity ad = Robolectric.buildActivity(JallaTixActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().get();
		// The activity's own view is the first child of the content frame.
		return ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void run() throws Exception {
		StubServer.start();
		// For a video ad that view is a container whose first child is the VideoView.
		final VideoView video = (VideoView) ((ViewGroup) open("vad", "http://mobads.baidu.com/ad.mp4")).getChildAt(0);
		System.out.println("video ad: " + (video.isPlaying() ? "playing " : "stopped ") + shadowOf(video).getVideoPath());
		final WebView page = (WebView) open("web", "http://mobads.baidu.com/landing.html");
		System.out.println("web ad page: " + shadowOf(page).getLastLoadedUrl());

		final Ration ration = new Ration();
		// The AppID in this key is the value the later await looks for in the ad request.
		ration.key = "{\"AppID\":\"example\",\"AppSEC\":\"secret\"}";
		final AdsMogoInterstitialCore core = new AdsMogoInterstitialCore(app, new AdsMogoConfigCenter(128));
		final BaiDuApiAdapter adapter = new BaiDuApiAdapter(core, ration);
		core.start(adapter);
		// Polls until the adapter has built its WebView, idling the main looper each round so
		// tasks posted to it run; the loop has no time limit.
		while (adapter.webView == null) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Robolectric's WebView loads nothing: the host says that the ad's page has finished.
		shadowOf(adapter.webView).getWebViewClient().onPageFinished(adapter.webView, null);
		System.out.println("Baidu ad shown: " + ShadowDialog.getLatestDialog().isShowing() + ", from "
				+ StubServer.await("appid=example"));

		new AudienceSender(app, "example").sendAudience();
		System.out.println("audience record received: " + StubServer.await("Audiance.ashx?aid=example"));
	}
}
