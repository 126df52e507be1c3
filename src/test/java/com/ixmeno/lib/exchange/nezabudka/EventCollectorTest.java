/*
 * Checks that EventCollector's screen, event and purchase calls reach the analytics tracker as
 * hits with the expected fields, and that a param set with addParam goes with every later hit
 * until it is set to null. hits reads the first tracker's recorded hits, and assertHit compares
 * chosen keys of one of them.
 */
package com.ixmeno.lib.exchange.nezabudka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixmeno.friends.ui.LoginActivity;
import com.ixmeno.lib.exchange.ExchangeTestBase;
import com.ixmeno.lib.exchange.purchase.Purchase;
import com.ixmeno.lib.exchange.purchase.SkuDetails;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class EventCollectorTest extends ExchangeTestBase {

	private List<Map<String, String>> hits() {
		return GoogleAnalytics.getInstance(oApp).getTrackers().get(0).getHits();
	}

	private Map<String, String> hit(int nFromEnd) {
		return hits().get(hits().size() - nFromEnd);
	}

	/** Checks "key=value" pairs, split by spaces, of a hit counted from the last one. */
	private void assertHit(int nFromEnd, String sPairs) {
		for (String s : sPairs.split(" "))
			assertEquals(s, s.replaceAll("=.*", "=") + hit(nFromEnd).get(s.replaceAll("=.*", "")));
	}

	private static <T> T make(Class<T> oClass, Object... aArgs) throws Exception {
		// The constructor is reached by reflection with setAccessible; getDeclaredConstructor
		// needs exact types, so the third one is int for an Integer and long otherwise.
		Constructor<T> oMaker = oClass.getDeclaredConstructor(String.class, String.class, aArgs[2].getClass() == Integer.class ? int.class : long.class);
		oMaker.setAccessible(true);
		return oMaker.newInstance(aArgs);
	}

	@Test
	public void screensEventsAndPurchasesReachTracker() throws Exception {
		ActivityController<LoginActivity> oController = Robolectric.buildActivity(LoginActivity.class).setup();
		// Starting LoginActivity is enough to send a screenview named after it.
		assertHit(1, "&t=screenview &cd=/LoginActivity/ &tid=UA-0000000-1");
		oController.stop();

		EventCollector.createGAEvent("share", "form", "fab", 5L);
		assertHit(1, "&t=event &ec=share &ea=form &el=fab &ev=5");
		EventCollector.createGAEvent("share", "form", "menu", null);
		assertHit(1, "&t=event &el=menu");
		// A null value leaves &ev out instead of sending zero.
		assertFalse(hit(1).containsKey("&ev"));

		EventCollector.createGAEventSendPurchase(make(Purchase.class, "premium", "order-1", 0),
				make(SkuDetails.class, "premium", "Premium", 2500000L));
		// The price 2500000 shows as 2.5, so SkuDetails holds it in millionths.
		assertHit(1, "&pa=purchase &ti=order-1 &pr1id=premium &pr1nm=Premium &pr1pr=2.5");

		EventCollector.createGAEventSendPurchase(oController.get(), Map.of("&ti", "order-2"), Map.of("&in", "Premium"));
		// This form sends a transaction hit and then an item hit, so the transaction is second
		// from the end.
		assertHit(2, "&t=transaction &ti=order-2");
		assertHit(1, "&t=item &in=Premium");
	}

	@Test
	public void paramsGoWithEveryEventUntilRemoved() {
		EventCollector.addParam("&cd1", "pro");
		EventCollector.createGAEvent("a", "b", "c", 1L);
		assertHit(1, "&t=event &cd1=pro");
		EventCollector.createGAEvent("Main", "Forms");
		// The two-string form sends a screenview named /Main/Forms, still with the param.
		assertHit(1, "&t=screenview &cd=/Main/Forms &cd1=pro");
		EventCollector.addParam("&cd1", null);
		EventCollector.createGAEvent("a", "b", "c", 1L);
		assertFalse(hit(1).containsKey("&cd1"));
	}
}
