package com.lantafen.track;

/** Four bytes of the 0x60 frames' key, which TrackData assembles from its masked parts. */
final class TlvKeyMask {

	static final byte[] keyPart = { (byte) 0x4b, (byte) 0xa5, (byte) 0xde, (byte) 0xad };

	private TlvKeyMask() {
	}
}
