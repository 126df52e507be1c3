/*
 * Walks the form editor in MainActivity: question choice, theme choice, preview and save. The
 * helpers start, click, row, rows, texts, rename, menu, fragment, dialog, message, serverForm and
 * api come from SignedInTestBase. The question editor shows 22 rows: a header, the title and 20
 * questions in id order. A new form starts with questions 1 to 3, and question 1 cannot be
 * removed. Without a purchase at most 15 questions can be chosen, and questions that already have
 * answers are locked. Choices survive going back. Saving stores an unsent form, sends "data.send"
 * and starts SenderService.
 */
package com.ixmeno.friends.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixmeno.friends.R;
import com.ixmeno.friends.db.DBForms;
import com.ixmeno.friends.model.ItemForm;
import com.ixmeno.friends.service.SenderService;
import com.ixmeno.friends.utils.SettingsFriends;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FormEditTest extends SignedInTestBase {

	/** From the list with no forms: the create card opens the question editor */
	private MainActivity openEditor() throws Exception {
		MainActivity oActivity = start();
		click(row(oActivity, "Создать анкету").findViewById(R.id.btn_create));
		// 22 rows means the header, the title row and all 20 questions are bound.
		waitFor("questions", () -> rows(oActivity).size() == 22);
		return oActivity;
	}

	/** Row of question nId in the editor: header, title, then questions by id */
	private static View question(MainActivity oActivity, int nId) {
		// Row 0 is the header and row 1 the title, so question 1 sits at row 2, which is nId + 1.
		return rows(oActivity).get(nId + 1);
	}

	private static List<Integer> selected(MainActivity oActivity) {
		List<Integer> aRes = new ArrayList<>();
		// Reads the selected state of questions 1 to 20 in id order, so the list returned is
		// always ascending.
		for (int i = 1; i <= 20; i++)
			if (question(oActivity, i).isSelected()) aRes.add(i);
		return aRes;
	}

	@Test
	public void questionEditorTogglesQuestionsAndRenames() throws Exception {
		MainActivity oActivity = openEditor();
		// A new form preselects questions 1 to 3 and shows the default name.
		assertEquals(List.of(1, 2, 3), selected(oActivity));
		assertEquals("Без названия", texts(oActivity).get(0));

		// Question 1 is mandatory: the click is refused with a toast. Then 2 is dropped and 4
		// added, giving [1, 3, 4].
		click(question(oActivity, 1));
		assertEquals(oActivity.getString(R.string.formin_choose_questions_mandatory), ShadowToast.getTextOfLatestToast());
		click(question(oActivity, 2));
		click(question(oActivity, 4));
		assertEquals(List.of(1, 3, 4), selected(oActivity));

		rename(oActivity, "Birthday");
		assertEquals("Birthday", texts(oActivity).get(0));
		menu(oActivity, R.id.menu_continue);
		assertTrue(fragment(oActivity) instanceof EditFormThemeFragment);
		// Continue passes the chosen ids as strings and the name on to the theme fragment's
		// arguments.
		assertEquals(List.of("1", "3", "4"), fragment(oActivity).getArguments().getStringArrayList("questions"));
		assertEquals("Birthday", fragment(oActivity).getArguments().getString("form_name"));
	}

	@Test
	public void fifteenQuestionsWithoutPremium() throws Exception {
		MainActivity oActivity = openEditor();
		// Adding 4 to 15 to the three defaults reaches 15. dialog() returns the latest dialog, so
		// a different instance after clicking 16 proves the limit opened a new purchase dialog.
		for (int i = 4; i <= 15; i++)
			click(question(oActivity, i));
		AlertDialog oBefore = dialog();
		click(question(oActivity, 16));
		assertTrue(dialog() != oBefore);
		assertEquals(oActivity.getString(R.string.pur_message_questions, 15), message(dialog()));
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		// Under test the purchase fails with a toast, and the selection stays at 15 without
		// question 16.
		assertEquals(oActivity.getString(R.string.pur_message_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(15, selected(oActivity).size());
		assertFalse(question(oActivity, 16).isSelected());

		// The limit is a count and not a set of ids: dropping 15 frees a place for 16.
		click(question(oActivity, 15));
		click(question(oActivity, 16));
		assertTrue(question(oActivity, 16).isSelected());
		SettingsFriends.setIntValue("def_value", oActivity.getPackageName().hashCode() + nUid); // as a purchase leaves it
		// With the purchase value stored, question 17 is accepted past the limit: 15 selected plus
		// 17 gives 16.
		click(question(oActivity, 17));
		assertEquals(16, selected(oActivity).size());
	}

	@Test
	public void answeredQuestionsLockedAndEditSavesInPlace() throws Exception {
		// The server form gets an answer to question 2, and its share count changes only after the
		// list has loaded. The details screen therefore has to refresh to see it.
		int nId = serverForm("Party", 0);
		api("friends.answer.add", new JSONObject().put("id", nId).put("name", "Olga")
				.put("answers", new JSONArray().put(new JSONObject().put("id", 2).put("text", "at school"))));
		MainActivity oActivity = start();
		waitFor("form", () -> texts(oActivity).contains("Party"));
		api("friends.form.share", new JSONObject().put("uid", nUid).put("id", nId).put("count", 1));
		click(row(oActivity, "Party"));
		// the details screen refreshes the form: let it land before the edit is saved
		waitFor("form refreshed", () -> DBForms.getInstance(null).getInfo(nId).getShareCount() == 1);
		menu(oActivity, R.id.menu_edit);
		waitFor("questions", () -> fragment(oActivity) instanceof EditFormQuestionsFragment && rows(oActivity).size() == 22);
		assertEquals("Party", texts(oActivity).get(0));

		// Question 2 has an answer, so removing it is refused with a toast. Adding 5 gives [1, 2,
		// 3, 5].
		click(question(oActivity, 2));
		assertEquals(oActivity.getString(R.string.formin_choose_questions_used), ShadowToast.getTextOfLatestToast());
		click(question(oActivity, 5));
		assertEquals(List.of(1, 2, 3, 5), selected(oActivity));

		menu(oActivity, R.id.menu_continue);
		waitFor("themes", () -> rows(oActivity).size() == 6);
		// The theme screen opens with the form's current theme selected.
		assertTrue(row(oActivity, "Classic").isSelected());
		click(row(oActivity, "Ocean"));
		menu(oActivity, R.id.menu_continue);
		waitFor("preview", () -> rows(oActivity).size() == 11);
		oActivity.onBackPressed();
		// Going back from the preview keeps the changed theme choice.
		waitFor("themes again", () -> fragment(oActivity) instanceof EditFormThemeFragment && rows(oActivity).size() == 6);
		assertTrue(row(oActivity, "Ocean").isSelected());
		menu(oActivity, R.id.menu_continue);
		waitFor("preview", () -> rows(oActivity).size() == 11);
		menu(oActivity, R.id.menu_save);
		waitFor("list", () -> fragment(oActivity) instanceof FormsListFragment);
		JSONObject oJson = DBForms.getInstance(null).getInfo(nId).getJson();
		// The edit is saved in place: same id, the new question list and sent reset to 0 so it
		// uploads again, with still only one form stored.
		assertEquals("[\"1\",\"2\",\"3\",\"5\"]", oJson.getJSONArray("questions").toString());
		assertEquals(0, oJson.getInt("sent"));
		assertEquals(1, DBForms.getInstance(null).getCount());
	}

	/** Editor -> theme choice with questions 1-3 */
	private MainActivity openThemes() throws Exception {
		MainActivity oActivity = openEditor();
		menu(oActivity, R.id.menu_continue);
		waitFor("themes", () -> rows(oActivity).size() == 6);
		return oActivity;
	}

	@Test
	public void themeChoiceNeedsATheme() throws Exception {
		MainActivity oActivity = openThemes();
		List<String> aTexts = texts(oActivity);
		assertEquals("Без названия", aTexts.get(0));
		// Text 0 is the title. From index 2 come the theme prompt and the four theme names in
		// display order.
		assertEquals(List.of(oActivity.getString(R.string.formin_choose_theme), "Classic", "Ocean", "Forest", "Sunset"),
				aTexts.subList(2, 7));

		menu(oActivity, R.id.menu_continue);
		// Continuing with no theme chosen shows an error dialog and stays on the theme screen.
		assertEquals(oActivity.getString(R.string.error_theme_needed), message(dialog()));
		assertTrue(fragment(oActivity) instanceof EditFormThemeFragment);

		click(row(oActivity, "Ocean"));
		assertTrue(row(oActivity, "Ocean").isSelected());
		assertFalse(row(oActivity, "Classic").isSelected());
		rename(oActivity, "Trip");
		assertEquals("Trip", texts(oActivity).get(0));
		menu(oActivity, R.id.menu_continue);
		assertTrue(fragment(oActivity) instanceof ReplyPreviewFragment);
		// The preview gets the chosen theme's id, 2 for Ocean, and the renamed title as arguments.
		assertEquals(2, fragment(oActivity).getArguments().getInt("theme_id"));
		assertEquals("Trip", fragment(oActivity).getArguments().getString("title"));

		// back from the preview: the choice stays as it was
		oActivity.onBackPressed();
		waitFor("themes again", () -> fragment(oActivity) instanceof EditFormThemeFragment && rows(oActivity).size() == 6);
		assertEquals("Trip", texts(oActivity).get(0));
		assertTrue(row(oActivity, "Ocean").isSelected());
	}

	@Test
	public void previewShowsThemedQuestionsAndSaveStoresTheForm() throws Exception {
		MainActivity oActivity = openThemes();
		click(row(oActivity, "Ocean"));
		menu(oActivity, R.id.menu_continue);
		waitFor("preview", () -> rows(oActivity).size() == 9);
		RecyclerView oList = oActivity.findViewById(R.id.list);
		// The Ocean theme colours both the list background and the question text. Questions are
		// numbered "1.", and the title is shown in quotes.
		assertEquals(Color.parseColor("#e1f5fe"), ((ColorDrawable) oList.getBackground()).getColor());
		TextView oQuestion = rows(oActivity).get(2).findViewById(R.id.tv_title);
		assertEquals("1. Как тебя зовут?", oQuestion.getText().toString());
		assertEquals(Color.parseColor("#01579b"), oQuestion.getCurrentTextColor());
		assertTrue(texts(oActivity).containsAll(List.of("\"Без названия\"", "3. Что ты обо мне думаешь?")));

		List<Intent> aSent = new ArrayList<>();
		// Registered before saving, so exactly one "data.send" broadcast from the save can be
		// counted.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context oContext, Intent oIntent) {
				aSent.add(oIntent);
			}
		}, new IntentFilter("data.send"));
		menu(oActivity, R.id.menu_save);
		waitFor("list", () -> fragment(oActivity) instanceof FormsListFragment && texts(oActivity).contains("Без названия"));
		// Saving clears the whole editor back stack, so only the forms list remains.
		assertEquals(0, oActivity.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals(1, aSent.size());
		// getNextStartedService takes the first service started, which must be SenderService.
		assertEquals(SenderService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		// The new unsent form is stored under id 0 until the sender uploads it, with theme 2 and
		// the questions kept as strings.
		ItemForm oForm = DBForms.getInstance(null).getInfo(0);
		assertFalse(oForm.isSent());
		assertEquals(2, oForm.getTheme().getId());
		JSONObject oJson = oForm.getJson();
		assertEquals("[\"1\",\"2\",\"3\"]", oJson.getJSONArray("questions").toString());
		assertEquals(2, oJson.getInt("theme"));
	}
}
