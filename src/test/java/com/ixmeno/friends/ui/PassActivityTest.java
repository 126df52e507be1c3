/*
 * Tests for PassActivity, the PIN screen shown after sign-in. On a first visit it shows the stored
 * name and avatar with a create-PIN hint and syncs the question and theme databases from the
 * server. An empty PIN then enters without storing a password. A non-empty PIN is first confirmed
 * in a dialog and is checked on later visits. The enter helper types a PIN, clicks the button,
 * idles, and returns the next started intent or null.
 */
package com.ixmeno.friends.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.friends.AppTestBase;
import com.ixmeno.friends.R;
import com.ixmeno.friends.db.DBFormThemes;
import com.ixmeno.friends.db.DBQuestions;
import com.ixmeno.friends.utils.SettingsFriends;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PassActivityTest extends AppTestBase {

	@Test
	public void firstVisitShowsAccountSyncsDatabasesAndEntersWithoutPin() throws Exception {
		SettingsFriends.setStringValue("user_name", "Ivan Petrov");
		SettingsFriends.setStringValue("user_photo", "http://127.0.0.1:18765/friends/pic/ava.png");
		PassActivity oActivity = Robolectric.buildActivity(PassActivity.class).setup().get();
		assertEquals("Ivan Petrov", ((TextView) oActivity.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(oActivity.getString(R.string.action_pass_create),
				((TextInputLayout) oActivity.findViewById(R.id.frame_ed_pass)).getHint().toString());
		// The avatar is loaded asynchronously, and the photo button is hidden once the picture is
		// shown.
		waitFor("avatar", () -> ((ImageView) oActivity.findViewById(R.id.im_ava)).getDrawable() != null
				&& oActivity.findViewById(R.id.btn_photo).getVisibility() == View.GONE);
		// The local row counts must match the server's standard questions and themes. count closes
		// each cursor.
		waitFor("questions and themes", () -> count(DBQuestions.getInstance(oActivity).getCursor("")) == oServer.api().getStandardQuestions().size()
				&& count(DBFormThemes.getInstance(oActivity).getCursor("")) == oServer.api().getThemes().size());

		assertEquals(MainActivity.class.getName(), enter(oActivity, "").getComponent().getClassName());
		// Entering with an empty PIN leaves password at its default of 0.
		assertEquals(0, SettingsFriends.getIntValue("password", 0));
	}

	@Test
	public void pinIsCreatedOnceAndCheckedOnLaterVisits() throws Exception {
		PassActivity oFirst = Robolectric.buildActivity(PassActivity.class).setup().get();
		// On the first visit a non-empty PIN opens a confirmation dialog that shows it, so no
		// activity starts yet.
		assertNull(enter(oFirst, "1234"));
		AlertDialog oConfirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(oConfirm).getMessage().toString().contains("1234"));
		oConfirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(oFirst).getNextStartedActivity().getComponent().getClassName());

		// A new instance over the same settings stands for a later visit, where the stored PIN is
		// checked.
		PassActivity oLater = Robolectric.buildActivity(PassActivity.class).setup().get();
		assertNull(enter(oLater, "4321"));
		assertEquals(oLater.getString(R.string.action_pass_fail), snackbar(oLater));
		assertNull(enter(oLater, ""));
		assertEquals(oLater.getString(R.string.action_pass_needed), snackbar(oLater));
		EditText oPass = oLater.findViewById(R.id.ed_pass);
		oPass.setText("1234");
		// The keyboard's done action is a second way to submit, and it enters with the right PIN.
		oPass.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(MainActivity.class.getName(), shadowOf(oLater).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Returns null when the screen stays put, for example on a wrong or missing PIN.
	 */
	private static android.content.Intent enter(PassActivity oActivity, String sPin) {
		((EditText) oActivity.findViewById(R.id.ed_pass)).setText(sPin);
		oActivity.findViewById(R.id.btn_pass).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(oActivity).getNextStartedActivity();
	}

	private static String snackbar(PassActivity oActivity) {
		TextView oText = oActivity.findViewById(R.id.snackbar_text);
		// Null when no snackbar has been shown.
		return oText == null ? null : oText.getText().toString();
	}

	/**
	 * Reads the row count, then closes the cursor so the caller gets only the number.
	 */
	private static int count(Cursor oCursor) {
		int nRes = oCursor.getCount();
		oCursor.close();
		return nRes;
	}
}
