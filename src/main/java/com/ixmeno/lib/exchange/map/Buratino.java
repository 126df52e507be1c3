/*
 * Maps longitude and latitude onto square tiles at a zoom level, and lists the tile keys
 * (zoom:x:y) that cover a bounding box. getSquareX and getSquareY shift the fixed-point values
 * from normX and normY down to tile indices, and getFitSquares walks those indices; test and
 * testSuite only log sample results.
 */
package com.ixmeno.lib.exchange.map;

import com.ixmeno.lib.exchange.common.Log;

import java.util.HashSet;

public class Buratino {

	public static final long RES = 2;
	public static final long M = 3;

	/**
	 * Maps longitude -180..180 to 0..2^32; the long cast binds before the division by 360, so the
	 * quotient is a whole number.
	 */
	public static long normX(double fX) {
		return (long) ((180. + fX) * (0xFFFFFFFFL + 1)) / (180 * 2);
	}

	public static long normY(double fY) {
		return (long) ((90. - fY) * (0x7FFFFFFFL + 1)) / 180;
	}

	public static long getSquareX(double fX, int nZoom) {
		fX = fX > 180.? fX - 360.: fX;
		// Shifts by 33 - nZoom, which gives 2^(nZoom-1) columns; at zoom 3, fX 12.412 scales to
		// about 2.30e9, and shifting by 30 gives column 2.
		return normX(fX) >> (32 - (nZoom + RES - M));
	}

	public static long getSquareY(double fY, int nZoom) {
		return normY(fY) >> (32 - (nZoom + RES - M));
	}

	public static void test(int nZoom, double fX, double fY) {
		Log.d("nZoom: " + nZoom + " fX: " + fX + " fY: " + fY + " = " + nZoom + ":" + getSquareX(fX, nZoom) + ":" + getSquareY(fY, nZoom));
	}

	public static void testSuite() {
		test(3, -173.1234, 65.789);
		test(3, 12.412, -63.719);
		test(17, -173.1234, 65.789);
		test(17, 12.412, -63.719);
	}

	public static HashSet<String> getFitSquares(double fEast, double fNorth, double fWest, double fSouth, int nZoom) {

		Log.d("Buratino enter: x1:" + fEast + " y1:" + fNorth + " x2:" + fWest + " y2:" + fSouth);

		HashSet<String> oRes = new HashSet<String>();
		long nX1 = getSquareX(fEast, nZoom);
		long nY1 = getSquareY(fNorth, nZoom);
		long nX2 = getSquareX(fWest, nZoom);
		long nY2 = getSquareY(fSouth, nZoom);

		Log.d("nX1 = " + nX1);
		Log.d("nX2 = " + nX2);
		Log.d("nY1 = " + nY1);
		Log.d("nY2 = " + nY2);

		// West at or left of east means the box does not cross the 180th meridian; rows run from
		// north to south because northern latitudes get the smaller index.
		if (nX2 <= nX1) { //Значит влево не переступает, тогда все просто
			for (long iX = nX2; iX <= nX1; iX ++) {
				for (long iY = nY1; iY <= nY2; iY ++) {
					oRes.add(String.valueOf(nZoom) + ":" + iX + ":" + iY);
				}
			}
		} else { //Значит отрезок от нуля до правого конца и от левого конца до остального
			long nRightSquareX = (1 << (nZoom + RES - M)) - 1;
			for (long iX = nX2; iX <= nRightSquareX; iX ++) { //Первый кусок
				for (long iY = nY1; iY <= nY2; iY ++) {
					oRes.add(String.valueOf(nZoom) + ":" + iX + ":" + iY);
				}
			}
			for (long iX = 0; iX <= nX1; iX ++) { //Второй кусок
				for (long iY = nY1; iY <= nY2; iY ++) {
					oRes.add(String.valueOf(nZoom) + ":" + iX + ":" + iY);
				}
			}
		}

		Log.d("buratino count = " + oRes.size());
		return oRes;
	}
}
