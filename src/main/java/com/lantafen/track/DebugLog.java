package com.lantafen.track;

import java.util.logging.Logger;

/** The decoder's debug log, at level FINE. */
final class DebugLog {

	static final byte[] keyPart = { (byte) 0x39, (byte) 0x24, (byte) 0xeb, (byte) 0xc8 };

	private static final Logger LOGGER = Logger.getLogger("com.lantafen.track");

	private DebugLog() {
	}

	static void log(String text) {
		LOGGER.fine(text);
	}
}
