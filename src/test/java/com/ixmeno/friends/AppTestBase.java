/*
 * Robolectric base class for app tests. A FriendsServer is ensured once per test class. After
 * every test the ExchangeCommander executor is shut down, then the static instances and settings
 * of the app and the library are cleared by reflection, so they do not carry over. waitFor lets a
 * test run main-looper work while polling for a condition.
 */
package com.ixmeno.friends;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixmeno.friends.server.FriendsServer;
import com.ixmeno.lib.exchange.common.ExchangeCommander;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app in its host against the server stand-in. Robolectric gives each test a fresh
 * Application, files and preferences, but the app's static singletons live on: they are reset
 * after each test, so the next test's app starts as on a new phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static FriendsServer oServer;

	@BeforeClass
	public static void startServer() {
		// ensureStarted runs once per test class and returns the same server object across
		// classes.
		oServer = FriendsServer.ensureStarted();
	}

	@After
	public void resetStatics() throws Exception {
		// leftover tasks (a ping, a sync) would run into the next test's app
		killCommander();
		// LocalBroadcastManager keeps its instance, with the old context and receivers, in this
		// static field.
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		for (String sDb : new String[] {"DBForms", "DBQuestions", "DBFormThemes", "DBFormReplies"}) {
			Class<?> oClass = Class.forName("com.ixmeno.friends.db." + sDb);
			Object oAdapter = getStatic(oClass, "oAdapter");
			// Closed before the reference is dropped, so the old database file is released.
			if (oAdapter != null) ((com.ixmeno.friends.db.DBBase) oAdapter).close();
			setStatic(oClass, "oAdapter", null);
		}
		setStatic(com.ixmeno.friends.utils.SettingsFriends.class, "oPrefs", null);
		setStatic(ExchangeCommander.class, "oPassport", null);
		// Cleared to an empty string, as on a new install.
		setStatic(com.ixmeno.lib.exchange.SettingsExchange.class, "IDENT_APP", "");
		setStatic(com.ixmeno.lib.exchange.SettingsExchange.class, "bExtPingMode", false);
		setStatic(com.ixmeno.lib.exchange.ExchangeLib.class, "oPrefs", null);
		setStatic(com.ixmeno.lib.exchange.ProtoBaseApplication.class, "oCache", null);
		setStatic(com.ixmeno.lib.exchange.common.ConfigStore.class, "oSelf", null);
		setStatic(com.ixmeno.lib.exchange.common.ConfigStore.class, "oJson", null);
		setStatic(Class.forName("com.ixmeno.lib.exchange.gcm.MessagingService$MessagingDB"), "oSelf", null);
	}

	protected static void killCommander() throws Exception {
		Field oField = ExchangeCommander.class.getDeclaredField("oExecutor");
		oField.setAccessible(true);
		ScheduledExecutorService oExecutor = (ScheduledExecutorService) oField.get(null);
		// Cleared before shutting down, so the field never points at a terminated executor.
		oField.set(null, null);
		if (oExecutor != null) {
			// shutdownNow interrupts running tasks; waits up to 15 s for them to end.
			oExecutor.shutdownNow();
			oExecutor.awaitTermination(15, TimeUnit.SECONDS);
		}
	}

	protected static Object getStatic(Class<?> oClass, String sName) throws Exception {
		Field oField = oClass.getDeclaredField(sName);
		oField.setAccessible(true);
		return oField.get(null);
	}

	protected static void setStatic(Class<?> oClass, String sName, Object oValue) throws Exception {
		Field oField = oClass.getDeclaredField(sName);
		oField.setAccessible(true);
		oField.set(null, oValue);
	}

	/**
	 * Waits for the app's background work (ExchangeCommander, UICommander) while running what it
	 * posts to the main looper, until the condition holds; fails after 15 s.
	 */
	protected static void waitFor(String sWhat, Callable<Boolean> oCondition) throws Exception {
		long nEnd = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < nEnd) {
			// idle runs everything posted to the main looper so far, so callbacks posted from
			// background threads run before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(oCondition.call())) return;
			// Polls every 20 ms until the 15 s deadline.
			Thread.sleep(20);
		}
		fail("timed out waiting for " + sWhat);
	}
}
