/*
 * Drives JallaTixActivity the way an app does: AdInstance.start records an intent on a host
 * activity, and Robolectric builds the activity from that intent. Video tests move the VideoView's
 * shadow by hand through its duration, seeks, completion and error, then read the countdown text
 * and the tracking requests that StubServer recorded. Web tests check the loaded page, the options
 * and context menus, the image download service and full-screen page video. The last test checks
 * the listener callbacks and the static adRegistry entry that ties an intent back to its
 * AdInstance.
 */
package com.jallatix.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JallaTixActivityTest {

	private static final String PAGE = "http://mobads.baidu.com/landing.html";

	@Before
	public void startStub() throws Exception {
		// start returns at once when the server is already running, so calling it before each test
		// costs nothing.
		StubServer.start();
	}

	/** Starts the ad as an app does, through AdInstance, and runs the activity it asked for. */
	private static ActivityController<JallaTixActivity> launch(AdInstance ad, String... extras) {
		final Bundle bundle = new Bundle();
		// Extras come as key/value pairs; an odd count makes extras[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) {
			bundle.putString(extras[i], extras[i + 1]);
		}
		// A fresh host per launch keeps getNextStartedActivity from returning an intent left over
		// from another launch.
		final Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		ad.start(app, bundle);
		return Robolectric.buildActivity(JallaTixActivity.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	private static ActivityController<JallaTixActivity> video(String token) {
		// pid, adid, adgroupid and token come back in the tracking requests as pid, AdID,
		// AdGroupID and Token, which completedVideoIsReported checks.
		return launch(new AdInstance(null), "type", "vad", "lpg", "http://mobads.baidu.com/ad.mp4", "pid", "p1",
				"adid", "a1", "adgroupid", "g1", "token", token);
	}

	private static TextView countdown(JallaTixActivity activity) {
		// The countdown TextView sits beside the VideoView as the second child of their shared
		// parent.
		return (TextView) ((ViewGroup) activity.videoView.getParent()).getChildAt(1);
	}

	/** Lets the timer tick and runs what it posted. */
	private static void tick() throws InterruptedException {
		Thread.sleep(700);
		shadowOf(getMainLooper()).idle();
	}

	private static void back(JallaTixActivity activity) {
		// onKeyDown is called directly, and the looper is idled so the dialog or finish it causes
		// has taken effect before the caller checks.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(getMainLooper()).idle();
	}

	private static WebView webView(JallaTixActivity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void videoAdPlaysWithCountdown() throws Exception {
		final JallaTixActivity activity = video("t-play").get();
		final ShadowVideoView video = shadowOf(activity.videoView);
		assertEquals("http://mobads.baidu.com/ad.mp4", video.getVideoPath());
		assertTrue(activity.videoView.isPlaying());
		// 30500 ms long and at 10200 ms leaves 20300 ms, so the countdown shows 20 whole seconds.
		video.setDuration(30500);
		activity.videoView.seekTo(10200);
		tick();
		assertEquals("20 秒", countdown(activity).getText().toString());
		// Seeking past the 30500 ms end must show 0, not a negative count.
		activity.videoView.seekTo(31000);
		tick();
		assertEquals("0 秒", countdown(activity).getText().toString());
		final RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// For a video ad, menu items 0 and 1 must both be handled and return true.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(0)));
		assertTrue(activity.onOptionsItemSelected(menu.findItem(1)));
	}

	@Test
	public void completedVideoIsReported() throws Exception {
		final JallaTixActivity activity = video("t-done").get();
		shadowOf(activity.videoView).setDuration(30000);
		// At 29000 of 30000 ms the report carries ct=29 and wt=30, in whole seconds.
		activity.videoView.seekTo(29000);
		shadowOf(activity.videoView).getOnCompletionListener().onCompletion(null);
		// Completion sends two tracking requests, action 2009 with the play times and action 2010
		// with EventType=2; both carry the ad's ids.
		final String request = StubServer.await("Token=t-done");
		assertTrue(request, request.startsWith("track.jallatix.com/Track.ashx?action=2009&"));
		for (String param : Arrays.asList("AdGroupID=g1", "AdID=a1", "ve=2", "ct=29", "wt=30", "pid=p1")) {
			assertTrue(request, request.contains(param));
		}
		final String event = StubServer.await("EventType=2");
		assertNotNull(event);
		assertTrue(event, event.startsWith("track.jallatix.com/Track.ashx?action=2010&"));
		for (String param : Arrays.asList("Token=t-done", "AdID=a1", "AdGroupID=g1", "PublisherID=p1")) {
			assertTrue(event, event.contains(param));
		}
	}

	@Test
	public void errorStopsTimerAndReport() throws Exception {
		final JallaTixActivity activity = video("t-error").get();
		shadowOf(activity.videoView).setDuration(30000);
		// An error followed by completion must freeze the countdown and send no report.
		shadowOf(activity.videoView).getOnErrorListener().onError(null, 1, 0);
		shadowOf(activity.videoView).getOnCompletionListener().onCompletion(null);
		shadowOf(getMainLooper()).idle();
		final String shown = countdown(activity).getText().toString();
		activity.videoView.seekTo(20000);
		tick();
		assertEquals(shown, countdown(activity).getText().toString());
		// The list is read directly, since await would wait its full ten seconds for a request
		// that must never come.
		assertFalse(StubServer.requests.toString().contains("Token=t-error"));
	}

	@Test
	public void backAsksBeforeCancelling() {
		final JallaTixActivity activity = video("t-back").get();
		activity.videoView.seekTo(12000);
		// The first back pauses playback and asks with a dialog instead of leaving; the negative
		// button resumes at the same 12000 ms.
		back(activity);
		assertFalse(activity.videoView.isPlaying());
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(activity.videoView.isPlaying());
		assertEquals(12000, activity.videoView.getCurrentPosition());

		shadowOf(activity.videoView).getOnCompletionListener().onCompletion(null);
		// Once the video has completed, back stops it and finishes the activity.
		back(activity);
		assertEquals(ShadowVideoView.STOP, shadowOf(activity.videoView).getCurrentVideoState());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelResumesAndStopFinishes() {
		final JallaTixActivity activity = video("t-dialog").get();
		activity.videoView.seekTo(5000);
		back(activity);
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Cancelling the dialog acts like the negative button: playback resumes at 5000 ms.
		dialog.cancel();
		shadowOf(getMainLooper()).idle();
		assertTrue(activity.videoView.isPlaying());
		assertEquals(5000, activity.videoView.getCurrentPosition());

		back(activity);
		// The positive button is pressed on the dialog fetched before the cancel, so the second
		// back must show that same dialog again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(ShadowVideoView.STOP, shadowOf(activity.videoView).getCurrentVideoState());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void positionAndDialogSurvive() {
		final ActivityController<JallaTixActivity> controller = video("t-state");
		JallaTixActivity activity = controller.get();
		activity.videoView.seekTo(7000);
		// Pausing the activity stops playback, and resuming restarts it at the 7000 ms position.
		controller.pause();
		assertFalse(activity.videoView.isPlaying());
		controller.resume();
		assertTrue(activity.videoView.isPlaying());
		assertEquals(7000, activity.videoView.getCurrentPosition());

		activity.videoView.seekTo(12000);
		back(activity);
		final Bundle state = new Bundle();
		// State is saved while the back dialog has the video paused at 12000 ms; the rebuilt
		// activity is only created, not started or resumed, and must keep that position without
		// playing.
		controller.saveInstanceState(state).destroy();
		activity = Robolectric.buildActivity(JallaTixActivity.class, activity.getIntent()).create(state).get();
		assertEquals(12000, activity.videoView.getCurrentPosition());
		assertFalse(activity.videoView.isPlaying());
	}

	@Test
	public void orientationFollowsExtra() {
		// The orientation extra maps "1" to sensor portrait, "2" to sensor landscape and "3" to
		// unspecified.
		final String[] orientations = { "1", "2", "3" };
		final int[] expected = new int[3];
		for (int i = 0; i < 3; i++) {
			expected[i] = launch(new AdInstance(null), "type", "web", "lpg", PAGE, "orientation", orientations[i]).get()
					.getRequestedOrientation();
		}
		assertArrayEquals(new int[] { ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }, expected);
	}

	@Test
	public void webAdShowsPageAndMenu() {
		final JallaTixActivity activity = launch(new AdInstance(null), "type", "web", "lpg", PAGE).get();
		assertEquals(PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
		final RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// The web ad's options menu has three titled items, each with an icon; item 2 finishes the
		// activity.
		final String[] titles = { "后退", "前进", "关闭" };
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], menu.getItem(i).getTitle());
			assertNotNull(menu.getItem(i).getIcon());
		}
		activity.onOptionsItemSelected(menu.findItem(2));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void savedImageIsDownloaded() throws Exception {
		final JallaTixActivity activity = launch(new AdInstance(null), "type", "web", "lpg", PAGE).get();
		final WebView web = webView(activity);
		// A long press on this image makes the context menu offer one save item, at index 0, which
		// starts a download service.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
				"http://mobads.baidu.com/ad.png"));
		final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, web, null);
		assertEquals("保存图片", menu.getItem(0).getTitle());
		menu.performIdentifierAction(0, 0);

		final Intent service = shadowOf(activity).getNextStartedService();
		// Robolectric only records started services, so the service is built and given its start
		// command by hand.
		Robolectric.buildService(JallaTixApkService.class, service).create().startCommand(0, 1);
		// The file is named after the URL's last segment; StubServer answers /ad.png with
		// stubs/ad.png, so the two files must match byte for byte.
		final File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ad.png");
		final byte[] image = Files.readAllBytes(Paths.get("stubs/ad.png"));
		// Waits up to 500 × 10 ms, five seconds, for the download to reach full length.
		for (int i = 0; i < 500 && saved.length() < image.length; i++) {
			Thread.sleep(10);
		}
		assertArrayEquals(image, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void pageVideoClosesOnBackAndPause() {
		final ActivityController<JallaTixActivity> controller = launch(new AdInstance(null), "type", "web", "lpg", PAGE);
		final WebChromeClient chrome = shadowOf(webView(controller.get())).getWebChromeClient();
		final List<View> hidden = new ArrayList<View>();
		// Two page videos are shown in turn; back closes the first and pausing the activity closes
		// the second, and each close must detach the view and call its callback.
		for (int i = 0; i < 2; i++) {
			final View custom = new View(controller.get());
			chrome.onShowCustomView(custom, new WebChromeClient.CustomViewCallback() {
				public void onCustomViewHidden() {
					hidden.add(custom);
				}
			});
			assertNotNull(custom.getParent());
			if (i == 0) {
				back(controller.get());
			} else {
				controller.pause();
			}
			assertNull(custom.getParent());
		}
		assertEquals(2, hidden.size());
	}

	@Test
	public void listenerToldAndEntryRemoved() {
		final List<String> events = new ArrayList<String>();
		final AdInstance ad = new AdInstance(new AdInstance.Listener() {
			public void onAdActivityCreate(AdInstance adInstance) {
				events.add("create");
			}

			public void onAdActivityDestroy(AdInstance adInstance) {
				events.add("destroy");
			}
		});
		final ActivityController<JallaTixActivity> controller = launch(ad, "type", "web", "lpg", PAGE);
		// EXTRA_ADVIEW_ID keys adRegistry, which maps the intent back to the AdInstance that
		// started it.
		final int id = controller.get().getIntent().getIntExtra(JallaTixActivity.EXTRA_ADVIEW_ID, 0);
		assertSame(ad, JallaTixActivity.adRegistry.get(id));
		assertEquals(Arrays.asList("create"), events);
		// Destroying the activity must tell the listener and remove the registry entry.
		controller.destroy();
		assertEquals(Arrays.asList("create", "destroy"), events);
		assertFalse(JallaTixActivity.adRegistry.containsKey(id));
	}
}
