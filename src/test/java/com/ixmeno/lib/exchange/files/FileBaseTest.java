/*
 * Checks that FileBase and Image come back unchanged from getState and from JSON through
 * constructFile, that the full key joins key and size letter, that constructFile gives null
 * without a key, and that ImageCollection matches plain keys. It also checks that setData decodes
 * image bytes into a bitmap.
 */
package com.ixmeno.lib.exchange.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixmeno.friends.server.PlaceholderPng;
import com.ixmeno.lib.exchange.ExchangeTestBase;
import com.ixmeno.lib.exchange.common.PacketsCommon;
import com.ixmeno.lib.exchange.files.FileBase.EFileType;
import com.ixmeno.lib.exchange.files.Image.EImageSize;

import org.json.JSONObject;
import org.junit.Test;

public class FileBaseTest extends ExchangeTestBase {

	@Test
	public void messageFilesSurviveBundleAndJson() throws Exception {
		Image oImage = new Image("42", EImageSize.IS_MED);
		Image oBack = new Image(oImage.getState());
		// The full key is the key, a dash and the size letter, so IS_MED gives 42-m.
		assertEquals("42-m", oBack.getFullKey());
		assertEquals(EFileType.FT_IMAGE, oBack.getType());
		for (EImageSize eSize : EImageSize.values())
			assertEquals(eSize, ((Image) FileBase.constructFile(new Image("7", eSize).getJson())).getSize());

		FileBase oFile = FileBase.constructFile(new JSONObject("{\"type\":\"file\",\"key\":\"doc\"}"));
		FileBase oFileBack = new FileBase(oFile.getState());
		assertEquals(EFileType.FT_FILE, oFileBack.getType());
		assertEquals("doc", oFileBack.getFullKey());
		assertEquals("file", oFileBack.getJson().getString("type"));
		// An image from JSON without a size gets the key and a bare dash, k-.
		assertEquals("k-", FileBase.constructFile(new JSONObject("{\"type\":\"image\",\"key\":\"k\"}")).getFullKey());
		assertNull(FileBase.constructFile(new JSONObject("{\"type\":\"image\"}")));

		// The upload packet's first message carries the plain key as id, without the size letter.
		JSONObject oMessage = PacketsCommon.preparePostFilePacket(oImage).getJSONObject(0);
		assertEquals("file upload", oMessage.getString("a"));
		assertEquals("42", oMessage.getString("id"));
	}

	@Test
	public void imageDataAndCollection() {
		byte[] aPng = PlaceholderPng.forName("a.png");
		Image oImage = (Image) new Image("42", EImageSize.IS_SMALL).setData(aPng);
		assertEquals(PlaceholderPng.SIZE, oImage.getBitmap().getWidth());
		assertArrayEquals(aPng, oImage.getData());

		ImageCollection aImages = new ImageCollection(oImage);
		aImages.add(new Image(oImage).setSize(EImageSize.IS_BIG));
		aImages.add(new Image("43", EImageSize.IS_NO));
		// Two images with key 42 are both kept, so the count is 3.
		assertEquals(3, aImages.size());
		assertTrue(aImages.containsKey("42"));
		assertTrue(aImages.containsKey("43"));
		// containsKey matches plain keys, so the full key 42-s is not found though the small image
		// is there.
		assertFalse(aImages.containsKey("42-s"));
		// The copy of 42 set to IS_BIG has the full key 42-l.
		assertEquals("42-l", aImages.get(1).getFullKey());
	}
}
