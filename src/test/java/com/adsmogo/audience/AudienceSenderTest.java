/*
 * Checks that AudienceSender sends an audience request to StubServer and logs the HTTP status
 * under the SDK's log tag: 200 when the server answers, -1 when it is down.
 */
package com.adsmogo.audience;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudienceSenderTest {

	@Before
	public void startStub() throws Exception {
		StubServer.start();
	}

	private static void send(String appId) {
		new AudienceSender(Robolectric.buildActivity(Activity.class).setup().get(), appId).sendAudience();
	}

	@Test
	public void sendsRecord() throws Exception {
		send("app-42");
		final String request = StubServer.await("aid=app-42");
		// The record must go to Audiance.ashx on one of three cfg.adsmogo hosts, with aid as the
		// first parameter and more parameters after it.
		assertTrue(request, request.matches("cfg\\.adsmogo\\.(com|net|mobi)/Audiance\\.ashx\\?aid=app-42&.*"));
		assertTrue(request, request.contains("&pn=com.jallatix.android&uv=1.0&uc=1&"));
		assertTrue(ShadowLog.getLogsForTag("AdsMOGO SDK").toString().contains("status code-->200"));
	}

	@Test
	public void unreachableServerIsLogged() throws Exception {
		StubServer.stop();
		try {
			send("app-43");
		} finally {
			// Restarted in finally so later tests find the server running even if send throws.
			StubServer.start();
		}
		assertTrue(ShadowLog.getLogsForTag("AdsMOGO SDK").toString().contains("status code-->-1"));
	}
}
