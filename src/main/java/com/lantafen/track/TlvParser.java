package com.lantafen.track;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Reads the BER-TLV records of a 0x61 frame. Tag C1 holds the masked PAN as hex-coded text, C2
 * the final message and 5F30 the service code; each value is kept as its hex digits.
 */
final class TlvParser {

	static final byte[] keyPart = { (byte) 0x1a, (byte) 0x6d, (byte) 0x90, (byte) 0x41 };

	private static final String[][] NAMES = {
		{ "c1", "maskedPAN" }, { "c2", "finalMessage" }, { "5f30", "serviceCode" } };

	private TlvParser() {
	}

	/**
	 * A table of "maskedPAN", "finalMessage" and "serviceCode", each "" unless its tag is found.
	 * Parsing stops at a record that runs past the end.
	 */
	static Hashtable parse(String hex) {
		Hashtable byTag = new Hashtable();
		byte[] bytes = HexUtil.toBytes(hex);
		int pos = 0;
		while (pos < bytes.length) {
			int tagStart = pos;
			// A first byte with its low five bits set is followed by more tag bytes, each but the
			// last with its high bit set.
			if ((bytes[pos++] & 0x1f) == 0x1f) {
				boolean more = true;
				while (more && pos < bytes.length) {
					more = (bytes[pos++] & 0x80) != 0;
				}
			}
			if (pos >= bytes.length) {
				break;
			}
			String tag = HexUtil.toHex(Arrays.copyOfRange(bytes, tagStart, pos));
			// Short form below 0x80; otherwise the low seven bits count the length bytes.
			int length = bytes[pos++] & 0xff;
			if (length > 0x7f) {
				int count = length & 0x7f;
				if (count > 3 || pos + count > bytes.length) {
					break;
				}
				length = 0;
				for (int i = 0; i < count; i++) {
					length = (length << 8) | (bytes[pos++] & 0xff);
				}
			}
			if (length > bytes.length - pos) {
				break;
			}
			byTag.put(tag, HexUtil.toHex(Arrays.copyOfRange(bytes, pos, pos + length)));
			pos += length;
		}
		Hashtable table = new Hashtable();
		for (String[] name : NAMES) {
			table.put(name[1], byTag.containsKey(name[0]) ? byTag.get(name[0]) : "");
		}
		return table;
	}
}
