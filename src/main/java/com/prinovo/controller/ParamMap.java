package com.prinovo.controller;

import java.util.Hashtable;

/** Codes that the amount record carries. */
final class ParamMap {
  /** Each CurrencyCharacter to its code bytes: its ASCII letter. */
  static final Hashtable currencyCharacterCodes = new Hashtable();

  static {
    for (CurrencyCharacter character : CurrencyCharacter.values()) {
      currencyCharacterCodes.put(character, new byte[] { (byte) character.name().charAt(0) });
    }
  }

  private ParamMap() {
  }
}
