package com.lantafen.track;

/** What the decoder reports to the caller's error listener. */
public enum ErrorCode {
	/** The checksum of a 0x60 frame's decrypted block does not match. */
	CRC_ERROR
}
