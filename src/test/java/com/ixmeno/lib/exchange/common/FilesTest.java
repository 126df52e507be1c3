/*
 * Exercises Files' gzip extraction, asset copying and path helpers inside the app's files
 * directory, with Status recording which OnStatus callbacks fire. A successful run must report
 * start then finish, with a last progress equal to the full size; a failure reports start then
 * error and returns false. extractDBFile is also run with a null listener to show it works without
 * one.
 */
package com.ixmeno.lib.exchange.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmeno.lib.exchange.ExchangeTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class FilesTest extends ExchangeTestBase {

	/** Records "start", "finish" or "error", and the last progress as "n/total". */
	private static class Status implements Files.OnStatus {
		final List<String> aCalls = new ArrayList<>();
		/**
		 * Starts empty, so a run that never reports progress fails the equality checks.
		 */
		String sProgress = "";
		public void onStart() { aCalls.add("start"); }
		public void onProgress(long nIn, long nFullSize) { sProgress = nIn + "/" + nFullSize; }
		public void onFinish() { aCalls.add("finish"); }
		public void onError(String sMessage) { aCalls.add("error"); }
	}

	private static byte[] read(File oFile) throws Exception {
		return java.nio.file.Files.readAllBytes(oFile.toPath());
	}

	@Test
	public void gzipFileIsExtracted() throws Exception {
		// 8 bytes times 50000 gives 400000 bytes, so the last progress must read 400000/400000.
		byte[] aData = "friends ".repeat(50000).getBytes("UTF-8");
		File oGz = new File(oApp.getFilesDir(), "data.gz");
		try (GZIPOutputStream oOut = new GZIPOutputStream(new FileOutputStream(oGz))) {
			oOut.write(aData);
		}
		File oOut = new File(oApp.getFilesDir(), "data");
		Status oStatus = new Status();
		assertTrue(Files.extractGzipFile(oGz.getPath(), oOut.getPath(), oStatus));
		assertEquals(List.of("start", "finish"), oStatus.aCalls);
		// The counts use the unpacked size, not the size of the gz file.
		assertEquals(aData.length + "/" + aData.length, oStatus.sProgress);
		assertArrayEquals(aData, read(oOut));

		File oDb = new File(oApp.getFilesDir(), "data.db");
		assertTrue(Files.extractDBFile(oGz.getPath(), oDb.getPath(), null));
		assertArrayEquals(aData, read(oDb));

		oStatus = new Status();
		// A missing source still calls onStart first, so listeners see start before the error.
		assertFalse(Files.extractGzipFile(oApp.getFilesDir() + "/none.gz", oOut.getPath(), oStatus));
		assertEquals(List.of("start", "error"), oStatus.aCalls);
		assertFalse(Files.extractDBFile(oApp.getFilesDir() + "/none.gz", oDb.getPath(), null));
	}

	@Test
	public void assetIsCopiedAndPathsAreMade() throws Exception {
		String sTarget = oApp.getFilesDir() + "/a/b/logo.png";
		Status oStatus = new Status();
		// The folders a/b do not exist yet, so the copy has to create them.
		Files.copyFileFromAssets(oApp, "images/android-logo-mask.png", sTarget, oStatus);
		byte[] aAsset;
		try (InputStream oIn = oApp.getAssets().open("images/android-logo-mask.png")) {
			aAsset = oIn.readAllBytes();
		}
		assertArrayEquals(aAsset, read(new File(sTarget)));
		assertEquals(List.of("start", "finish"), oStatus.aCalls);
		assertEquals(aAsset.length + "/" + aAsset.length, oStatus.sProgress);
		oStatus = new Status();
		Files.copyFileFromAssets(oApp, "none.png", oApp.getFilesDir() + "/none.png", oStatus);
		assertEquals(List.of("start", "error"), oStatus.aCalls);
		// A failed copy leaves no empty target file.
		assertFalse(Files.isFileExists(oApp.getFilesDir() + "/none.png"));

		// getFilesPath adds a trailing slash and creates the folder, as the next check shows.
		assertEquals(oApp.getFilesDir() + "/img/", Files.getFilesPath(oApp, "img"));
		assertTrue(Files.isFileExists(oApp.getFilesDir() + "/img"));
		// An empty path counts as not existing.
		assertFalse(Files.isFileExists(""));
		assertEquals("c.txt", Files.extractFileName("a/b/c.txt"));
		Files.createFilePath(oApp.getFilesDir() + "/x/y/z.txt");
		assertTrue(new File(oApp.getFilesDir(), "x/y").isDirectory());
		// The external path ends in the app's folder under Android/data.
		assertTrue(Files.getExternalPath(oApp).endsWith("/Android/data/com.ixmeno.friends"));
	}
}
