/*
 * Tests of ExchangeLib's ping. The first start sends a passport to the test server. Install time
 * and extended-ping mode go into the "common" preferences, and the time of the last successful
 * ping into "exchange" under "last". Ping interval and retries are checked against a local
 * HttpServer that fails plain pings with given codes. The extended pinger's schedule is read from
 * ExchangeCommander's executor queue. Cohort labels and install-referrer parsing are checked too,
 * and stopPingServer ends the commander and the server after each test.
 */
package com.ixmeno.lib.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Servers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.TimeZone;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class PingTest extends ExchangeTestBase {

	/**
	 * Durations in milliseconds.
	 */
	private static final long MIN = 60000, HOUR = 60 * MIN, DAY = 24 * HOUR;

	private final SharedPreferences oCommon = oApp.getSharedPreferences("common", Context.MODE_PRIVATE);
	private final SharedPreferences oExchange = oApp.getSharedPreferences("exchange", Context.MODE_PRIVATE);
	private HttpServer oPingServer;

	@After
	public void stopPingServer() throws Exception {
		killCommander();
		if (oPingServer != null)
			oPingServer.stop(0);
	}

	/** Answers plain pings (no messages) with these codes, then 200. */
	private Servers pingServer(AtomicInteger nPings, int... aCodes) throws Exception {
		oPingServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		oPingServer.createContext("/", ex -> {
			boolean isPlain = !new String(ex.getRequestBody().readAllBytes(), "UTF-8").contains("\"messages\"");
			int n = isPlain ? nPings.getAndIncrement() : aCodes.length;
			ex.sendResponseHeaders(n < aCodes.length ? aCodes[n] : 200, -1);
			ex.close();
		});
		oPingServer.start();
		return new Servers("http", "127.0.0.1", oPingServer.getAddress().getPort(), "ping");
	}

	/** A new start of the process with this last successful ping. */
	private void restartWithLastPing(long nLast) throws Exception {
		// commit writes synchronously, so init reads the new value.
		oExchange.edit().putLong("last", nLast).commit();
		ExchangeLib.init(oApp, null, null, null, null, null);
	}

	@Test
	public void firstStartPingsWithPassport() throws Exception {
		waitFor("first ping", () -> oExchange.getLong("last", 0) > 0);
		JSONObject oPassport = oServer.getLastPassport();
		// Each "key=value" entry is rebuilt as "key=" plus the passport's field. For example,
		// "app=friends" must equal "app=" + passport.get("app").
		for (String s : "app=friends plid=android vendor=ixmeno edition=main ver=1.0 verid=1 as=13f57a46d4ea9225bd4b2d7c716c9a8b".split(" "))
			assertEquals(s, s.replaceAll("=.*", "=") + oPassport.get(s.replaceAll("=.*", "")));
		// The screen field is width*height*32.
		assertTrue(oPassport.getString("screen").matches("\\d+\\*\\d+\\*32"));
		// tz is the raw offset in whole hours, rounded by integer division.
		assertEquals(TimeZone.getDefault().getRawOffset() / HOUR, oPassport.getInt("tz"));

		assertTrue(System.currentTimeMillis() - oCommon.getLong("installed", 0) < MIN);
		assertTrue(SettingsExchange.getExtentedPingMode());
		assertTrue(oCommon.getBoolean("ext_ping", false));
		assertEquals("day0", SettingsExchange.getUserCohort());

		Location oLocation = new Location(LocationManager.GPS_PROVIDER);
		oLocation.setLatitude(55.75);
		oLocation.setLongitude(37.62);
		oLocation.setTime(System.currentTimeMillis());
		// A simulated GPS fix, delivered once the main looper idles. The next ping carries the
		// latitude as y and the longitude as x.
		shadowOf((LocationManager) oApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(oLocation);
		shadowOf(Looper.getMainLooper()).idle();
		ExchangeLib.ping();
		waitFor("ping with location", () -> oServer.getLastPassport().has("y"));
		assertEquals(55.75, oServer.getLastPassport().getDouble("y"), 1e-9);
		assertEquals(37.62, oServer.getLastPassport().getDouble("x"), 1e-9);
	}

	@Test
	public void pingEvery4HoursTriedUpTo3TimesStoredOnlyOn200() throws Exception {
		waitFor("first ping", () -> oExchange.getLong("last", 0) > 0);
		killCommander();
		AtomicInteger nPings = new AtomicInteger();
		// The first two plain pings fail with 500, and later ones get 200.
		SettingsExchange.SERVER_NEZABUDKA = pingServer(nPings, 500, 500);

		long nBefore = System.currentTimeMillis();
		// The last ping was 4 hours and 1 minute ago, so a ping is due. It is tried three times,
		// getting 500, 500 and 200, and is stored only after the 200.
		restartWithLastPing(nBefore - 4 * HOUR - MIN);
		ExchangeLib.ping();
		waitFor("stored ping", () -> oExchange.getLong("last", 0) >= nBefore);
		assertEquals(3, nPings.get());

		// 4 hours minus a minute is not due yet, so this call sends nothing. The following due
		// ping is then the only other request, bringing the count to 4 rather than 5.
		restartWithLastPing(System.currentTimeMillis() - 4 * HOUR + MIN);
		ExchangeLib.ping();
		long nAgain = System.currentTimeMillis();
		restartWithLastPing(nAgain - 4 * HOUR - MIN);
		ExchangeLib.ping();
		waitFor("second stored ping", () -> oExchange.getLong("last", 0) >= nAgain);
		assertEquals(4, nPings.get());
	}

	/** The delay of the extended pinger's next run, or -1 when none is scheduled. */
	private long pingerDelay() {
		long nRes = -1;
		for (Runnable oTask : ((ScheduledThreadPoolExecutor) ExchangeCommander.getExecutor()).getQueue()) {
			long nDelay = ((Delayed) oTask).getDelay(TimeUnit.MILLISECONDS);
			nRes = nRes < 0 ? nDelay : Math.min(nRes, nDelay);
		}
		return nRes;
	}

	private long pingerDelayAfterInstall(long nAgo) throws Exception {
		// Ending the commander first leaves only the newly started pinger in the queue.
		killCommander();
		SettingsExchange.setInstallTS(System.currentTimeMillis() - nAgo);
		SettingsExchange.startExtendedPinger();
		return pingerDelay();
	}

	private static void assertAbout(long nExpected, long nActual) {
		// The actual delay may only fall short of the expected one, by less than 5 s, which allows
		// for time passed since scheduling.
		assertTrue(nExpected + " ~ " + nActual, nActual <= nExpected && nActual > nExpected - 5000);
	}

	@Test
	public void extendedPingerRunsInFirstDay() throws Exception {
		// The interval grows with age: 3 minutes after install it is 1 minute, after 20 minutes it
		// is 5 minutes, after 2 hours it is 1 hour. After a day nothing is scheduled, and the mode
		// is turned off in memory and in the preferences.
		assertAbout(MIN, pingerDelayAfterInstall(3 * MIN));
		assertAbout(5 * MIN, pingerDelayAfterInstall(20 * MIN));
		assertAbout(HOUR, pingerDelayAfterInstall(2 * HOUR));
		assertTrue(SettingsExchange.getExtentedPingMode());
		assertEquals(-1, pingerDelayAfterInstall(DAY + MIN));
		assertFalse(SettingsExchange.getExtentedPingMode());
		assertFalse(oCommon.getBoolean("ext_ping", true));

		// a later start: the stored mode restarts the pinger; without it nothing starts
		killCommander();
		long nInstalled = System.currentTimeMillis() - 2 * HOUR;
		oCommon.edit().putLong("installed", nInstalled).putBoolean("ext_ping", true).commit();
		// IDENT_APP is reset to empty before each init, as at a fresh start.
		SettingsExchange.IDENT_APP = "";
		SettingsExchange.init(oApp);
		assertAbout(HOUR, pingerDelay());
		killCommander();
		oCommon.edit().putBoolean("ext_ping", false).commit();
		SettingsExchange.IDENT_APP = "";
		SettingsExchange.init(oApp);
		assertEquals(-1, pingerDelay());
		// init keeps the stored install time instead of setting a new one.
		assertEquals(nInstalled, oCommon.getLong("installed", 0));
	}

	@Test
	public void cohortFollowsInstallTime() {
		// Ages and labels pair by index. For example, 8 days gives week1 and 400 days gives year.
		long[] aAgo = {3 * HOUR, DAY + HOUR, 2 * DAY + HOUR, 3 * DAY + HOUR, 8 * DAY, 15 * DAY, 40 * DAY, 61 * DAY, 100 * DAY, 200 * DAY, 400 * DAY};
		String[] aCohort = {"day0", "day1", "day2", "day3", "week1", "week2", "month1", "month2", "month3", "month6", "year"};
		for (int i = 0; i < aAgo.length; i++) {
			SettingsExchange.nInstallTS = System.currentTimeMillis() - aAgo[i];
			assertEquals(aCohort[i], SettingsExchange.getUserCohort());
		}
		// An install time of -1 gives "unknown".
		SettingsExchange.nInstallTS = -1;
		assertEquals("unknown", SettingsExchange.getUserCohort());
	}

	@Test
	public void installReferrerGoesIntoPassport() throws Exception {
		waitFor("first ping", () -> oExchange.getLong("last", 0) > 0);
		killCommander();
		String sAction = "com.android.vending.INSTALL_REFERRER";
		// A referrer broadcast without the extra is sent first, and the passport must still carry
		// the one that follows.
		oApp.sendBroadcast(new Intent(sAction));
		// The referrer repeats utm_source, has a value containing "=", a bare "junk" and an empty
		// key. The expected result keeps the last utm_source ("play"), splits utm_term at its
		// first "=", and drops the other two, leaving 3 keys.
		String sReferrer = "utm_source=google&utm_medium=cpc&utm_term=a=b&junk&=x&utm_source=play";
		oApp.sendBroadcast(new Intent(sAction).putExtra("referrer", URLEncoder.encode(sReferrer, "UTF-8")));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor("ping with utm", () -> oServer.getLastPassport().has("utm"));
		JSONObject oUtm = oServer.getLastPassport().getJSONObject("utm");
		assertEquals(3, oUtm.length());
		assertEquals("play", oUtm.getString("utm_source"));
		assertEquals("cpc", oUtm.getString("utm_medium"));
		assertEquals("a=b", oUtm.getString("utm_term"));
		// The parsed utm is also stored in the common preferences under "utm".
		assertEquals(oUtm.toString(), new JSONObject(oCommon.getString("utm", "")).toString());
	}
}
