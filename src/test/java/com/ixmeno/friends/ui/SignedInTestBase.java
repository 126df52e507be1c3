/*
 * Data flows from api and serverForm to the test server, and from the screen back through rows,
 * texts and row. rows forces the RecyclerView into a layout tall enough to bind every item, and
 * collect gathers TextView texts depth-first. click and menu idle the main looper so posted work
 * finishes before the test goes on.
 */
package com.ixmeno.friends.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmeno.friends.R;
import com.ixmeno.friends.SignedUserTestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** Helpers to drive MainActivity for a signed-in user. */
public abstract class SignedInTestBase extends SignedUserTestBase {

	/**
	 * Adds the action under key "a" and returns the server's reply as read by post.
	 */
	protected static JSONObject api(String sAction, JSONObject oMsg) throws Exception {
		return post(oMsg.put("a", sAction));
	}

	/** A form of this user on the server, with questions 1-3 and theme 1 */
	protected int serverForm(String sTitle, int nArc) throws Exception {
		// Creates the form and returns its id taken from the server's reply.
		return api("friends.form.add", new JSONObject().put("uid", nUid).put("form", new JSONObject().put("title", sTitle)
				.put("theme", 1).put("arc", nArc).put("questions", new JSONArray().put("1").put("2").put("3")))).getInt("id");
	}

	protected MainActivity start() throws Exception {
		MainActivity oActivity = startMain();
		// More than one row means the forms have arrived, not just the header.
		waitFor("list", () -> rows(oActivity).size() > 1);
		return oActivity;
	}

	protected static Fragment fragment(MainActivity oActivity) {
		// Idling commits pending fragment transactions before the content fragment is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return oActivity.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** The current list's rows, all laid out */
	protected static List<View> rows(Activity oActivity) {
		RecyclerView oList = oActivity.findViewById(R.id.list);
		// An exact 480 by 100000 size lays out every item, so findViewHolderForAdapterPosition
		// finds holders that would otherwise be off screen.
		oList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		oList.layout(0, 0, 480, 100000);
		List<View> aRes = new ArrayList<>();
		for (int i = 0; i < oList.getAdapter().getItemCount(); i++)
			aRes.add(oList.findViewHolderForAdapterPosition(i).itemView);
		return aRes;
	}

	protected static List<String> texts(Activity oActivity) {
		List<String> aRes = new ArrayList<>();
		for (View v : rows(oActivity))
			collect(v, aRes);
		return aRes;
	}

	/**
	 * TextView subclasses such as buttons are included too. Texts are collected in view tree
	 * order.
	 */
	private static void collect(View v, List<String> aRes) {
		if (v instanceof TextView)
			aRes.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), aRes);
	}

	/** The row showing this text */
	protected static View row(Activity oActivity, String sText) {
		// Returns the first row containing exactly this text. If none does, it throws with every
		// visible text listed.
		for (View v : rows(oActivity)) {
			List<String> aTexts = new ArrayList<>();
			collect(v, aTexts);
			if (aTexts.contains(sText))
				return v;
		}
		throw new AssertionError("no row " + sText + " in " + texts(oActivity));
	}

	protected static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String message(AlertDialog oDialog) {
		return ((TextView) oDialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Clicks the header name, types the new name in the dialog and confirms it */
	protected static void rename(Activity oActivity, String sName) {
		// The name in the header row, which is row 0, opens the rename dialog.
		click(rows(oActivity).get(0).findViewById(R.id.tv_title_name));
		((EditText) dialog().findViewById(R.id.ed_text)).setText(sName);
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
	}

	protected static void menu(MainActivity oActivity, int nId) {
		// Clicks the menu item through the activity's shadow, then idles so its handler's posted
		// work runs.
		shadowOf(oActivity).clickMenuItem(nId);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
