/*
 * Checks how the push token reaches the ping server: startup sends it, subscribes to the Common
 * topic and stores the send time as tsPushTokenSend. onTokenRefresh always broadcasts the token
 * locally but sends it again only after 30 minutes have passed. When no token exists,
 * GCMUtils.init sends nothing until one appears; the missing token is made by setting
 * FirebaseInstanceId's sToken field to null by reflection.
 */
package com.ixmeno.lib.exchange.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ixmeno.lib.exchange.ExchangeTestBase;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTokenTest extends ExchangeTestBase {

	/**
	 * Read once at construction; every check compares against this value.
	 */
	private final String sToken = FirebaseInstanceId.getInstance().getToken();
	private final SharedPreferences oPrefs = oApp.getSharedPreferences("common", Context.MODE_PRIVATE);

	/** The start's registration: on the ping server, and its time stored. */
	private void waitForStartToken() throws Exception {
		waitFor("token from start", () -> sToken.equals(oServer.getLastPushToken()) && oPrefs.getLong("tsPushTokenSend", -1) > 0);
		assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("Common"));
	}

	@Test
	public void tokenReachesPingServerAtMostEvery30Minutes() throws Exception {
		listen("push token");
		waitForStartToken();
		waitFor("local broadcast", () -> !aGot.isEmpty());
		assertEquals(sToken, aGot.get(0).getStringExtra("token"));

		oServer.reset();
		int nGot = aGot.size();
		// 29 minutes ago is inside the 30-minute window, so the refresh only broadcasts and the
		// server gets nothing.
		oPrefs.edit().putLong("tsPushTokenSend", System.currentTimeMillis() - 29 * 60000).commit();
		InstanceIDService oService = Robolectric.buildService(InstanceIDService.class).create().get();
		oService.onTokenRefresh();
		waitFor("broadcast of refreshed token", () -> aGot.size() > nGot);
		assertEquals(sToken, aGot.get(nGot).getStringExtra("token"));
		// reset cleared the last token, so null means nothing was sent.
		assertNull(oServer.getLastPushToken());

		long nBefore = System.currentTimeMillis();
		// 31 minutes ago is past the window, so the token is sent again and a new time at or after
		// nBefore is stored.
		oPrefs.edit().putLong("tsPushTokenSend", nBefore - 31 * 60000).commit();
		oService.onTokenRefresh();
		waitFor("token at server, time stored", () -> sToken.equals(oServer.getLastPushToken())
				&& oPrefs.getLong("tsPushTokenSend", 0) >= nBefore);
	}

	@Test
	public void initRetriesUntilTokenExists() throws Exception {
		waitForStartToken();
		oServer.reset();
		// With no stored time, the window cannot hold the next send back.
		oPrefs.edit().remove("tsPushTokenSend").commit();
		Field oField = FirebaseInstanceId.class.getDeclaredField("sToken");
		oField.setAccessible(true);
		try {
			oField.set(FirebaseInstanceId.getInstance(), null);
			GCMUtils.init();
			Thread.sleep(3500);
			// After 3.5 seconds without a token, nothing may have reached the server.
			assertNull(oServer.getLastPushToken());
		} finally {
			// Restored in finally so a failing check does not leave Firebase without a token; the
			// retry then finds it and sends it.
			oField.set(FirebaseInstanceId.getInstance(), sToken);
		}
		waitFor("token after retry", () -> sToken.equals(oServer.getLastPushToken()));
	}
}
