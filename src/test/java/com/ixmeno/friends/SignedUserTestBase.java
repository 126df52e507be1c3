/*
 * Base for tests that need a signed-in user. Before each test it resets the server, writes the
 * sign-in settings, and registers the user with a friends.user.info message to get a uid. Helpers
 * post raw messages, add forms and replies on the server, open the app's databases and wait for
 * their first sync, run the SenderService, and read RecyclerView items. After each test it waits
 * until every opened database has stored "lastUpdate".
 */
package com.ixmeno.friends;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixmeno.friends.db.DBBase;
import com.ixmeno.friends.db.DBFormThemes;
import com.ixmeno.friends.db.DBForms;
import com.ixmeno.friends.db.DBQuestions;
import com.ixmeno.friends.service.SenderService;
import com.ixmeno.friends.ui.MainActivity;
import com.ixmeno.friends.utils.SettingsFriends;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A user signed in as LoginActivity.setUserAndContinue leaves it, registered on the server stand-in. */
public abstract class SignedUserTestBase extends AppTestBase {

	protected Application oApp;
	protected int nUid;

	@Before
	public void signIn() throws Exception {
		// Reset first, so data from the previous test is gone before the new user registers.
		oServer.reset();
		oApp = RuntimeEnvironment.getApplication();
		// Key and value pairs, written two at a time below.
		String[] aPrefs = {"user_scheme_group", "google", "user_scheme", "google.com", "user_id", "42",
				"user_name", "Ivan Petrov", "user_mail", "a@b.c", "user_photo", "http://127.0.0.1:18765/friends/pic/ava.png"};
		for (int i = 0; i < aPrefs.length; i += 2) SettingsFriends.setStringValue(aPrefs[i], aPrefs[i + 1]);
		// The uid comes from the server's answer and is stored as an int setting next to the
		// strings.
		nUid = post(new JSONObject().put("a", "friends.user.info").put("provider", "google.com").put("user_id", "42")
				.put("name", "Ivan Petrov")).getInt("uid");
		SettingsFriends.setIntValue("user_uid", nUid);
	}

	/** Lets the syncs that the test's databases started end before they are closed. */
	@After
	public void waitForSyncs() throws Exception {
		// JUnit runs a subclass's @After before the superclass's, so these waits end before
		// AppTestBase closes the databases.
		for (String s : new String[] {"DBForms", "DBQuestions", "DBFormThemes", "DBFormReplies"}) {
			DBBase oDb = (DBBase) getStatic(Class.forName("com.ixmeno.friends.db." + s), "oAdapter");
			// A database never opened in the test is null and skipped.
			if (oDb != null) waitFor(s + " sync", () -> synced(oDb));
		}
	}

	protected static boolean synced(DBBase oDb) {
		// "lastUpdate" is saved only at the end of a sync, so a non-null value means at least one
		// sync got that far.
		return oDb.getSettingsValue("lastUpdate") != null;
	}

	/** Posts one message to the server stand-in, returns its answer. */
	protected static JSONObject post(JSONObject oMsg) throws Exception {
		HttpURLConnection oConn = (HttpURLConnection) new URL("http://127.0.0.1:18765/friends/api").openConnection();
		oConn.setDoOutput(true);
		// The request wraps the message in the app's packet shape: an empty client object and a
		// one-element messages array. The answer's first message is returned.
		oConn.getOutputStream().write(new JSONObject().put("client", new JSONObject())
				.put("messages", new JSONArray().put(oMsg)).toString().getBytes(StandardCharsets.UTF_8));
		return new JSONObject(new String(oConn.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
				.getJSONArray("messages").getJSONObject(0);
	}

	/** Adds (nId 0) or updates a form of this user on the server, theme 2 "Ocean"; returns its id. */
	protected int serverForm(int nId, String sTitle, int nArc, int nQuestions) throws Exception {
		JSONArray aQ = new JSONArray();
		// Questions are the numbers 1 to nQuestions as strings; 3 gives ["1","2","3"].
		for (int i = 1; i <= nQuestions; i++) aQ.put(String.valueOf(i));
		return post(new JSONObject().put("a", "friends.form.add").put("uid", nUid).put("form", new JSONObject()
				.put("id", nId).put("title", sTitle).put("theme", 2).put("arc", nArc).put("questions", aQ))).getInt("id");
	}

	/** A friend's reply to questions 1 and 2, as a respondent sends it; returns its key. */
	protected static String reply(int nFormId, String sName, String sAnswer1, String sAnswer2) throws Exception {
		return post(new JSONObject().put("a", "friends.answer.add").put("id", nFormId).put("name", sName)
				.put("photo", "http://127.0.0.1:18765/friends/pic/friend.png").put("answers", new JSONArray()
						.put(new JSONObject().put("id", 1).put("type", 1).put("text", sAnswer1))
						.put(new JSONObject().put("id", 2).put("type", 2).put("text", sAnswer2)))).getString("key");
	}

	/** Opens the question and theme databases as the PIN screen does and waits for their sync. */
	protected void openQuestionsAndThemes() throws Exception {
		DBBase oQuestions = DBQuestions.getInstance(oApp), oThemes = DBFormThemes.getInstance(oApp);
		// Waits until both databases have stored a sync time.
		waitFor("questions and themes", () -> synced(oQuestions) && synced(oThemes));
	}

	/** The forms list of a signed-in user, after its forms have synced. */
	protected MainActivity startMain() throws Exception {
		openQuestionsAndThemes();
		// setup drives the activity through create, start and resume.
		MainActivity oActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// DBForms.getInstance opens the database here if it is not already open; the wait holds
		// until its first sync time is stored.
		waitFor("forms", () -> synced(DBForms.getInstance(oApp)));
		return oActivity;
	}

	/** Runs the SenderService that MainActivity started on "data.send", as the system would. */
	protected void runSender() {
		// Runs pending main-looper work first, so the service start from MainActivity has been
		// recorded.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent oIntent = shadowOf(oApp).getNextStartedService();
		// Fails the test if the next started service is not SenderService.
		org.junit.Assert.assertEquals(SenderService.class.getName(), oIntent.getComponent().getClassName());
		// Creates the service and delivers one start command with flags 0 and start id 1.
		Robolectric.buildService(SenderService.class, oIntent).create().startCommand(0, 1);
	}

	protected static RecyclerView list(Activity oActivity) {
		return oActivity.findViewById(R.id.list);
	}

	/** The view of list item nPos, as the list's adapter creates and binds it. */
	@SuppressWarnings("unchecked")
	protected static View item(RecyclerView oList, int nPos) {
		RecyclerView.Adapter oAdapter = oList.getAdapter();
		// A fresh holder outside the list's layout, so the returned view is bound but not
		// attached.
		RecyclerView.ViewHolder oHolder = oAdapter.createViewHolder(oList, oAdapter.getItemViewType(nPos));
		oAdapter.bindViewHolder(oHolder, nPos);
		return oHolder.itemView;
	}

	/** Position of the first item of that view type at or after nFrom, -1 if none. */
	protected static int find(RecyclerView oList, int nType, int nFrom) {
		// Scans item view types from nFrom to the end of the adapter.
		for (int i = nFrom; i < oList.getAdapter().getItemCount(); i++)
			if (oList.getAdapter().getItemViewType(i) == nType) return i;
		return -1;
	}

	protected static int count(RecyclerView oList, int nType) {
		int n = 0;
		// Counts every position whose view type equals nType.
		for (int i = 0; i < oList.getAdapter().getItemCount(); i++) n += oList.getAdapter().getItemViewType(i) == nType ? 1 : 0;
		return n;
	}

	protected static String text(View oView, int nId) {
		// The view with that id must be a TextView, or the cast throws.
		return ((TextView) oView.findViewById(nId)).getText().toString();
	}
}
