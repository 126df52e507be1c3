/*
 * Checks that ConfigStore.setConfig keeps every server value as text, so numbers and nested
 * objects come back from getData as strings and are written to the exchange_store preferences, and
 * that setParameter changes one stored value.
 */
package com.ixmeno.lib.exchange.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixmeno.lib.exchange.ExchangeTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class ConfigStoreTest extends ExchangeTestBase {

	@Test
	public void serverConfigIsSavedAsText() throws Exception {
		assertFalse(ConfigStore.hasData());
		ConfigStore.setConfig(new JSONObject("{\"ads\":1,\"name\":\"x\",\"o\":{\"k\":2}}"));
		assertTrue(ConfigStore.hasData());
		JSONObject oData = ConfigStore.getData();
		assertEquals("1", oData.getString("ads"));
		assertEquals("x", oData.getString("name"));
		// The nested object comes back as its JSON text, so it is parsed again to reach k.
		assertEquals(2, new JSONObject(oData.getString("o")).getInt("k"));
		assertEquals("x", oApp.getSharedPreferences("exchange_store", Context.MODE_PRIVATE).getString("name", null));

		ConfigStore.setParameter("name", "y");
		assertEquals("y", ConfigStore.getData().getString("name"));
	}
}
