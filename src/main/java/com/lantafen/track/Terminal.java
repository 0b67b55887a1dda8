package com.lantafen.track;

import java.util.Hashtable;

/**
 * Public start of the track-data decoder: turns one frame from the reader into TrackData's table,
 * and reports the errors it finds to the caller's listener.
 */
public final class Terminal {

	/** Takes the decoder's errors. */
	public interface ErrorListener {
		void report(ErrorCode errorCode);
	}

	static final byte[] keyPart = { (byte) 0x7c, (byte) 0x6a, (byte) 0xca, (byte) 0x19 };

	/** The caller's listener; TrackData reports to it. */
	final ErrorListener errors;

	public Terminal(ErrorListener errors) {
		this.errors = errors;
	}

	/**
	 * Decodes one frame, whose first byte chooses the layout. Every field that the frame does
	 * not give is "".
	 */
	public Hashtable decode(byte[] frame) {
		return TrackData.toHashtable(new TrackData(this, frame, (byte) 0));
	}
}
