package com.lantafen.track;

/** Four bytes of the 0x60 frames' key, which TrackData assembles from its masked parts. */
final class ChecksumKeyMask {

	static final byte[] keyPart = { (byte) 0x7f, (byte) 0xe5, (byte) 0x5a, (byte) 0xba };

	private ChecksumKeyMask() {
	}
}
