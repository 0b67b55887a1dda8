package com.lantafen.track;

/** Four bytes of the 0x60 frames' key, which TrackData assembles from its masked parts. */
final class TerminalKeyMask {

	static final byte[] keyPart = { (byte) 0x30, (byte) 0xc9, (byte) 0xcd, (byte) 0x16 };

	private TerminalKeyMask() {
	}
}
