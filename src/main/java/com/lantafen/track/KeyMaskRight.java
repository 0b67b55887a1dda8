package com.lantafen.track;

/** Four bytes of the 0x60 frames' key, which TrackData assembles from its masked parts. */
final class KeyMaskRight {

	static final byte[] keyPart = { (byte) 0x3f, (byte) 0x80, (byte) 0x37, (byte) 0xfb };

	private KeyMaskRight() {
	}
}
