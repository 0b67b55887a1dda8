package com.lantafen.track;

/** Four bytes of the 0x60 frames' key, which TrackData assembles from its masked parts. */
final class HexKeyMask {

	static final byte[] keyPart = { (byte) 0x8f, (byte) 0xfc, (byte) 0x5a, (byte) 0xb6 };

	private HexKeyMask() {
	}
}
