/*
 * Robolectric tests of the signed-in forms list in MainActivity, run against the local test server
 * through the SignedInTestBase helpers. Each test first creates forms on the server with
 * serverForm, where arc 0 makes an active form and arc 1 an archived one. It then starts the
 * activity and polls with waitFor until the list shows them, because syncing finishes outside the
 * test thread. The checks cover row order, header counters, renaming, pull-to-refresh, and the
 * limit on active forms that the stored premium code lifts.
 */
package com.ixmeno.friends.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.ixmeno.friends.R;
import com.ixmeno.friends.db.DBForms;
import com.ixmeno.friends.utils.SettingsFriends;
import com.ixmeno.lib.exchange.ProtoBaseApplication;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FormsListTest extends SignedInTestBase {

	@Test
	public void listShowsHeaderFormsArchiveAndRefreshSyncs() throws Exception {
		// The id is kept because the share and answer calls below must name this form.
		int nParty = serverForm("Party", 0);
		serverForm("Old", 1);
		// Sharing with count 2 is what the header later reports as "Отправлено: 2".
		api("friends.form.share", new JSONObject().put("uid", nUid).put("id", nParty).put("count", 2));
		api("friends.answer.add", new JSONObject().put("id", nParty).put("name", "Olga")
				.put("answers", new JSONArray().put(new JSONObject().put("id", 1).put("text", "Olga"))));
		openQuestionsAndThemes(); // forms synced before the list opens, so the replies sync finds them
		// Obtained once with the application context before the getInstance(null) calls that
		// follow.
		DBForms.getInstance(RuntimeEnvironment.getApplication());
		waitFor("forms synced", () -> DBForms.getInstance(null).getCount() == 2);
		MainActivity oActivity = start();
		// The reply counter appears only after both the forms and the replies have synced, so the
		// text snapshot taken next is complete.
		waitFor("reply count", () -> texts(oActivity).contains("Ответов: 1"));

		List<String> aTexts = texts(oActivity);
		assertEquals("Ivan Petrov", aTexts.get(0));
		assertTrue(aTexts.toString(), aTexts.containsAll(List.of("Анкет: 2", "Отправлено: 2")));
		// The chain checks this order: header at 0, active heading, active form, create row,
		// archive heading, archived form. A missing label gives indexOf -1, which breaks the
		// chain, for example 0 < nActive < -1.
		int nActive = aTexts.indexOf("Мои анкеты"), nCreate = aTexts.indexOf("Создать анкету");
		assertTrue(aTexts.toString(), 0 < nActive && nActive < aTexts.indexOf("Party") && aTexts.indexOf("Party") < nCreate
				&& nCreate < aTexts.indexOf("Архив") && aTexts.indexOf("Архив") < aTexts.indexOf("Old"));
		// The theme preview loads asynchronously. Once its drawable is set, the theme file must be
		// in the shared image cache.
		waitFor("theme preview", () -> ((ImageView) row(oActivity, "Party").findViewById(R.id.im_image)).getDrawable() != null);
		assertTrue(ProtoBaseApplication.getImageCache().isCached("theme_1.png"));
		// Row 0 is the header, whose big image shows the avatar.
		waitFor("avatar", () -> ((ImageView) rows(oActivity).get(0).findViewById(R.id.im_big)).getDrawable() != null);

		// The new name replaces the header text and is stored under user_name_edited.
		rename(oActivity, "Vanya");
		assertEquals("Vanya", texts(oActivity).get(0));
		assertEquals("Vanya", SettingsFriends.getStringValue("user_name_edited", ""));

		// This form exists only on the server, so it can appear only through the refresh below.
		serverForm("Trip", 0);
		// The private listener of SwipeRefreshLayout is read by reflection and called directly,
		// which starts a refresh as a swipe gesture would.
		Field oListener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		oListener.setAccessible(true);
		SwipeRefreshLayout oSwipe = oActivity.findViewById(R.id.swipe_container);
		((SwipeRefreshLayout.OnRefreshListener) oListener.get(oSwipe)).onRefresh();
		// Waiting also for the spinner to stop ensures the refresh has fully ended before the
		// counter is read.
		waitFor("refreshed form", () -> texts(oActivity).contains("Trip") && !oSwipe.isRefreshing());
		assertTrue(texts(oActivity).contains("Анкет: 3"));
	}

	/**
	 * With one active form, create opens a purchase dialog instead of the editor. Confirming
	 * attempts a purchase that has not been paid, so it fails with a toast, and the app stays on
	 * the list with one active form.
	 */
	@Test
	public void secondActiveFormNeedsPremiumAndUnpaidPurchaseFails() throws Exception {
		serverForm("Party", 0);
		MainActivity oActivity = start();
		waitFor("form", () -> texts(oActivity).contains("Party"));

		click(row(oActivity, "Создать анкету").findViewById(R.id.btn_create));
		assertEquals(oActivity.getString(R.string.pur_message_forms, 1), message(dialog()));
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(oActivity.getString(R.string.pur_message_failed), ShadowToast.getTextOfLatestToast());

		// The old dialog is kept so the identity check below proves a second click opens a new
		// dialog.
		AlertDialog oFirst = dialog();
		click(row(oActivity, "Создать анкету").findViewById(R.id.btn_create));
		assertTrue(dialog() != oFirst && dialog().isShowing());
		assertTrue(fragment(oActivity) instanceof FormsListFragment);
		assertEquals(1, DBForms.getInstance(null).getCountActive());
	}

	/**
	 * Archived forms do not count toward the limit, so create opens the editor at once. After an
	 * active form is added, setting def_value to the user code acts as premium and the editor
	 * opens again.
	 */
	@Test
	public void onlyActiveFormsCountAndPremiumLiftsTheLimit() throws Exception {
		serverForm("Old", 1);
		MainActivity oActivity = start();
		waitFor("archive", () -> texts(oActivity).contains("Old"));
		click(row(oActivity, "Создать анкету").findViewById(R.id.btn_create));
		assertTrue(fragment(oActivity) instanceof EditFormQuestionsFragment);
		// The expected code is the package name's hash plus the uid, summed in int arithmetic, so
		// an overflow wraps.
		int nCode = oActivity.getPackageName().hashCode() + nUid;
		assertEquals(nCode, fragment(oActivity).getArguments().getInt("user_code"));

		// In the editor the action bar shows the up arrow. Navigating up returns to the list,
		// where the arrow is hidden again.
		assertTrue(homeUp(oActivity));
		oActivity.onSupportNavigateUp();
		assertTrue(fragment(oActivity) instanceof FormsListFragment);
		assertFalse(homeUp(oActivity));
		serverForm("Party", 0);
		SettingsFriends.setIntValue("def_value", nCode); // as a restored purchase leaves it
		// updateAll re-reads the server so the new active form is in the list before create is
		// clicked.
		DBForms.getInstance(null).updateAll();
		waitFor("form", () -> texts(oActivity).contains("Party"));
		click(row(oActivity, "Создать анкету").findViewById(R.id.btn_create));
		assertTrue(fragment(oActivity) instanceof EditFormQuestionsFragment);
	}

	/**
	 * True when the DISPLAY_HOME_AS_UP bit is set in the action bar's display options, that is,
	 * when the back arrow is shown.
	 */
	private static boolean homeUp(MainActivity oActivity) {
		return (oActivity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}
}
