/*
 * Robolectric tests of LoginActivity sign-in. signIn builds the screen, clicks a provider button
 * and answers the started request with a result: null data on cancel, account extras otherwise. It
 * then idles the main looper so the result handling runs. On success the tests check that
 * PassActivity opens next, that the account fields are in SettingsFriends, and that the server
 * holds a user with the same fields. On failure they check that nothing starts and a snackbar
 * appears. The guest path and a returning user are covered as well.
 */
package com.ixmeno.friends.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmeno.friends.AppTestBase;
import com.ixmeno.friends.R;
import com.ixmeno.friends.db.DBForms;
import com.ixmeno.friends.model.ItemForm;
import com.ixmeno.friends.utils.SettingsFriends;
import com.tapjoy.Tapjoy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class LoginActivityTest extends AppTestBase {

	private static final String PHOTO = "http://127.0.0.1:18765/friends/pic/ava.png";

	@Before
	public void resetState() {
		// The server and the SDK's connected flag are static and persist across tests, so both are
		// reset before each one.
		oServer.reset();
		// The SDK is marked disconnected again, so the first test's wait on isConnected proves the
		// login screen connects it.
		ReflectionHelpers.setStaticField(Tapjoy.class, "bConnected", false);
	}

	@Test
	public void loginScreenConnectsTapjoyAndReportsPortalOpen() throws Exception {
		LoginActivity oActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		for (int nId : new int[] {R.id.btn_login_vk, R.id.btn_login_fb, R.id.btn_login_gplus, R.id.btn_login_guest})
			assertTrue(oActivity.findViewById(nId).hasOnClickListeners());
		waitFor("tapjoy", Tapjoy::isConnected);
		// The open event is looked up among the events the test server recorded. It is sent
		// asynchronously, so the test polls.
		waitFor("portal open event", () -> oServer.getEvents().stream().anyMatch(
				o -> o.optString("type").equals("activity open") && o.optString("activity").equals("ACT_PORTAL")));
	}

	@Test
	public void signInWithVk() throws Exception {
		// Each provider is stored as its scheme string, here "vk.com".
		assertSignedIn(signIn(R.id.btn_login_vk, Activity.RESULT_OK), "vk.com");
	}

	@Test
	public void signInWithFacebook() throws Exception {
		assertSignedIn(signIn(R.id.btn_login_fb, Activity.RESULT_OK), "facebook.com");
	}

	@Test
	public void signInWithGoogle() throws Exception {
		assertSignedIn(signIn(R.id.btn_login_gplus, Activity.RESULT_OK), "google.com");
	}

	@Test
	public void returningVkUserWakesUpSessionUnderSameUid() throws Exception {
		// Registers through the VK button first. assertComesBack then starts the app again and
		// expects the same uid.
		assertComesBack(assertSignedIn(signIn(R.id.btn_login_vk, Activity.RESULT_OK), "vk.com"));
	}

	@Test
	public void returningFirebaseUserIsSignedInAgainUnderSameUid() throws Exception {
		assertComesBack(assertSignedIn(signIn(R.id.btn_login_fb, Activity.RESULT_OK), "facebook.com"));
	}

	@Test
	public void cancelledOrFailedSignInShowsSnackbar() throws Exception {
		// A cancelled result carries null data. Facebook reports a cancel, while the Google and VK
		// buttons report a failure. RESULT_FIRST_USER on the Facebook button is a login error.
		// Only the start of each snackbar is matched.
		assertNotSignedIn(signIn(R.id.btn_login_fb, Activity.RESULT_CANCELED), "Отмена входа.");
		assertNotSignedIn(signIn(R.id.btn_login_gplus, Activity.RESULT_CANCELED), "Authentication failed");
		assertNotSignedIn(signIn(R.id.btn_login_vk, Activity.RESULT_CANCELED), "Authentication failed");
		assertNotSignedIn(signIn(R.id.btn_login_fb, Activity.RESULT_FIRST_USER), "Ошибка входа");
	}

	@Test
	public void guestSeesDemoEditorThenSignInNeededDialog() throws Exception {
		// A local form with id 7 is the demo the guest editor is expected to open.
		DBForms.getInstance(RuntimeEnvironment.getApplication()).saveInfo(
				new ItemForm(new JSONObject("{id:7,title:'Demo form',ts:5,questions:[]}")));
		ActivityController<LoginActivity> oLogin = Robolectric.buildActivity(LoginActivity.class).setup();
		oLogin.get().findViewById(R.id.btn_login_guest).performClick();
		// The guest button starts MainActivity. Its intent is handed to buildActivity so the main
		// screen gets the same extras.
		Intent oIntent = shadowOf(oLogin.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), oIntent.getComponent().getClassName());
		MainActivity oMain = Robolectric.buildActivity(MainActivity.class, oIntent).setup().get();
		Fragment oEditor = oMain.getSupportFragmentManager().findFragmentById(R.id.content);
		assertTrue(oEditor instanceof EditFormQuestionsFragment);
		assertEquals(7, oEditor.getArguments().getInt("form_id"));
		// The form title is bound asynchronously, so the test polls the whole decor view tree.
		waitFor("form title", () -> findText(oMain.getWindow().getDecorView(), "Demo form") != null);

		// Taking the login screen through a full stop and restart cycle brings the guest back to
		// it, which must then show the login-needed dialog.
		oLogin.pause().stop().restart().start().resume();
		Dialog oDialog = ShadowDialog.getLatestDialog();
		assertEquals(oLogin.get().getString(R.string.action_login_needed),
				((TextView) oDialog.findViewById(android.R.id.message)).getText().toString());
	}

	/**
	 * Each provider button starts an activity for a result. receiveResult answers that exact
	 * request with the account.* extras the screen reads, or with null data on RESULT_CANCELED.
	 * Idling the main looper runs the posted callbacks before the activity is returned.
	 */
	private LoginActivity signIn(int nButton, int nResult) {
		LoginActivity oActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		oActivity.findViewById(nButton).performClick();
		Intent oRequest = shadowOf(oActivity).getNextStartedActivity();
		shadowOf(oActivity).receiveResult(oRequest, nResult, nResult == Activity.RESULT_CANCELED ? null
				: new Intent().putExtra("account.id", "42").putExtra("account.name", "Ivan Petrov")
						.putExtra("account.email", "a@b.c").putExtra("account.photo_url", PHOTO));
		shadowOf(Looper.getMainLooper()).idle();
		return oActivity;
	}

	/**
	 * This consumes the next started intent, so it can pass only once per started activity.
	 */
	private void assertPassOpened(Activity oActivity) {
		Intent oNext = shadowOf(oActivity).getNextStartedActivity();
		assertEquals(PassActivity.class.getName(), oNext.getComponent().getClassName());
	}

	/** The app is started again: the account is signed in again, the server knows it (uid not sent). */
	private void assertComesBack(int nUid) throws Exception {
		// The local uid is cleared so a restarted screen must get it from the server again. A new
		// LoginActivity then opens PassActivity on setup, with no button clicked.
		SettingsFriends.setIntValue("user_uid", 0);
		assertPassOpened(Robolectric.buildActivity(LoginActivity.class).setup().get());
		waitFor("uid again", () -> SettingsFriends.getIntValue("user_uid", 0) != 0);
		assertEquals(nUid, SettingsFriends.getIntValue("user_uid", 0));
		// There is still exactly one server user, so the second start reused the account instead
		// of registering a new one.
		assertEquals(1, oServer.api().getUsers().size());
	}

	/** Checks the account in the settings and on the server; returns the uid. */
	private int assertSignedIn(Activity oActivity, String sProvider) throws Exception {
		assertPassOpened(oActivity);
		assertEquals(sProvider, SettingsFriends.getStringValue("user_scheme", ""));
		assertEquals("42", SettingsFriends.getStringValue("user_id", ""));
		assertEquals("Ivan Petrov", SettingsFriends.getStringValue("user_name", ""));
		assertEquals("a@b.c", SettingsFriends.getStringValue("user_mail", ""));
		assertEquals(PHOTO, SettingsFriends.getStringValue("user_photo", ""));
		// Server registration is asynchronous. The wait lasts until a user with this provider
		// exists and a positive uid has been stored locally.
		waitFor("uid", () -> oServer.api().getUsers().stream().anyMatch(o -> o.optString("provider").equals(sProvider))
				&& SettingsFriends.getIntValue("user_uid", -1) > 0);
		int nUid = SettingsFriends.getIntValue("user_uid", -1);
		JSONObject oUser = oServer.api().getUser(nUid);
		// The fields are joined with "|" so one assertion shows every mismatch in a single
		// message.
		assertEquals(sProvider + "|42|Ivan Petrov|a@b.c|" + PHOTO, oUser.optString("provider") + "|" + oUser.optString("user_id")
				+ "|" + oUser.optString("name") + "|" + oUser.optString("mail") + "|" + oUser.optString("photo"));
		return nUid;
	}

	private void assertNotSignedIn(Activity oActivity, String sSnackbar) {
		assertNull(shadowOf(oActivity).getNextStartedActivity());
		TextView oText = oActivity.findViewById(R.id.snackbar_text);
		// The failure message shows the actual snackbar text, or null when there is no snackbar.
		assertTrue(String.valueOf(oText == null ? null : oText.getText()), oText != null && oText.getText().toString().startsWith(sSnackbar));
		// A failed sign-in must leave the stored scheme empty.
		assertEquals("", SettingsFriends.getStringValue("user_scheme", ""));
	}

	/**
	 * Depth-first search of the view tree for a TextView whose text equals sText exactly. It
	 * returns the first match in child order, or null. Other tests in the package use it because
	 * it is package-private and static.
	 */
	static View findText(View oView, String sText) {
		if (oView instanceof TextView && ((TextView) oView).getText().toString().equals(sText)) return oView;
		if (oView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) oView).getChildCount(); i++) {
				View oFound = findText(((ViewGroup) oView).getChildAt(i), sText);
				if (oFound != null) return oFound;
			}
		return null;
	}
}
