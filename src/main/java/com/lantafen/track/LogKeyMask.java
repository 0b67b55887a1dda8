package com.lantafen.track;

/** Four bytes of the 0x60 frames' key, which TrackData assembles from its masked parts. */
final class LogKeyMask {

	static final byte[] keyPart = { (byte) 0x4c, (byte) 0xf2, (byte) 0x23, (byte) 0xed };

	private LogKeyMask() {
	}
}
