/*
 * Checks the query methods of DBFormReplies and DBForms against small fixtures saved through the
 * items' own JSON parsing, with oApp supplied by SignedUserTestBase. Replies are filtered by form
 * id, a time threshold and answer text, and are returned newest first. Forms are counted as
 * active, archived, waiting to send and by total shares. The test then closes and reopens the
 * databases.
 */
package com.ixmeno.friends.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.ixmeno.friends.SignedUserTestBase;
import com.ixmeno.friends.model.ItemForm;
import com.ixmeno.friends.model.ItemReply;

import org.json.JSONObject;
import org.junit.Test;

public class QueriesTest extends SignedUserTestBase {

	/**
	 * Appends each row's key in cursor order and closes the cursor once it is drained. The keys
	 * are single letters, so a result such as "cba" reads directly as the row order.
	 */
	private static String keys(Cursor oCursor) {
		String s = "";
		while (oCursor.moveToNext()) s += new ItemReply(oCursor).getKey();
		oCursor.close();
		return s;
	}

	@Test
	public void repliesFilterByFormTimeAndTextNewestFirst() throws Exception {
		DBFormReplies oDb = DBFormReplies.getInstance(oApp);
		String[] aReplies = {"{fid:1,key:'a',ts:100,answers:[{id:1,type:1,text:'борщ'}]}",
				"{fid:1,key:'b',ts:200,answers:[{id:1,type:1,text:'суп'}]}", "{fid:2,key:'c',ts:300}"};
		for (String s : aReplies) oDb.saveInfo(new ItemReply(0, null).parseJson(new JSONObject(s)));
		// In getCount, a form id of -1 matches every form. Both null and "" turn off the text
		// filter. A threshold of 150 keeps only b at ts 200. Form 3 has no replies. "борщ" appears
		// only in reply a.
		assertEquals(3, oDb.getCount(-1, 0, ""));
		assertEquals(2, oDb.getCount(1, 0, null));
		assertEquals(1, oDb.getCount(1, 150, ""));
		assertEquals(0, oDb.getCount(3, 0, ""));
		assertEquals(1, oDb.getCount(-1, 0, "борщ"));
		// Newest first by ts: c at 300, b at 200, a at 100.
		assertEquals("cba", keys(oDb.getCursor(-1, 0, "")));
		assertEquals("ba", keys(oDb.getCursor(1, 0, "")));
		assertEquals("b", keys(oDb.getCursor(1, 100, "суп")));
	}

	@Test
	public void formCountsActiveArchiveToSendAndShares() throws Exception {
		DBForms oDb = DBForms.getInstance(oApp);
		String[] aForms = {"{id:1,title:'A',sent:1,share_count:2,questions:[]}",
				"{id:2,title:\"O'Neil\",sent:0,share_count:3,questions:[]}",
				"{id:3,title:'C',arc:1,sent:1,share_count:4,questions:[]}"};
		// Form 2's title holds an apostrophe, so the later search for "O'N" checks that quoted
		// text still matches.
		for (String s : aForms) oDb.saveInfo(new ItemForm(new JSONObject(s)));
		assertEquals(3, oDb.getCount());
		// Active means not archived: forms 1 and 2. Only form 2 has sent 0, so one form waits to
		// send. Shares are summed over all forms, archived included: 2 + 3 + 4 = 9.
		assertEquals(2, oDb.getCountActive());
		assertEquals(2, oDb.getCursorActive("").getCount());
		assertEquals(1, oDb.getCursorArchive("").getCount());
		assertEquals(1, oDb.getCountToSend());
		assertEquals(9, oDb.getCountShares());
		assertEquals(1, oDb.getCursor("O'N").getCount());
		// The only archived form is titled C, so searching "A" inside the archive finds nothing;
		// the search applies on top of the archive filter.
		assertEquals(0, oDb.getCursorArchive("A").getCount());

		// a closed database opens again on the next use
		DBForms.destroy();
		// Both singletons are destroyed before reuse, which checks that getInstance reopens them.
		// The question cursor is closed at once so nothing stays open.
		DBQuestions.destroy();
		assertEquals(3, DBForms.getInstance(oApp).getCount());
		DBQuestions.getInstance(oApp).getCursor("").close();
	}
}
