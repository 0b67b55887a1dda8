package com.lantafen.track;

/** The one-byte checksum that ends a 0x60 frame's decrypted block. */
final class Checksum {

	static final byte[] keyPart = { (byte) 0x26, (byte) 0x3e, (byte) 0xcb, (byte) 0x0d };

	private Checksum() {
	}

	/** All bytes XORed together. */
	static byte compute(byte[] bytes) {
		byte sum = 0;
		for (byte b : bytes) {
			sum ^= b;
		}
		return sum;
	}
}
