/*
 * Feeds push messages to a MessagingService built by Robolectric and checks the outcome: a message
 * with a title posts a notification that carries its data and opens LoginActivity; check_only and
 * read_config messages post none, and read_config also brings a CONFIG_READY broadcast; hidden
 * messages are broadcast as MSG_ON_RECEIVE, or kept until MSG_GET_SAVED asks for them when nobody
 * listens.
 */
package com.ixmeno.lib.exchange.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.ixmeno.lib.exchange.ExchangeTestBase;
import com.ixmeno.friends.ui.LoginActivity;
import com.ixmeno.lib.exchange.common.Intents;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushMessagesTest extends ExchangeTestBase {

	/** A null title makes a data-only message, with no notification part. */
	private static void receive(String sTitle, Map<String, String> aData) {
		Robolectric.buildService(MessagingService.class).create().get()
				.onMessageReceived(new RemoteMessage("srv", sTitle, sTitle == null ? null : "Body", aData));
		// Work posted to the main thread runs here, so notifications and broadcasts are in place
		// when receive returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) oApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void messageShowsNotificationOpeningPortal() {
		receive("Title", Map.of("k", "v"));
		assertEquals(1, notifications().size());
		Notification oNote = notifications().get(0);
		assertEquals("Title", String.valueOf(oNote.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Body", String.valueOf(oNote.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals("v", oNote.extras.getString("k"));
		// The intent saved in the notification's PendingIntent shows what a tap opens.
		Intent oOpen = shadowOf(oNote.contentIntent).getSavedIntent();
		assertEquals(LoginActivity.class.getName(), oOpen.getComponent().getClassName());
		// With CLEAR_TOP, an open LoginActivity is brought forward and the activities above it are
		// closed.
		assertTrue((oOpen.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		receive(null, Map.of("k", "data only"));
		// Still one notification, now carrying the new data, so the data-only message took the
		// first one's place.
		assertEquals(1, notifications().size());
		assertEquals("data only", notifications().get(0).extras.getString("k"));
	}

	@Test
	public void checkOnlyIsIgnoredAndReadConfigRefetches() {
		// Runs pending main-thread work before listening, so only broadcasts caused by the two
		// messages are counted.
		shadowOf(Looper.getMainLooper()).idle();
		listen(Intents.CONFIG_READY);
		receive("Title", Map.of("check_only", "1"));
		assertEquals(0, aGot.size());
		receive("Title", Map.of("read_config", "1"));
		// read_config gives exactly one CONFIG_READY broadcast, and neither message shows a
		// notification.
		assertEquals(1, aGot.size());
		assertEquals(0, notifications().size());
	}

	@Test
	public void hiddenMessageIsBroadcastOrKeptUntilAsked() throws Exception {
		listen(Intents.MSG_ON_RECEIVE);
		receive("Title", Map.of("hidden", "1", "cmd", "a"));
		assertEquals(1, aGot.size());
		assertEquals("a", aGot.get(0).getStringExtra("cmd"));
		// The sender and body travel as the message.from and message.body extras.
		assertEquals("srv", aGot.get(0).getStringExtra("message.from"));
		assertEquals("Body", aGot.get(0).getStringExtra("message.body"));

		unlisten();
		// No listener at this point, so the hidden message is kept until MSG_GET_SAVED sends it as
		// MSG_ON_RECEIVE.
		receive("Title", Map.of("hidden", "1", "cmd", "b"));
		listen(Intents.MSG_ON_RECEIVE);
		oApp.sendBroadcast(new Intent(Intents.MSG_GET_SAVED));
		waitFor("saved message", () -> aGot.size() == 2);
		assertEquals("b", aGot.get(1).getStringExtra("cmd"));
		assertEquals("srv", aGot.get(1).getStringExtra("message.from"));

		// a replayed message is not replayed again; a data-only one is kept too
		unlisten();
		receive("Title", Map.of("hidden", "1", "cmd", "c"));
		receive(null, Map.of("hidden", "1", "cmd", "d"));
		listen(Intents.MSG_ON_RECEIVE);
		oApp.sendBroadcast(new Intent(Intents.MSG_GET_SAVED));
		waitFor("later saved messages", () -> aGot.size() >= 4);
		// Exactly 4 shows that b was not sent again; c and d may come in either order, hence the
		// set.
		assertEquals(4, aGot.size());
		assertEquals(Set.of("c", "d"), Set.of(aGot.get(2).getStringExtra("cmd"), aGot.get(3).getStringExtra("cmd")));
		// Hidden messages never make a notification.
		assertEquals(0, notifications().size());
	}
}
