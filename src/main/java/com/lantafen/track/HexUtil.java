package com.lantafen.track;

/** Hex digits, lower case, both ways. */
final class HexUtil {

	static final byte[] keyPart = { (byte) 0x83, (byte) 0xb7, (byte) 0x9f, (byte) 0x5a };

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private HexUtil() {
	}

	static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
		}
		return hex.toString();
	}

	static String toHex(byte b) {
		return toHex(new byte[] { b });
	}

	/** Two hex digits a byte; a trailing odd digit is dropped. */
	static byte[] toBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
