/*
 * Builds card-data frames of each format byte by byte and checks the table that Terminal.decode
 * returns for them. The helpers write bytes at fixed offsets into a zeroed array, so any byte left
 * unset is zero, and repeat builds the expected hex and text runs. Most tests compare the PAN
 * digits, expiry, service code, KSN and track fields. The 0x60 tests encrypt their block first and
 * read the errors list that Terminal reports into. A frame too short for its layout must give
 * empty strings rather than fail.
 */
package com.lantafen.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** Frames of each layout, built byte by byte, decoded through Terminal. */
public class TerminalTest {
	/**
	 * Collects each ErrorCode that Terminal reports; JUnit makes a new instance for each test, so
	 * the list starts empty in every test.
	 */
	private final List<ErrorCode> errors = new ArrayList<ErrorCode>();
	private final Terminal terminal = new Terminal(errors::add);

	/** A frame of the length, starting with the bytes given and zero after them. */
	private static byte[] frame(int length, int... start) {
		byte[] frame = new byte[length];
		for (int i = 0; i < start.length; i++) {
			// Each int is cast to byte, so values such as 0xab keep only their low eight bits.
			frame[i] = (byte) start[i];
		}
		return frame;
	}

	private static void put(byte[] frame, int offset, int... bytes) {
		for (int i = 0; i < bytes.length; i++) {
			frame[offset + i] = (byte) bytes[i];
		}
	}

	private static void fill(byte[] frame, int offset, int length, int value) {
		for (int i = 0; i < length; i++) {
			frame[offset + i] = (byte) value;
		}
	}

	/**
	 * Each character becomes one byte, so only characters below 256 keep their value, and no
	 * terminator is written.
	 */
	private static void text(byte[] frame, int offset, String text) {
		for (int i = 0; i < text.length(); i++) {
			frame[offset + i] = (byte) text.charAt(i);
		}
	}

	/**
	 * Builds expected runs, such as repeat("ab", 10) for ten bytes of 0xab read back as hex.
	 */
	private static String repeat(String part, int times) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < times; i++) {
			s.append(part);
		}
		return s.toString();
	}

	@Test
	public void layout16() {
		// Bytes 2 to 7 are 41 11 22 33 and 25 12: the first and last four of the 16 PAN digits,
		// giving 4111XXXXXXXX2233, then the expiry 2512.
		byte[] f = frame(108, 0x16, 16, 0x41, 0x11, 0x22, 0x33, 0x25, 0x12);
		// The '^' after the name is written into the frame, but cardholderName is expected without
		// it.
		text(f, 8, "DOE/JOHN^");
		// Bytes 34 to 43 are the KSN and bytes 44 to 107 the encrypted tracks; both come back as
		// lowercase hex.
		fill(f, 34, 10, 0xab);
		fill(f, 44, 64, 0xcd);
		Hashtable t = terminal.decode(f);
		assertEquals("4111XXXXXXXX2233", t.get("maskedPAN"));
		assertEquals("2512", t.get("expiryDate"));
		assertEquals("DOE/JOHN", t.get("cardholderName"));
		// Only the length of partialTrack is checked, 26 characters.
		assertEquals(26, ((String) t.get("partialTrack")).length());
		assertEquals(repeat("ab", 10), t.get("ksn"));
		assertEquals(repeat("cd", 64), t.get("encTracks"));
	}

	@Test
	public void layout54ReadsOnlyTheFlaggedFields() {
		// PAN, expiry, service code and track 2; no name, KSN, track 1 or track 3.
		byte[] f = frame(3 + 6 + 2 + 2 + 24, 0x54, 0x00, 0x80 | 0x40 | 0x08 | 0x02,
				16, 0x41, 0x11, 0x11, 0x12, 0x34, 0x27, 0x01, 0x02, 0x01);
		// Track 2 starts at byte 13, after three header bytes, six PAN bytes, two expiry bytes and
		// two service-code bytes.
		fill(f, 13, 24, 0x2e);
		Hashtable t = terminal.decode(f);
		assertEquals("54", t.get("formatID"));
		// PAN length 16 with bytes 41 11 11 12 34 shows the first six and last four digits:
		// 411111XXXXXX1234.
		assertEquals("411111XXXXXX1234", t.get("maskedPAN"));
		assertEquals("2701", t.get("expiryDate"));
		// Service-code bytes 02 01 give their last three digits, 201.
		assertEquals("201", t.get("serviceCode"));
		assertEquals(repeat("2e", 24), t.get("encTrack2"));
		// Fields whose flag is clear are still present as empty strings, since a missing key would
		// give null.
		assertEquals("", t.get("cardholderName"));
		assertEquals("", t.get("ksn"));
		assertEquals("", t.get("encTrack1"));
		assertEquals("", t.get("encTrack3"));
		// One byte short of the flagged fields: none of them is read.
		byte[] shortFrame = new byte[f.length - 1];
		System.arraycopy(f, 0, shortFrame, 0, shortFrame.length);
		assertEquals("", terminal.decode(shortFrame).get("maskedPAN"));
	}

	@Test
	public void layout36() {
		// PAN bytes 54 13 33 90 12 give 541333XXXXXX9012, then expiry 26 08; in this layout the
		// name starts at byte 9, one byte later than in layout 0x16.
		byte[] f = frame(167, 0x36, 16, 0x54, 0x13, 0x33, 0x90, 0x12, 0x26, 0x08);
		text(f, 9, "SMITH/ANN");
		fill(f, 35, 10, 0x01);
		// A length byte of 0xff comes back as track1Length 0, while 37 comes back as 37.
		put(f, 45, 0xff, 37);
		// The 120 bytes from 47 to 166 fill the rest of the frame and come back as encTracks.
		fill(f, 47, 120, 0x77);
		Hashtable t = terminal.decode(f);
		assertEquals("36", t.get("formatID"));
		assertEquals("541333XXXXXX9012", t.get("maskedPAN"));
		assertEquals("2608", t.get("expiryDate"));
		// Only the start of the name is checked; the rest of its field is not pinned down.
		assertTrue(((String) t.get("cardholderName")).startsWith("SMITH/ANN"));
		assertEquals(repeat("01", 10), t.get("ksn"));
		assertEquals("0", t.get("track1Length"));
		assertEquals("37", t.get("track2Length"));
		assertEquals(repeat("77", 120), t.get("encTracks"));
	}

	@Test
	public void layout46() {
		// Eight BCD bytes give the full 16-digit PAN unmasked; two 0xff bytes follow, then expiry
		// 28 03 at bytes 12 and 13.
		byte[] f = frame(184, 0x46, 16, 0x41, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0xff, 0xff,
				0x28, 0x03);
		fill(f, 14, 10, 0x09);
		// Track lengths 37 and 104 sit at bytes 24 and 25; the track fields after them hold 40 and
		// 108 bytes.
		put(f, 24, 37, 104);
		text(f, 26, repeat("A", 40));
		text(f, 66, repeat("B", 108));
		fill(f, 174, 8, 0x42);
		put(f, 182, 0x10, 0x1f);
		Hashtable t = terminal.decode(f);
		assertEquals("46", t.get("formatID"));
		assertEquals("4111111111111111", t.get("PAN"));
		assertEquals("2803", t.get("expiryDate"));
		assertEquals(repeat("09", 10), t.get("ksn"));
		assertEquals("37", t.get("track2Length"));
		assertEquals("104", t.get("track3Length"));
		// In this layout the encrypted tracks come back as the bytes' characters rather than hex,
		// so forty 'A' bytes give forty A's.
		assertEquals(repeat("A", 40), t.get("encTrack2"));
		assertEquals(repeat("B", 108), t.get("encTrack3"));
		assertEquals(repeat("42", 8), t.get("randomNumber"));
		// Service-code bytes 10 1f give their first three digits, 101.
		assertEquals("101", t.get("serviceCode"));
	}

	@Test
	public void layout55() {
		// PAN length 15 takes 15 of the 16 digits in 37 82 82 24 63 10 00 5f, dropping the
		// trailing f: 378282246310005.
		byte[] f = frame(194, 0x55, 15, 0x37, 0x82, 0x82, 0x24, 0x63, 0x10, 0x00, 0x5f, 0xff, 0xff,
				0x29, 0x11);
		// This layout carries a 16-byte working key before a 16-byte KSN, and unlike 0x46 it
		// returns the tracks as hex.
		fill(f, 14, 16, 0xee);
		fill(f, 30, 16, 0x33);
		put(f, 46, 37, 104);
		fill(f, 48, 40, 0x44);
		fill(f, 88, 104, 0x55);
		// Service-code bytes 20 10 give their first three digits, 201.
		put(f, 192, 0x20, 0x10);
		Hashtable t = terminal.decode(f);
		assertEquals("55", t.get("formatID"));
		assertEquals("378282246310005", t.get("PAN"));
		assertEquals("2911", t.get("expiryDate"));
		assertEquals(repeat("ee", 16), t.get("encWorkingKey"));
		assertEquals(repeat("33", 16), t.get("ksn"));
		assertEquals(repeat("44", 40), t.get("encTrack2"));
		assertEquals(repeat("55", 104), t.get("encTrack3"));
		assertEquals("201", t.get("serviceCode"));
	}

	/** A 0x60 frame whose block is encrypted with the key that TrackData assembles. */
	private static byte[] frame60(byte[] clear) throws Exception {
		// Key byte i is byte i % 4 of part 2*(i/4) XORed with the same byte of the part after it.
		// For example, byte 5 is HexUtil.keyPart[1] ^ HexKeyMask.keyPart[1], and the six pairs
		// give 24 bytes.
		byte[][] parts = { TlvKeyMask.keyPart, TlvParser.keyPart, HexUtil.keyPart, HexKeyMask.keyPart,
				Checksum.keyPart, ChecksumKeyMask.keyPart, LogKeyMask.keyPart, DebugLog.keyPart,
				KeyMaskLeft.keyPart, KeyMaskRight.keyPart, Terminal.keyPart, TerminalKeyMask.keyPart };
		byte[] key = new byte[24];
		for (int i = 0; i < 24; i++) {
			key[i] = (byte) (parts[i / 4 * 2][i % 4] ^ parts[i / 4 * 2 + 1][i % 4]);
		}
		// ECB with no padding needs a clear block whose length is a multiple of eight; clear60
		// gives 80.
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
		byte[] block = cipher.doFinal(clear);
		// Header, product type 3, bitmap: header, masked PAN, expiry, service code, KSN, track 2.
		byte[] f = frame(7 + block.length + 1, 0x60, 3, 0, 0, 0, 0xed, 0x00);
		// The block starts at byte 7 and one zero byte follows it, so an 80-byte block makes an
		// 88-byte frame.
		System.arraycopy(block, 0, f, 7, block.length);
		return f;
	}

	private static byte[] clear60() {
		// Bytes 72 to 78 are never written; they stay zero and still count in the checksum.
		byte[] clear = new byte[80];
		put(clear, 0, 0x40, 0x10);                            // track 2 of 48 bytes, BCD
		put(clear, 2, 16, 0x41, 0x11, 0xff, 0x12, 0x34);      // masked PAN, left part cut
		put(clear, 8, 0x25, 0x06);                            // expiry
		put(clear, 10, 0x20, 0x10);                           // service code
		put(clear, 12, 19);                                   // KSN of 19 digits
		fill(clear, 13, 10, 0x98);
		put(clear, 23, 37);                                   // track 2
		fill(clear, 24, 48, 0x61);
		// The last byte is the XOR of the 79 before it.
		byte sum = 0;
		for (int i = 0; i < 79; i++) {
			sum ^= clear[i];
		}
		clear[79] = sum;
		return clear;
	}

	@Test
	public void layout60IsDecryptedAndChecked() throws Exception {
		Hashtable t = terminal.decode(frame60(clear60()));
		assertEquals("60", t.get("formatID"));
		assertEquals("3", t.get("productType"));
		assertEquals("BCD", t.get("trackEncoding"));
		// With a 0xff byte between 41 11 and 12 34, the expected masked PAN is 4111XXXXXXXX1234.
		assertEquals("4111XXXXXXXX1234", t.get("maskedPAN"));
		assertEquals("2506", t.get("expiryDate"));
		assertEquals("201", t.get("serviceCode"));
		// KSN length 19 cuts the 20 hex digits of ten 0x98 bytes down to 19.
		assertEquals(repeat("98", 10).substring(0, 19), t.get("ksn"));
		assertEquals("0", t.get("track1Length"));
		assertEquals("37", t.get("track2Length"));
		assertEquals(repeat("61", 48), t.get("encTrack2"));
		assertEquals("0", t.get("track3Length"));
		// A matching checksum must report no error.
		assertTrue(errors.isEmpty());
	}

	@Test
	public void layout60WithABadChecksumReportsCrcError() throws Exception {
		byte[] clear = clear60();
		// Flipping the lowest bit of the XOR byte makes the check fail.
		clear[79] ^= 0x01;
		Hashtable t = terminal.decode(frame60(clear));
		assertEquals(1, errors.size());
		assertEquals(ErrorCode.CRC_ERROR, errors.get(0));
		// Only formatID and productType, taken from the header bytes, stay non-empty; every other
		// key must map to an empty string.
		for (Object key : t.keySet()) {
			boolean kept = key.equals("formatID") || key.equals("productType");
			assertEquals(key.toString(), kept, !t.get(key).equals(""));
		}
	}

	@Test
	public void layout61ReadsItsTlvRecords() {
		String pan = "4111XXXXXXXX1111";
		// TLV length 33 covers the three records: 2 + 16, 2 + 8 and 5 bytes.
		byte[] f = frame(2 + 2 + 16 + 2 + 8 + 5, 0x61, 33, 0xc1, 16);
		text(f, 4, pan);
		put(f, 20, 0xc2, 8);
		text(f, 22, "APPROVED");
		// The two-byte tag 5f 30 with length 2 holds 02 01, which comes back with all four digits
		// as 0201.
		put(f, 30, 0x5f, 0x30, 2, 0x02, 0x01);
		Hashtable t = terminal.decode(f);
		assertEquals("61", t.get("formatID"));
		assertEquals(pan, t.get("maskedPAN"));
		// The final message comes back as hex of its ASCII bytes, while the PAN comes back as
		// text.
		assertEquals("415050524f564544", t.get("finalMessage"));
		assertEquals("0201", t.get("serviceCode"));
		// A block with only the final message leaves the missing fields empty.
		t = terminal.decode(frame(2 + 2 + 8, 0x61, 10, 0xc2, 8));
		// TLV length 10 covered only the c2 record, whose eight zero bytes give sixteen zeros.
		assertEquals("", t.get("maskedPAN"));
		assertEquals("", t.get("serviceCode"));
		assertEquals(repeat("00", 8), t.get("finalMessage"));
	}

	@Test
	public void layout64() {
		// PAN bytes 60 11 00 00 04 give 601100XXXXXX0004, then expiry 30 01 at bytes 7 and 8.
		byte[] f = frame(127, 0x64, 16, 0x60, 0x11, 0x00, 0x00, 0x04, 0x30, 0x01);
		fill(f, 9, 8, 0x12);
		fill(f, 17, 16, 0x34);
		// Track lengths 37 and 0 sit at bytes 33 and 34; encTrack3 is still expected as the 56
		// bytes from 59.
		put(f, 33, 37, 0);
		fill(f, 35, 24, 0x56);
		fill(f, 59, 56, 0x78);
		// Service-code bytes 22 10 give their first three digits, 221.
		put(f, 115, 0x22, 0x10);
		// Bytes 117 to 126 hold the full PAN in BCD, 16 digits followed by two 0xff bytes that do
		// not show in the result.
		put(f, 117, 0x60, 0x11, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04, 0xff, 0xff);
		Hashtable t = terminal.decode(f);
		assertEquals("64", t.get("formatID"));
		assertEquals("601100XXXXXX0004", t.get("maskedPAN"));
		assertEquals("3001", t.get("expiryDate"));
		assertEquals(repeat("12", 8), t.get("randomNumber"));
		assertEquals(repeat("34", 16), t.get("ksn"));
		assertEquals("37", t.get("track2Length"));
		assertEquals(repeat("56", 24), t.get("encTrack2"));
		assertEquals(repeat("78", 56), t.get("encTrack3"));
		assertEquals("221", t.get("serviceCode"));
		assertEquals("6011000000000004", t.get("PAN"));
	}

	@Test
	public void frameTooShortForItsLayoutGivesEmptyFields() {
		// For 0x61 the TLV length is 16.
		for (int format : new int[] { 0x16, 0x36, 0x46, 0x55, 0x60, 0x61, 0x64 }) {
			// Each frame is eight bytes: the format, 16, then six zeros. For 0x61, those six bytes
			// cannot hold the 16 that the TLV length asks for.
			Hashtable t = terminal.decode(frame(8, format, 16));
			// Whatever keys a layout returns, each value must be empty; the errors list is not
			// checked here.
			for (Object value : t.values()) {
				assertEquals("", value);
			}
		}
	}
}
