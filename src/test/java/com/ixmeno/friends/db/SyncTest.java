/*
 * Tests the background sync of the local databases against the fake server. Each database pulls
 * its items and broadcasts progress on "database.changing.updated" with a "state" extra. When done
 * it broadcasts "database.changed.<name>" and stores a "lastUpdate" setting. shouldUpdate compares
 * that setting with a ten-minute window. The helpers serverForm, reply, openQuestionsAndThemes,
 * synced and waitFor come from SignedUserTestBase, and broadcasts arrive through
 * LocalBroadcastManager on the main looper.
 */
package com.ixmeno.friends.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixmeno.friends.SignedUserTestBase;
import com.ixmeno.friends.model.ItemForm;
import com.ixmeno.lib.exchange.common.Dates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SyncTest extends SignedUserTestBase {

	@Test
	public void eachDatabaseSyncsFromServerWithProgressAndChangeBroadcasts() throws Exception {
		// A server form with a reply is created first, so both the forms sync and the replies sync
		// have something to fetch.
		int nId = serverForm(0, "Про меня", 0, 3);
		String sKey = reply(nId, "Маша", "Мария", "В школе");
		List<String> aChanged = new ArrayList<>();
		List<Integer> aStates = new ArrayList<>();
		IntentFilter oFilter = new IntentFilter("database.changing.updated");
		for (String s : new String[] {"questions", "themes", "forms"}) oFilter.addAction("database.changed." + s);
		LocalBroadcastManager.getInstance(oApp).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context oContext, Intent oIntent) {
				// One receiver serves both action kinds: intents with a "state" extra are
				// progress, and every other intent is a change notice recorded by its action.
				if (oIntent.hasExtra("state")) aStates.add(oIntent.getIntExtra("state", -1));
				else aChanged.add(oIntent.getAction());
			}
		}, oFilter);

		openQuestionsAndThemes();
		DBForms oForms = DBForms.getInstance(oApp);
		waitFor("forms", () -> synced(oForms));
		// a new form the user has just saved, not uploaded yet
		ItemForm oNew = new ItemForm();
		oNew.setQuestions(new ArrayList<>(Arrays.asList("1", "2", "3")));
		oNew.setCreatedNow();
		oForms.saveInfo(oNew);
		DBFormReplies oReplies = DBFormReplies.getInstance(oApp);
		waitFor("replies", () -> synced(oReplies));
		// At least four change notices are needed; the three names are checked below, so the
		// fourth may be any database or a repeat.
		waitFor("broadcasts", () -> aChanged.size() >= 4);

		assertEquals(20, DBQuestions.getInstance(oApp).getCursor("").getCount());
		assertEquals("Ocean", DBFormThemes.getInstance(oApp).getInfo(2).getTitle());
		assertEquals(4, DBFormThemes.getInstance(oApp).getCursor("").getCount());
		assertEquals("Про меня", oForms.getInfo(nId).getTitle());
		assertTrue(oForms.getInfo(nId).isSent());
		assertEquals("Маша", oReplies.getInfo(sKey).getUserName());
		assertEquals(nId, oReplies.getInfo(sKey).getFormId());
		// progress every 10 items: 20 questions -> 0, 50; 4 themes -> 0; 1 form -> 0
		Collections.sort(aStates);
		assertEquals(Arrays.asList(0, 0, 0, 50), aStates);
		assertTrue(aChanged.containsAll(Arrays.asList("database.changed.questions", "database.changed.themes", "database.changed.forms")));
		// A sync that has just finished records a fresh lastUpdate, so neither database asks for
		// another one.
		assertFalse(oForms.shouldUpdate());
		assertFalse(oReplies.shouldUpdate());
	}

	@Test
	public void progressStateIsThePercentOfItemsDoneEveryTenItems() throws Exception {
		openQuestionsAndThemes();
		List<Integer> aStates = new ArrayList<>();
		LocalBroadcastManager.getInstance(oApp).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context oContext, Intent oIntent) {
				aStates.add(oIntent.getIntExtra("state", -1));
			}
		}, new IntentFilter("database.changing.updated"));
		// Clearing the questions and setting the themes' lastUpdate to "0" force both to reload.
		// Their runnables then run on the test thread in this order. Progress broadcasts are
		// queued for the main looper, and idle() delivers them. For 20 questions, item 0 gives 0
		// and item 10 gives 10 / 20 = 50. For 4 themes, item 0 gives 0, which yields [0, 50, 0].
		DBQuestions.getInstance(oApp).clear();
		DBQuestions.getInstance(oApp).getCheckUpdateRunnable().run();
		DBFormThemes.getInstance(oApp).saveSettingsValue("lastUpdate", "0");
		DBFormThemes.getInstance(oApp).getCheckUpdateRunnable().run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(0, 50, 0), aStates);
	}

	@Test
	public void shouldUpdateWhenNoSyncOrLastOneIsOlderThanTenMinutes() throws Exception {
		openQuestionsAndThemes();
		DBQuestions oDb = DBQuestions.getInstance(oApp);
		// A sync has just been recorded, so no update is due. clear() drops that record. Times 11
		// minutes old must resync and 9 minutes old must not, so the limit lies between them; the
		// exact ten-minute edge is not tested.
		assertFalse(oDb.shouldUpdate());
		oDb.clear();
		assertTrue(oDb.shouldUpdate());
		oDb.saveSettingsValue("lastUpdate", String.valueOf(Dates.getTimeNow() - 11 * 60 * 1000));
		assertTrue(oDb.shouldUpdate());
		oDb.saveSettingsValue("lastUpdate", String.valueOf(Dates.getTimeNow() - 9 * 60 * 1000));
		assertFalse(oDb.shouldUpdate());
	}
}
