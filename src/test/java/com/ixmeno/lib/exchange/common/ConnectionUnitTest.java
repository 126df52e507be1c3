/*
 * Runs ConnectionUnit against the local test servers: DownloadFileRunnable fetches pictures by
 * full address or by Servers parts, and sendPacket posts JSON packets and wraps the reply in
 * Response. Each failure is expected to write no file or return null rather than throw, and
 * Response's message parsing is checked on bodies without messages or without JSON.
 */
package com.ixmeno.lib.exchange.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ixmeno.friends.server.FriendsServer;
import com.ixmeno.friends.server.PlaceholderPng;
import com.ixmeno.lib.exchange.ExchangeTestBase;
import com.ixmeno.lib.exchange.SettingsExchange;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.Test;

public class ConnectionUnitTest extends ExchangeTestBase {

	@Test
	public void filesDownloadFromPictureServer() throws Exception {
		File oDir = new File(oApp.getFilesDir(), "dl");
		// The bytes must match what the picture server makes for that file name, whichever form
		// the address takes.
		new DownloadFileRunnable(SettingsExchange.SERVER_PIC.get() + "ava.png", oDir.getPath(), "a.png").run();
		assertArrayEquals(PlaceholderPng.forName("ava.png"), Files.readAllBytes(new File(oDir, "a.png").toPath()));
		// Servers is built from scheme, host, port and path; here the path names the picture
		// directly.
		new DownloadFileRunnable(new Servers("http", "127.0.0.1", FriendsServer.DEFAULT_PORT, "friends/pic/t.png"), oDir.getPath(), "b.png").run();
		assertArrayEquals(PlaceholderPng.forName("t.png"), Files.readAllBytes(new File(oDir, "b.png").toPath()));

		// no file name (404), a malformed address, no server: nothing is written
		new DownloadFileRunnable(SettingsExchange.SERVER_PIC, oDir.getPath(), "c.png").run();
		new DownloadFileRunnable("http://bad host/x.png", oDir.getPath(), "d.png").run();
		// getFileGet reports the failed connection as false instead of throwing.
		assertFalse(ConnectionUnit.getFileGet(URI.create("http://127.0.0.1:" + unusedPort() + "/x.png"), oDir.getPath(), "e.png"));
		// Only a.png and b.png are there, so none of the three failures left a file behind, not
		// even an empty one.
		assertEquals(2, oDir.list().length);
	}

	@Test
	public void packetGetsServersAnswerOrNull() throws Exception {
		Response oAnswer = ConnectionUnit.sendPacket(SettingsExchange.SERVER_NEZABUDKA, PacketsCommon.getPushTokenPostPacket("tok"));
		assertEquals(200, oAnswer.getResponceCode());
		assertEquals("reg push", oAnswer.getMessages().getJSONObject(0).getString("a"));
		assertEquals("reg push", PacketsCommon.getMessage(oAnswer.getAnswer(), 0).getString("a"));
		assertNull(PacketsCommon.getMessage(oAnswer.getAnswer(), 1));
		// The ping server keeps the token under a key made from the client's passport JSON, so it
		// is read back the same way.
		assertEquals("tok", oServer.getPushToken(FriendsServer.clientKey(ExchangeCommander.oPassport.getJson())));

		// The picture server answers a POST with a non-OK code and the text GET only, which
		// Response still carries.
		Response oRefused = ConnectionUnit.sendPacket(SettingsExchange.SERVER_PIC, PacketsCommon.preparePacket());
		assertFalse(oRefused.isResponceCodeOk());
		assertEquals("GET only", oRefused.getAnswer());
		// No server at all, or a null packet, gives null rather than a Response with an error
		// code.
		assertNull(ConnectionUnit.sendPacket(new Servers("http", "127.0.0.1", unusedPort(), "api"), PacketsCommon.preparePacket()));
		assertNull(ConnectionUnit.sendPacket(SettingsExchange.SERVER_NEZABUDKA, null));

		// A body without a messages array gives null, while a body that is not JSON gives an empty
		// array.
		assertNull(new Response(200, "{}").getMessages());
		assertEquals(0, new Response(200, "<html>").getMessages().length());
		// A null token leaves the token key out of the message instead of storing null.
		assertFalse(PacketsCommon.getPushTokenPostPacket(null).getJSONArray("messages").getJSONObject(0).has("token"));
	}
}
