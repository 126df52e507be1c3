/*
 * Checks Log's switch for writing to a file: switchStatus flips the status flag in the default
 * preferences, names the log file and shows a toast, Log.w writes to that file only while the flag
 * is on, and checkStatus shows a toast only while it is on.
 */
package com.ixmeno.lib.exchange.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixmeno.friends.R;
import com.ixmeno.lib.exchange.ExchangeTestBase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LogTest extends ExchangeTestBase {

	@Test
	public void logToFileSwitchesOnAndOff() throws Exception {
		SharedPreferences oPrefs = PreferenceManager.getDefaultSharedPreferences(oApp);
		try {
			Log.checkStatus(oApp);
			assertEquals(0, ShadowToast.shownToastCount());

			Log.switchStatus(oApp);
			assertEquals(oApp.getString(R.string.exch_logger_file_enabled), ShadowToast.getTextOfLatestToast());
			assertTrue(oPrefs.getBoolean("status", false));
			// The file name comes from the preferences that switchStatus wrote.
			File oFile = new File(oPrefs.getString("file_name", ""));
			Log.w("written to file");
			assertTrue(new String(Files.readAllBytes(oFile.toPath()), "UTF-8").contains("written to file"));
			Log.checkStatus(oApp);
			// One toast from switching on plus one from checkStatus, which toasts while file
			// logging is on.
			assertEquals(2, ShadowToast.shownToastCount());

			Log.switchStatus(oApp);
			assertEquals(oApp.getString(R.string.exch_logger_file_disabled), ShadowToast.getTextOfLatestToast());
			assertFalse(oPrefs.getBoolean("status", true));
			Log.w("not written");
			assertFalse(new String(Files.readAllBytes(oFile.toPath()), "UTF-8").contains("not written"));
			Log.checkStatus(oApp);
			// Still 3: the off switch made the third toast and checkStatus adds none while logging
			// is off.
			assertEquals(3, ShadowToast.shownToastCount());
		} finally {
			// Clearing the preferences and running checkInit leaves file logging off for the tests
			// that follow.
			oPrefs.edit().clear().commit();
			Log.checkInit(oApp);
		}
	}
}
