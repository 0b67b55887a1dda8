package com.prinovo.controller;

/** Hex conversion for the controller's amount, currency and data fields. */
final class HexUtil {
  /** The controller that set up the helpers. */
  static PrinoVoController controller;

  private HexUtil() {
  }

  /**
   * Turns each two hex digits into one byte, so "0840" gives 0x08, 0x40.
   *
   * @throws IllegalArgumentException on an odd length or a character that is not a hex digit.
   */
  static byte[] hexToBytes(String hex) {
    if (hex.length() % 2 != 0) {
      throw new IllegalArgumentException("Odd number of hex digits: " + hex);
    }
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) ((digit(hex.charAt(2 * i)) << 4) | digit(hex.charAt(2 * i + 1)));
    }
    return bytes;
  }

  private static int digit(char c) {
    int value = Character.digit(c, 16);
    if (value < 0) {
      throw new IllegalArgumentException("Not a hex digit: " + c);
    }
    return value;
  }
}
