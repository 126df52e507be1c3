/*
 * Archives a synced form from its long-click menu and follows it through the app. The local copy
 * becomes archived and unsent, and the sender uploads the arc flag. The list then shows the card
 * under an archive title. The archived card's menu offers one item, which opens
 * FormPreviewFragment for that form.
 */
package com.ixmeno.friends.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.ixmeno.friends.R;
import com.ixmeno.friends.SignedUserTestBase;
import com.ixmeno.friends.db.DBForms;
import com.ixmeno.friends.model.ItemForm;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ArchiveTest extends SignedUserTestBase {

	@Test
	public void archivedFormIsUploadedAgainAndListedInArchiveThatOnlyOpens() throws Exception {
		int nId = serverForm(0, "Про меня", 0, 3);
		MainActivity oActivity = startMain();
		waitFor("form card", () -> find(list(oActivity), 5, 0) > 0);
		item(list(oActivity), find(list(oActivity), 5, 0)).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ItemForm oForm = DBForms.getInstance(oApp).getInfo(nId);
		assertTrue(oForm.isArchived());
		assertFalse(oForm.isSent());

		runSender();
		// The test waits until the server reports arc 1 and nothing is left to send; the archived
		// flag must survive the sync back.
		waitFor("upload", () -> oServer.api().getForm(nId).getInt("arc") == 1 && DBForms.getInstance(oApp).getCountToSend() == 0);
		assertTrue(DBForms.getInstance(oApp).getInfo(nId).isArchived());

		// The archive title row appears only once the card sits below it, so the test waits for
		// the card's index to pass the title's index.
		waitFor("archive section", () -> find(list(oActivity), 5, 0) > find(list(oActivity), 4, 0));
		RecyclerView oList = list(oActivity);
		int nTitle = find(oList, 4, 0);
		assertEquals(oActivity.getString(R.string.forms_archive), text(item(oList, nTitle), R.id.tv_title));
		assertEquals(1, count(oList, 4));
		// There is one archive title, and the archived card is the row straight after it.
		assertEquals(nTitle + 1, find(oList, 5, 0));

		item(oList, nTitle + 1).performLongClick();
		AlertDialog oMenu = (AlertDialog) ShadowDialog.getLatestDialog();
		// An archived form's menu holds a single entry; clicking it and idling opens the preview
		// with the form id as its argument.
		assertEquals(1, oMenu.getListView().getAdapter().getCount());
		oMenu.getListView().performItemClick(null, 0, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Fragment oPreview = oActivity.getSupportFragmentManager().findFragmentById(R.id.content);
		assertTrue(oPreview instanceof FormPreviewFragment);
		assertEquals(nId, oPreview.getArguments().getInt("id"));
	}
}
