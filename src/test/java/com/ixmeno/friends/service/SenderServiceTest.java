/*
 * Drives the upload path end to end while MainActivity runs. A user question and an unsent form
 * are saved locally, then "data.send" is broadcast and runSender from SignedUserTestBase lets the
 * sender work. The server must then hold both. The local form must take the server's id and url
 * and be marked sent, and the list on screen must show it under that id.
 */
package com.ixmeno.friends.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixmeno.friends.FriendsApplication;
import com.ixmeno.friends.SignedUserTestBase;
import com.ixmeno.friends.db.DBForms;
import com.ixmeno.friends.db.DBQuestions;
import com.ixmeno.friends.model.ItemForm;
import com.ixmeno.friends.model.ItemQuestionUser;
import com.ixmeno.friends.ui.MainActivity;

import java.util.Arrays;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class SenderServiceTest extends SignedUserTestBase {

	@Test
	public void dataSendUploadsUserQuestionsAndUnsentForms() throws Exception {
		MainActivity oActivity = startMain();
		ItemQuestionUser oQuestion = new ItemQuestionUser();
		oQuestion.setTitle("Любимое блюдо?");
		DBQuestions.getInstance(oApp).saveInfo(oQuestion);
		ItemForm oForm = new ItemForm();
		oForm.setTitle("Моя анкета");
		oForm.setThemeById(3);
		oForm.setQuestions(new ArrayList<>(Arrays.asList("1", "2", "3", "0")));
		oForm.setCreatedNow();
		DBForms.getInstance(oApp).saveInfo(oForm);

		FriendsApplication.sendLocalBroadcast("data.send");
		runSender();
		// The upload runs in the background, so the test waits for both sides: the server has the
		// form and nothing is left to send locally.
		waitFor("upload", () -> oServer.api().getForms(nUid).size() == 1 && DBForms.getInstance(oApp).getCountToSend() == 0);

		assertEquals("Любимое блюдо?", oServer.api().getUserQuestions(nUid).get(0).getString("text"));
		JSONObject oServerForm = oServer.api().getForms(nUid).get(0);
		assertEquals("Моя анкета", oServerForm.getString("title"));
		assertEquals(3, oServerForm.getInt("theme"));
		assertEquals(4, oServerForm.getJSONArray("questions").length());
		ItemForm oStored = DBForms.getInstance(oApp).getInfo(oServerForm.getInt("id"));
		assertEquals(oServerForm.getString("url"), oStored.getUrl());
		assertTrue(oStored.isSent());
		// One form in total means the unsent local row was replaced by the server-id row, not kept
		// beside it.
		assertEquals(1, DBForms.getInstance(oApp).getCount());
		int nId = oStored.getId();
		// The list refreshes on its own. The test polls until the row that find(list, 5, 0)
		// locates, the form card as the other tests call it, carries the new id in its tag.
		waitFor("list refresh", () -> find(list(oActivity), 5, 0) > 0
				&& ((ItemForm) item(list(oActivity), find(list(oActivity), 5, 0)).getTag()).getId() == nId);
	}
}
