/*
 * Checks the form details screen, FormPreviewFragment, built from server data made by serverForm
 * and reply in SignedUserTestBase. Opened from the list card, it shows header statistics, a
 * limited number of reply cards with a more button, question rows and the theme row.
 * Pull-to-refresh is triggered through the SwipeRefreshLayout's private listener. The edit menu
 * opens the question editor, or for an archived form shows a restriction dialog. Rows are located
 * with the inherited find, count, item and text helpers.
 */
package com.ixmeno.friends.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixmeno.friends.R;
import com.ixmeno.friends.SignedUserTestBase;
import com.ixmeno.friends.db.DBForms;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FormPreviewTest extends SignedUserTestBase {

	@Test
	public void formDetailsShowRepliesQuestionsThemeAndRefresh() throws Exception {
		int nId = serverForm(0, "Про меня", 0, 10);
		for (int i = 1; i <= 5; i++) reply(nId, "Друг " + i, "Ответ " + i, "Давно");
		MainActivity oActivity = startMain();
		waitFor("form card", () -> find(list(oActivity), 5, 0) > 0);
		item(list(oActivity), find(list(oActivity), 5, 0)).performClick();
		// Five replies exist but only four rows are counted with 7 at first. The one row counted
		// with 11 is the one whose more button later shows the rest.
		waitFor("replies", () -> count(list(oActivity), 7) == 4);
		RecyclerView oList = list(oActivity);
		assertEquals("Про меня", text(item(oList, 0), R.id.tv_title_name));
		assertEquals("Ответов: 5", text(item(oList, 0), R.id.tv_stat_replies));
		assertEquals("Отправлено: 0", text(item(oList, 0), R.id.tv_stat_shares));
		assertEquals(1, count(oList, 11));
		assertEquals(8, count(oList, 1));
		assertEquals("Ocean", text(item(oList, find(oList, 3, 0)), R.id.tv_title));

		// a friend replies and the form is renamed on the server; pull to refresh brings both
		reply(nId, "Друг 6", "Ответ 6", "Вчера");
		serverForm(nId, "Про меня!", 0, 10);
		SwipeRefreshLayout oSwipe = oActivity.findViewById(R.id.swipe_container);
		// SwipeRefreshLayout offers no public way to fire its listener, so reflection reads the
		// private mListener field and calls onRefresh as a swipe would. This depends on that field
		// name in the support library.
		Field oField = SwipeRefreshLayout.class.getDeclaredField("mListener");
		oField.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) oField.get(oSwipe)).onRefresh();
		// The header must show the sixth reply, and the renamed title must reach both the screen
		// and DBForms.
		waitFor("refreshed", () -> text(item(list(oActivity), 0), R.id.tv_stat_replies).equals("Ответов: 6"));
		assertEquals("Про меня!", text(item(list(oActivity), 0), R.id.tv_title_name));
		assertEquals("Про меня!", DBForms.getInstance(oApp).getInfo(nId).getTitle());

		item(list(oActivity), find(list(oActivity), 11, 0)).findViewById(R.id.btn_more).performClick();
		// After more is pressed all six reply rows show, and no rows counted with 1 remain.
		waitFor("all replies", () -> count(list(oActivity), 7) == 6);
		assertEquals(0, count(list(oActivity), 1));

		shadowOf(oActivity).clickMenuItem(R.id.menu_edit);
		// Idling runs the fragment transaction so the editor is in R.id.content, with the form id
		// passed as form_id.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Fragment oEditor = oActivity.getSupportFragmentManager().findFragmentById(R.id.content);
		assertTrue(oEditor instanceof EditFormQuestionsFragment);
		assertEquals(nId, oEditor.getArguments().getInt("form_id"));
	}

	@Test
	public void noRepliesAndArchivedFormRestrictsEdit() throws Exception {
		int nId = serverForm(0, "Старая", 1, 3);
		int nOne = serverForm(0, "Один вопрос", 0, 1);
		reply(nOne, "Друг", "Ответ", "Давно");
		MainActivity oActivity = startMain();
		oActivity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, FormPreviewFragment.getInstance(nId)).commitNow();
		waitFor("list", () -> find(list(oActivity), 3, 0) > 0);
		RecyclerView oList = list(oActivity);
		assertEquals(0, count(oList, 7));
		assertEquals(0, count(oList, 11));
		// A form with no replies has no reply rows and no more row. Row 2 shows the no-replies
		// text instead.
		assertEquals(oActivity.getString(R.string.form_replies_no_replies), text(item(oList, 2), R.id.tv_title2));

		// For the archived form, edit shows the restriction dialog straight away and the preview
		// stays in place.
		shadowOf(oActivity).clickMenuItem(R.id.menu_edit);
		Dialog oDialog = ShadowDialog.getLatestDialog();
		assertTrue(oDialog.isShowing());
		assertEquals(oActivity.getString(R.string.form_archive_restrict),
				((TextView) oDialog.findViewById(android.R.id.message)).getText().toString());
		assertTrue(oActivity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof FormPreviewFragment);
		oDialog.dismiss();

		// the reply card of a one-question form shows that question alone
		oActivity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, FormPreviewFragment.getInstance(nOne)).commitNow();
		waitFor("reply card", () -> count(list(oActivity), 7) == 1);
		View oCard = item(list(oActivity), find(list(oActivity), 7, 0));
		// With a single question, the card's second sample line shows that question numbered 1 and
		// the third stays empty.
		assertTrue(text(oCard, R.id.tv_answer_sample_2).startsWith("1. "));
		assertEquals("", text(oCard, R.id.tv_answer_sample_3));
	}
}
