/*
 * Opens FormPreviewFragment for a server form that has one reply, clicks the reply card, and
 * checks the expanded detail list. The list shows a header with the quoted title, the replier's
 * name, the date and the avatar, then question and answer rows in the theme's colours. The last
 * question has an empty answer because the reply gave only two.
 */
package com.ixmeno.friends.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.friends.R;
import com.ixmeno.friends.SignedUserTestBase;

import org.junit.Test;

public class ReplyPreviewTest extends SignedUserTestBase {

	@Test
	public void replyShowsAnswersInThemeColoursWithReplierNameDateAndAvatar() throws Exception {
		int nId = serverForm(0, "Про меня", 0, 3);
		String sKey = reply(nId, "Маша", "Мария", "В школе");
		MainActivity oActivity = startMain();
		oActivity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, FormPreviewFragment.getInstance(nId)).commitNow();
		// The reply card is bound only after the replies sync, so the test polls until find
		// reports a position above 0.
		waitFor("reply card", () -> find(list(oActivity), 7, 0) > 0);
		item(list(oActivity), find(list(oActivity), 7, 0)).performClick();
		// After the click the list holds 9 items: the header plus the rows checked below.
		waitFor("reply", () -> list(oActivity).getAdapter().getItemCount() == 9);

		RecyclerView oList = list(oActivity);
		String[] aExpected = {"1. Как тебя зовут?", "Мария", "2. Как мы с тобой познакомились?", "В школе",
				"3. Что ты обо мне думаешь?", ""};
		// Rows start at position 2 and alternate: even i is a question title and odd i is its
		// answer. For example, i = 1 reads tv_value of row 3, which is the first answer. Titles
		// and answers use different text colours over the same background.
		for (int i = 0; i < aExpected.length; i++) {
			View oRow = item(oList, i + 2);
			TextView oText = oRow.findViewById(i % 2 == 0 ? R.id.tv_title : R.id.tv_value);
			assertEquals(aExpected[i], oText.getText().toString());
			assertEquals(Color.parseColor(i % 2 == 0 ? "#01579b" : "#0288d1"), oText.getCurrentTextColor());
			assertEquals(Color.parseColor("#e1f5fe"), ((ColorDrawable) oRow.getBackground()).getColor());
		}
		// The list itself has the same background colour as the rows.
		assertEquals(Color.parseColor("#e1f5fe"), ((ColorDrawable) oList.getBackground()).getColor());

		View oHeader = item(oList, 0);
		assertEquals("\"Про меня\"", text(oHeader, R.id.tv_title));
		assertEquals("Маша", text(oHeader, R.id.tv_title_name));
		long nTs = oServer.api().getReply(sKey).getLong("ts");
		// The date uses the server's own reply timestamp. %te is the day without a leading zero
		// and %<tm is the two-digit month of the same value.
		assertEquals(String.format("%te.%<tm.%<tY", nTs), text(oHeader, R.id.tv_title_date));
		// The avatar is loaded asynchronously. It counts as shown once the drawable is a bitmap.
		waitFor("avatar", () -> ((ImageView) item(list(oActivity), 0).findViewById(R.id.im_small)).getDrawable() instanceof BitmapDrawable);
	}
}
