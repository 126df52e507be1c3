/*
 * Checks Buratino's tile names zoom:x:y: getFitSquares returns every tile a box between two
 * longitude-latitude corners covers, and a box whose first longitude lies east of the second wraps
 * across 180 degrees instead of spanning the other way.
 */
package com.ixmeno.lib.exchange.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixmeno.lib.exchange.ExchangeTestBase;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class BuratinoTest extends ExchangeTestBase {

	@Test
	public void mapBoxCoversItsSquares() {
		assertEquals(Set.of("3:0:0", "3:1:0", "3:2:0", "3:0:1", "3:1:1", "3:2:1"),
				Buratino.getFitSquares(12.412, 65.789, -173.1234, -63.719, 3));
		HashSet<String> aMoscow = Buratino.getFitSquares(37.62, 55.9, 37.5, 55.75, 17);
		assertEquals(23 * 29, aMoscow.size());
		assertTrue(aMoscow.contains("17:39594:6207"));
		assertTrue(aMoscow.contains("17:39616:6235"));
	}

	@Test
	public void boxOverAntimeridianWrapsAround() {
		assertEquals(Set.of("3:2:0", "3:3:0", "3:0:0", "3:2:1", "3:3:1", "3:0:1"),
				Buratino.getFitSquares(-173.1234, 65.789, 12.412, -63.719, 3));
		// 186.8766 is -173.1234 plus 360, so both give column 1251.
		assertEquals(1251, Buratino.getSquareX(186.8766, 17));
		assertEquals(Buratino.getSquareX(-173.1234, 17), Buratino.getSquareX(186.8766, 17));
	}
}
