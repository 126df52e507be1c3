/*
 * Launches the app the way its host does, draws the first screen to an image, and checks that
 * start-up reaches the fake server from AppTestBase. It uses the package's launcher intent under
 * Robolectric with native graphics. A local receiver is registered before launch so the
 * config-ready broadcast cannot be missed. The window is then measured, drawn to
 * target/login-screen.png and walked by collectTexts to check the login button. After that the
 * test waits, through the inherited waitFor and oServer, for the passport ping, the remote config,
 * the push token and a location listener.
 */
package com.ixmeno.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.Intents;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The start command: the app as its host starts it, the login screen drawn to target/login-screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

	@Test
	public void appStartsAndShowsLogin() throws Exception {
		Context oApp = RuntimeEnvironment.getApplication();
		// An AtomicBoolean gives the anonymous receiver a final holder it can set, and the later
		// waitFor polls it.
		AtomicBoolean bConfig = new AtomicBoolean();
		// Registered before the activity is built, because the config broadcast can be sent during
		// start-up.
		LocalBroadcastManager.getInstance(oApp).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				bConfig.set(true);
			}
		}, new IntentFilter(Intents.CONFIG_READY));

		// The launcher intent is read from the package manager instead of naming an activity, so
		// the test follows whatever the manifest declares as the launcher.
		Intent oLaunch = oApp.getPackageManager().getLaunchIntentForPackage(oApp.getPackageName());
		Class<? extends Activity> cLauncher = Class.forName(oLaunch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives the activity through create, start and resume, so the login layout is
		// inflated before it is drawn.
		Activity oActivity = Robolectric.buildActivity(cLauncher, oLaunch).setup().get();

		View oDecor = oActivity.getWindow().getDecorView();
		// EXACTLY specs of 1080 by 1920 force one full-screen layout pass, and the bitmap below
		// has the same size so the whole window is captured.
		oDecor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		oDecor.layout(0, 0, 1080, 1920);
		Bitmap oBmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		oDecor.draw(new Canvas(oBmp));
		// The path is relative to the working directory of the test run, so the target folder must
		// exist there.
		try (FileOutputStream out = new FileOutputStream(new File("target", "login-screen.png"))) {
			oBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder sTexts = new StringBuilder();
		collectTexts(oDecor, sTexts);
		System.out.println("Login screen (" + cLauncher.getSimpleName() + "), target/login-screen.png:\n" + sTexts);
		// The dump prints resource entry names, so the VK login button is matched by its id name
		// and not by its label; on failure the whole dump is the message.
		assertTrue(sTexts.toString(), sTexts.toString().contains("btn_login_vk"));

		assertEquals("friends", SettingsExchange.IDENT_APP);
		// Both conditions must hold: a ping alone is not enough until a passport has also reached
		// the server.
		waitFor("ping with the passport", () -> oServer.getPingCount() > 0 && oServer.getLastPassport() != null);
		JSONObject oPassport = oServer.getLastPassport();
		assertEquals("friends", oPassport.optString("app"));
		assertEquals("main", oPassport.optString("edition"));
		waitFor("remote config", bConfig::get);
		// The token is read only after the config has arrived, then polled until the server has
		// received that same token.
		String sToken = FirebaseInstanceId.getInstance().getToken();
		waitFor("push token", () -> sToken.equals(oServer.getLastPushToken()));
		LocationManager oLoc = (LocationManager) oApp.getSystemService(Context.LOCATION_SERVICE);
		// Start-up must leave at least one location-update listener registered with the shadow
		// LocationManager.
		assertFalse(shadowOf(oLoc).getRequestLocationUpdateListeners().isEmpty());
	}

	/**
	 * Walks the view tree depth first and appends one line per view worth reading. A view that is
	 * not VISIBLE returns before the recursion, so its whole subtree is skipped. A TextView with
	 * text gives "Class id: text". Any other view that is clickable or has a content description
	 * gives "Class id [description]", where a clickable view with no description prints null.
	 */
	private static void collectTexts(View oView, StringBuilder sOut) {
		if (oView.getVisibility() != View.VISIBLE) return;
		// Only positive ids have resource names; views without an id get an empty name, so the
		// line still keeps its layout.
		String sId = oView.getId() > 0 ? oView.getResources().getResourceEntryName(oView.getId()) : "";
		if (oView instanceof TextView && ((TextView) oView).getText().length() > 0)
			sOut.append(oView.getClass().getSimpleName()).append(' ').append(sId).append(": ").append(((TextView) oView).getText()).append('\n');
		else if (oView.isClickable() || oView.getContentDescription() != null)
			sOut.append(oView.getClass().getSimpleName()).append(' ').append(sId).append(" [").append(oView.getContentDescription()).append("]\n");
		// Children are visited in index order, so the dump follows drawing order within each
		// parent.
		if (oView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) oView).getChildCount(); i++)
				collectTexts(((ViewGroup) oView).getChildAt(i), sOut);
	}
}
