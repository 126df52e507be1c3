/*
 * Checks Crypto's MD5 hashing: getHash gives 32 lowercase hex digits for a string or a byte array,
 * getHashOld gives a shorter digest for the same empty input, and null text gives null.
 */
package com.ixmeno.lib.exchange.base.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixmeno.lib.exchange.ExchangeTestBase;

import org.junit.Test;

public class CryptoTest extends ExchangeTestBase {

	@Test
	public void md5IsHex() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Crypto.getHash("abc"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Crypto.getHash(new byte[0]));
		// the old form drops leading zeros of each byte
		assertEquals("d41d8cd98f0b24e980998ecf8427e", Crypto.getHashOld(""));
		// The cast picks the String overload, since a bare null would match both getHash(String)
		// and getHash(byte[]).
		assertNull(Crypto.getHash((String) null));
	}
}
