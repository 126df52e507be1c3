/*
 * Checks that sharing a form starts a chooser wrapping an ACTION_SEND intent whose text is the
 * form URL, and that each share is counted on the server. The first test uses three entry points:
 * the card's share button, the first item of the card's long-click menu, and the FAB on the
 * preview. The second calls Intents.sendShareIntent directly: a relative path is given the picture
 * server prefix, and a null URL shows a toast and is not counted.
 */
package com.ixmeno.friends.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.ixmeno.friends.R;
import com.ixmeno.friends.SignedUserTestBase;
import com.ixmeno.friends.utils.Intents;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends SignedUserTestBase {

	/**
	 * Consumes the next started activity. It returns null when none started, and otherwise checks
	 * that the chooser wraps a send intent.
	 */
	private String sharedText(MainActivity oActivity) {
		Intent oChooser = shadowOf(oActivity).getNextStartedActivity();
		if (oChooser == null) return null;
		assertEquals(Intent.ACTION_CHOOSER, oChooser.getAction());
		Intent oSend = oChooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, oSend.getAction());
		return oSend.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void cardMenuAndFabShareTheLinkAndCountTheShare() throws Exception {
		int nId = serverForm(0, "Про меня", 0, 3);
		String sUrl = oServer.api().getForm(nId).getString("url");
		MainActivity oActivity = startMain();
		waitFor("form card", () -> find(list(oActivity), 5, 0) > 0);
		View oCard = item(list(oActivity), find(list(oActivity), 5, 0));

		oCard.findViewById(R.id.frame_share).performClick();
		assertEquals(sUrl, sharedText(oActivity));
		// The count grows asynchronously, and each entry point adds exactly one.
		waitFor("share counted", () -> oServer.api().getShareCount(nId) == 1);

		oCard.performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		assertEquals(sUrl, sharedText(oActivity));
		waitFor("menu share counted", () -> oServer.api().getShareCount(nId) == 2);

		oActivity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, FormPreviewFragment.getInstance(nId)).commitNow();
		oActivity.getFab().performClick();
		assertEquals(sUrl, sharedText(oActivity));
		waitFor("fab share counted", () -> oServer.api().getShareCount(nId) == 3);
	}

	@Test
	public void relativeUrlGetsPictureServerPrefixAndNoUrlShowsToast() throws Exception {
		int nId = serverForm(0, "Про меня", 0, 3);
		MainActivity oActivity = startMain();
		Intents.sendShareIntent(oActivity, "a/1.jpg", nId);
		// The relative path "a/1.jpg" is prefixed with the picture server's address.
		assertEquals("http://127.0.0.1:18765/friends/pic/a/1.jpg", sharedText(oActivity));
		waitFor("share counted", () -> oServer.api().getShareCount(nId) == 1);

		Intents.sendShareIntent(oActivity, null, nId);
		assertNull(sharedText(oActivity));
		assertEquals("Не удалось расшарить анкету №" + nId + "\nurl: null\nОбратитесь к разработчику",
				ShadowToast.getTextOfLatestToast());
		// The count is asynchronous, so this pause gives a stray count request time to arrive
		// before the test asserts it is still 1.
		Thread.sleep(300);
		assertEquals(1, oServer.api().getShareCount(nId));
	}
}
