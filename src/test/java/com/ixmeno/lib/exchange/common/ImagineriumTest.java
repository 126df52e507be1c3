/*
 * Checks Imaginerium's two loaders: loadPhotoFromSD scales a large JPEG down and turns it by its
 * EXIF orientation, and loadImageThroughCache fetches from the picture server once, then reads the
 * cache until the time stored for the entry has passed. load records the callbacks in call order
 * and waits until the last one is an outcome.
 */
package com.ixmeno.lib.exchange.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.ixmeno.friends.server.PlaceholderPng;
import com.ixmeno.lib.exchange.ExchangeTestBase;
import com.ixmeno.lib.exchange.SettingsExchange;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImagineriumTest extends ExchangeTestBase {

	@Test
	public void photoIsScaledAndTurned() throws Exception {
		File oPhoto = new File(oApp.getFilesDir(), "photo.jpg");
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", oPhoto);
		Bitmap oBitmap = Imaginerium.loadPhotoFromSD(oPhoto.getPath());
		// 1600x1200 comes back at 800x600, half on each side.
		assertEquals(800, oBitmap.getWidth());
		assertEquals(600, oBitmap.getHeight());

		ExifInterface oExif = new ExifInterface(oPhoto.getPath());
		// Orientation 6 means turned 90 degrees clockwise in EXIF, so width and height swap to
		// 600x800.
		oExif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		oExif.saveAttributes();
		oBitmap = Imaginerium.loadPhotoFromSD(oPhoto.getPath());
		assertEquals(600, oBitmap.getWidth());
		assertEquals(800, oBitmap.getHeight());

		assertNull(Imaginerium.loadPhotoFromSD(oApp.getFilesDir() + "/none.jpg"));
		// A folder is no image either, so it gives null like a missing file.
		assertNull(Imaginerium.loadPhotoFromSD(oApp.getFilesDir().getPath()));
	}

	/** Loads through the cache and returns the callbacks: start, download, done (width), error, none. */
	private List<String> load(Servers oServer, String sName) throws Exception {
		// The callbacks arrive while the test thread polls the list, so a list that allows writes
		// and reads from different threads is used.
		List<String> aCalls = new CopyOnWriteArrayList<>();
		Imaginerium.loadImageThroughCache(oServer, sName, new Imaginerium.ILoadCallback() {
			public void onStartLoad() { aCalls.add("start"); }
			public void onStartDownload() { aCalls.add("download"); }
			public void onFinishLoad(Bitmap oBitmap) { aCalls.add("done " + oBitmap.getWidth()); }
			public void onErrorLoad() { aCalls.add("error"); }
			public void onNoFile() { aCalls.add("none"); }
		});
		// start and download are only steps; waiting ends once the last entry is done, error or
		// none.
		waitFor("image of " + sName, () -> !aCalls.isEmpty() && !aCalls.get(aCalls.size() - 1).equals("start")
				&& !aCalls.get(aCalls.size() - 1).equals("download"));
		return aCalls;
	}

	@Test
	public void imageIsDownloadedOnceThenReadFromCache() throws Exception {
		String sDone = "done " + PlaceholderPng.SIZE;
		assertEquals(List.of("start", "download", sDone), load(SettingsExchange.SERVER_PIC, "theme.png"));
		assertEquals(List.of("start", sDone), load(SettingsExchange.SERVER_PIC, "theme.png"));
		// A time just before now, stored under the file's name in image_cache, makes the next load
		// download again.
		oApp.getSharedPreferences("image_cache", Context.MODE_PRIVATE).edit().putLong("theme.png", System.currentTimeMillis() - 1).commit();
		assertEquals(List.of("start", "download", sDone), load(SettingsExchange.SERVER_PIC, "theme.png"));

		String sUrl = SettingsExchange.SERVER_PIC.get() + "ava.png";
		// A null server takes the name as a full address, which is cached the same way.
		assertEquals(List.of("start", "download", sDone), load(null, sUrl));
		assertEquals(List.of("start", sDone), load(null, sUrl));
		// An empty name reports only none, without a start.
		assertEquals(List.of("none"), load(SettingsExchange.SERVER_PIC, ""));
		// An unreachable server still reports start and download before the error.
		assertEquals(List.of("start", "download", "error"), load(new Servers("http", "127.0.0.1", unusedPort(), "pic/"), "x.png"));
	}
}
