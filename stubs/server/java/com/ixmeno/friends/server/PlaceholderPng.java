// Stand-in for the pictures of the Friends picture server (GET /friends/pic/<name>): a solid
// placeholder PNG per file name, its colour taken from the name's hash, written by hand.
package com.ixmeno.friends.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class PlaceholderPng {
	public static final int SIZE = 64;

	private PlaceholderPng() {
	}

	/** The 0xRRGGBB colour used for a name; the same name always gives the same colour. */
	public static int colorOf(String sName) {
		int h = sName.hashCode();
		h ^= (h >>> 16) * 0x45d9f3b;
		return h & 0xffffff;
	}

	/** A SIZE x SIZE opaque RGB PNG filled with colorOf(sName). */
	public static byte[] forName(String sName) {
		int nRgb = colorOf(sName);
		try {
			// Raw image data: each row is a filter byte (0 = none) and then RGB triples.
			ByteArrayOutputStream oRaw = new ByteArrayOutputStream();
			try (DeflaterOutputStream oZ = new DeflaterOutputStream(oRaw)) {
				byte[] aRow = new byte[1 + SIZE * 3];
				for (int x = 0; x < SIZE; x++) {
					aRow[1 + x * 3] = (byte) (nRgb >> 16);
					aRow[2 + x * 3] = (byte) (nRgb >> 8);
					aRow[3 + x * 3] = (byte) nRgb;
				}
				for (int y = 0; y < SIZE; y++)
					oZ.write(aRow);
			}

			ByteArrayOutputStream oHdr = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(oHdr);
			d.writeInt(SIZE);
			d.writeInt(SIZE);
			d.writeByte(8);  // bit depth
			d.writeByte(2);  // colour type: truecolour RGB
			d.writeByte(0);  // compression
			d.writeByte(0);  // filter
			d.writeByte(0);  // no interlace

			ByteArrayOutputStream oPng = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(oPng);
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			chunk(out, "IHDR", oHdr.toByteArray());
			chunk(out, "IDAT", oRaw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return oPng.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream out, String sType, byte[] aData) throws IOException {
		byte[] aType = sType.getBytes(StandardCharsets.US_ASCII);
		CRC32 oCrc = new CRC32();
		oCrc.update(aType);
		oCrc.update(aData);
		out.writeInt(aData.length);
		out.write(aType);
		out.write(aData);
		out.writeInt((int) oCrc.getValue());
	}
}
