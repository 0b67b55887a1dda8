package com.prinovo.reader;

/** How the reader session waits for a card. */
public enum CheckCardMode {
  SWIPE_OR_INSERT
}
