/*
 * Round-trips every model item through its JSON and through its database: standard and user
 * questions, themes, forms and replies. Each must give back equal JSON after being parsed again
 * and after a save and load. same() does the comparing. The server objects come from
 * oServer.api(), and serverForm and reply come from SignedUserTestBase.
 */
package com.ixmeno.friends.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixmeno.friends.SignedUserTestBase;
import com.ixmeno.friends.db.DBFormReplies;
import com.ixmeno.friends.db.DBFormThemes;
import com.ixmeno.friends.db.DBForms;
import com.ixmeno.friends.db.DBQuestions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;

public class ItemJsonTest extends SignedUserTestBase {

	/** Same keys with the same values, in any order. */
	private static void same(JSONObject oExpected, JSONObject oActual) throws Exception {
		// Equal key counts reject extra keys in oActual, and a key missing from oActual makes get
		// throw. Values are compared as strings, so 1 and "1" are equal. Nested objects and arrays
		// are compared through toString, so the order inside them still matters.
		assertEquals(oExpected.toString(), oExpected.length(), oActual.length());
		for (Iterator<String> i = oExpected.keys(); i.hasNext(); ) {
			String sKey = i.next();
			assertEquals(sKey, String.valueOf(oExpected.get(sKey)), String.valueOf(oActual.get(sKey)));
		}
	}

	@Test
	public void itemsComeBackFromTheirJsonAndFromTheDatabases() throws Exception {
		openQuestionsAndThemes();
		for (JSONObject o : oServer.api().getStandardQuestions()) {
			ItemQuestion oQuestion = new ItemQuestion(o);
			same(o, oQuestion.getJson());
			same(o, DBQuestions.getInstance(oApp).getInfo(o.getInt("id")).getJson());
		}
		ItemQuestionUser oUser = new ItemQuestionUser();
		oUser.setTitle("Любимое блюдо?");
		DBQuestions.getInstance(oApp).saveInfo(oUser);
		// A user question saved without a server id is found under id 0 and comes back as the
		// ItemQuestionUser subclass, not a plain ItemQuestion.
		ItemQuestion oStoredUser = DBQuestions.getInstance(oApp).getInfo(0);
		assertTrue(oStoredUser instanceof ItemQuestionUser);
		same(oUser.getJson(), oStoredUser.getJson());

		for (JSONObject o : oServer.api().getThemes()) {
			ItemFormTheme oTheme = new ItemFormTheme(o);
			// Themes are compared through their own getJson output instead of the raw server
			// object, both after parsing again and after loading from DBFormThemes.
			same(oTheme.getJson(), new ItemFormTheme(oTheme.getJson()).getJson());
			same(oTheme.getJson(), DBFormThemes.getInstance(oApp).getInfo(o.getInt("id")).getJson());
		}

		ItemForm oForm = new ItemForm();
		oForm.setTitle("Анкета Д'Артаньяна");
		oForm.setTheme(DBFormThemes.getInstance(oApp).getInfo(2));
		oForm.setQuestions(new ArrayList<>(Arrays.asList("1", "4", "0")));
		oForm.setCreatedNow();
		// setSent gives the form server id 7, which is why the stored copy is loaded with
		// getInfo(7). The apostrophe in the title also exercises quoting on save.
		oForm.setSent(new JSONObject("{id:7,url:'f/7'}"));
		same(oForm.getJson(), new ItemForm(oForm.getJson()).getJson());
		DBForms.getInstance(oApp).saveInfo(oForm);
		same(oForm.getJson(), DBForms.getInstance(oApp).getInfo(7).getJson());

		// a question not yet saved on the server is listed by its uid
		DBQuestions.getInstance(oApp).saveInfo(new ItemQuestion(new JSONObject("{key:'u-1',text:'Свой',type:1}")));
		oForm.setQuestions(new ArrayList<>(Arrays.asList("1", "u-1")));
		// Index 1 is "u-1", which is resolved to the question saved above by its key instead of by
		// a numeric id.
		assertEquals("Свой", oForm.getQuestions().get(1).getTitle());

		int nFormId = serverForm(0, "Про меня", 0, 3);
		JSONObject oServerReply = oServer.api().getReply(reply(nFormId, "Маша", "Мария", "В школе"));
		ItemReply oReply = new ItemReply(nFormId, null).parseJson(oServerReply);
		same(oServerReply, oReply.getJson());
		DBFormReplies.getInstance(oApp).saveInfo(oReply);
		same(oServerReply, DBFormReplies.getInstance(oApp).getInfo(oReply.getKey()).getJson());
		// A key passed to the constructor appears under "key" in the JSON even with no parsed
		// data.
		assertEquals("k1", new ItemReply(nFormId, "k1").getJson().getString("key"));

		// a reply that names its sender in a nested "user" object
		ItemReply oNested = new ItemReply(0, null).parseJson(new JSONObject("{user:{uid:7,name:'Петя',photo:'p.png'}}"));
		assertEquals("Петя", oNested.getUserName());
		assertEquals("p.png", oNested.getUserPhoto());
		// On output the nested user object becomes the flat user_uid field, and parsing that flat
		// JSON again keeps the value 7.
		assertEquals(7, new ItemReply(0, null).parseJson(oNested.getJson()).getJson().getInt("user_uid"));
	}
}
