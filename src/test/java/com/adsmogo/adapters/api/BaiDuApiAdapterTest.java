/*
 * Drives BaiDuApiAdapter through an AdsMogoInterstitialCore under Robolectric, with a local stub
 * server that records requests. Results are checked through the core's log messages, started
 * activities, dialogs and recorded requests. Helpers build an adapter on a fresh activity and
 * core, start it, and wait by idling the main looper in 10 ms steps. The tests cover the ad
 * request, showing the ad with its follow-up requests kept off the UI thread, clicks, closing,
 * failures, the timeout timer and parsing.
 */
package com.adsmogo.adapters.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adsmogo.adview.AdsMogoWebView;
import com.adsmogo.controller.ClickAdapterRegistry;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoInterstitialCore;
import com.adsmogo.model.obj.Baidu;
import com.adsmogo.model.obj.Ration;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BaiDuApiAdapterTest {

	private Activity activity;
	private AdsMogoInterstitialCore core;

	@Before
	public void startStub() throws Exception {
		StubServer.start();
		// Clearing the recorded requests keeps a previous test's traffic from satisfying this
		// test's checks.
		StubServer.requests.clear();
	}

	private BaiDuApiAdapter adapter(int adType, String key, String name) {
		// Each call makes a new activity and core and stores them in the fields, so later
		// assertions see the latest pair.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		core = new AdsMogoInterstitialCore(activity, new AdsMogoConfigCenter(adType));
		final Ration ration = new Ration();
		ration.key = key;
		ration.name = name;
		return new BaiDuApiAdapter(core, ration);
	}

	/** Runs the UI thread until the core has logged the message that many times. */
	private static boolean logged(String message, int times) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds, before giving up.
		for (int i = 0; i < 500; i++) {
			shadowOf(getMainLooper()).idle();
			int found = 0;
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdsMOGO SDK")) {
				found += item.msg.equals(message) ? 1 : 0;
			}
			// The count must match exactly: with times 0 the check passes at once, and a count
			// above times keeps failing until the loop ends.
			if (found == times) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	/** Starts the adapter through the core and waits for the ad's page to be made. */
	private BaiDuApiAdapter loaded(String appId, String name) throws InterruptedException {
		final BaiDuApiAdapter adapter = adapter(128, "{\"AppID\":\"" + appId + "\",\"AppSEC\":\"sec1\"}", name);
		core.start(adapter);
		// The adapter creates its webView later, so polling stops once it exists or after 500
		// tries.
		for (int i = 0; i < 500 && adapter.webView == null; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		return adapter;
	}

	/** Starts the adapter through the core and finishes loading the ad's page. */
	private BaiDuApiAdapter shown(String appId, String name) throws InterruptedException {
		final BaiDuApiAdapter adapter = loaded(appId, name);
		// Robolectric's web view loads no page, so the client's onPageFinished is called directly
		// to move the adapter on.
		shadowOf(adapter.webView).getWebViewClient().onPageFinished(adapter.webView, null);
		return adapter;
	}

	@Test
	public void requestsAdAndTellsReady() throws Exception {
		// With a null ration name, the ready message carries "补余" as the source name.
		shown("app-request", null);
		final String request = StubServer.await("appid=app-request");
		assertTrue(request, request.startsWith("mobads.baidu.com/cpro/ui/mads.php?"));
		// AppSEC "sec1" becomes the q value "sec1_cpr", and the interstitial size 300 by 250 goes
		// in as w and h.
		assertTrue(request, request.contains("q=sec1_cpr&appid=app-request&w=300&h=250&prod=int"));
		assertTrue(request, request.contains("&pk=com.jallatix.android&"));
		assertTrue(logged("interstitial ready: 补余", 1));
	}

	@Test
	public void showsAdInDialogAndPings() throws Exception {
		final BaiDuApiAdapter adapter = loaded("app-show", "百度");
		final CountDownLatch pingsMayRun = new CountDownLatch(1);
		// This task blocks the single-threaded scheduler until it is released. Requests queued
		// behind it cannot run yet, so a "mon?ev=s" request seen before the release would have
		// come from another thread, such as the UI thread.
		core.getScheduler().schedule(new Runnable() {
			public void run() {
				try {
					pingsMayRun.await();
				} catch (InterruptedException e) {
				}
			}
		}, 0, TimeUnit.SECONDS);
		shadowOf(adapter.webView).getWebViewClient().onPageFinished(adapter.webView, null);
		// On success the core logs the ad type that the adapter reports, here 44.
		assertTrue(logged("interstitial shown, type 44", 1));
		assertFalse("pinged on the UI thread", StubServer.requests.toString().contains("mon?ev=s"));
		pingsMayRun.countDown();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		final float density = activity.getResources().getDisplayMetrics().density;
		// 300 by 250 dp is converted with the screen density; at density 1.5 that would be 450 by
		// 375 pixels.
		assertEquals((int) (300 * density), adapter.webView.getLayoutParams().width);
		assertEquals((int) (250 * density), adapter.webView.getLayoutParams().height);
		assertNotNull(StubServer.await("mobads-logs.baidu.com/clk?id=1&v=mgKGg1D8nafb&extra2="));
		assertNotNull(StubServer.await("mobads-logs.baidu.com/mon?ev=s"));
	}

	@Test
	public void clickOpensPageAndCounts() throws Exception {
		final BaiDuApiAdapter adapter = shown("app-click", "百度");
		final String link = "http://mobads.baidu.com/landing.html";
		// Overriding the link should start AdsMogoWebView rather than navigate inside the ad's own
		// view.
		shadowOf(adapter.webView).getWebViewClient().shouldOverrideUrlLoading(adapter.webView, link);
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdsMogoWebView.class.getName(), intent.getComponent().getClassName());
		final AdsMogoWebView page = Robolectric.buildActivity(AdsMogoWebView.class, intent).setup().get();
		final WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(link, shadowOf(web).getLastLoadedUrl());
		// onPageFinished is called twice but only one click is counted: the registry entry is
		// removed on the first call, so the second call finds no adapter.
		shadowOf(web).getWebViewClient().onPageFinished(web, link);
		shadowOf(web).getWebViewClient().onPageFinished(web, link);
		assertTrue(logged("clicks of 百度: 1", 1));
		assertTrue(ClickAdapterRegistry.getAdapters().isEmpty());
		assertNotNull(StubServer.await("mobads-logs.baidu.com/mon?ev=c"));
	}

	@Test
	public void closingTellsCore() throws Exception {
		shown("app-close", "百度");
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// Back dismisses the dialog, which runs the same dismiss listener as the close button.
		dialog.onBackPressed();
		assertTrue(logged("interstitial closed", 1));
	}

	@Test
	public void failuresReachCore() throws Exception {
		final String key = "{\"AppID\":\"a\",\"AppSEC\":\"s\"}";
		// Each case should add one failure log. The cases are: ad type 1 instead of 128, a key
		// without AppSEC, an unreachable host, and a stub page that answers with no ad. The third
		// column, when set, overrides the request URL format.
		final String[][] cases = { { "1", key, null }, { "128", "{\"AppID\":\"a\"}", null },
				{ "128", key, "http://unreachable.invalid/?%s" }, { "128", key, "http://mobads.baidu.com/empty?%s" } };
		for (int i = 0; i < cases.length; i++) {
			final BaiDuApiAdapter adapter = adapter(Integer.parseInt(cases[i][0]), cases[i][1], null);
			if (cases[i][2] != null) {
				adapter.adUrlFormat = cases[i][2];
			}
			core.start(adapter);
			// Failure logs pile up across cases because the log is never cleared, so case i
			// expects i + 1 of them.
			assertTrue("case " + i, logged("interstitial failed", i + 1));
		}
	}

	@Test
	public void timerFiresUnlessShutDown() throws Exception {
		final BaiDuApiAdapter adapter = adapter(128, "{}", null);
		// The timer path's fields are set directly instead of through core.start, so no ad request
		// is made.
		adapter.activity = activity;
		adapter.adsMogoCoreListener = core;
		adapter.startTimer(1000);
		// At 999 ms the timer has not fired; the final millisecond runs requestTimeOut, which
		// reaches the core as a failure.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
		assertTrue(logged("interstitial failed", 0));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(logged("interstitial failed", 1));

		adapter.adsMogoCoreListener = core;
		adapter.startTimer(1000);
		// Shutting down right after restarting removes the pending run, so the count is still 1
		// after 2000 ms.
		adapter.shoutdownTimer();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(logged("interstitial failed", 1));
	}

	@Test
	public void parsesAppAdAndMissingMon() {
		final BaiDuApiAdapter adapter = adapter(128, "{}", null);
		// An ad with an app name and a "mon" object fills appName, monS and monC.
		final Baidu app = adapter.parseBaiduAd("{\"ad\":[{\"type\":\"text\",\"act\":2,\"curl\":\"c\",\"w_picurl\":\"p\","
				+ "\"clklogurl\":\"l\",\"appname\":\"游戏\",\"mon\":{\"s\":\"ms\",\"c\":\"mc\"}}]}");
		assertEquals("游戏", app.getAppName());
		assertEquals("ms", app.getMonS());
		assertEquals("mc", app.getMonC());
		final Baidu plain = adapter.parseBaiduAd("{\"ad\":[{\"type\":\"image\",\"act\":1,\"curl\":\"c\",\"w_picurl\":\"p\","
				+ "\"clklogurl\":\"l\"}]}");
		// Without those fields their getters return null, while w_picurl still maps to picurl.
		assertEquals("p", plain.getPicurl());
		assertNull(plain.getAppName());
		assertNull(plain.getMonS());
	}
}
