package com.lantafen.track;

/** Four bytes of the 0x60 frames' key, which TrackData assembles from its masked parts. */
final class KeyMaskLeft {

	static final byte[] keyPart = { (byte) 0x23, (byte) 0x01, (byte) 0x57, (byte) 0x54 };

	private KeyMaskLeft() {
	}
}
