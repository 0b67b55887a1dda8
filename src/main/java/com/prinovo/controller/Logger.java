package com.prinovo.controller;

import android.util.Log;

/** Debug log of the reports that carry the reader's data. It writes only when debug is loggable. */
final class Logger {
  private static final String TAG = "PrinoVoController";
  private static boolean enabled;

  private Logger() {
  }

  /** Reads once, when the controller is made, whether the debug level is on for the tag. */
  static void init() {
    enabled = Log.isLoggable(TAG, Log.DEBUG);
  }

  /** Notes that a report with the reader's data was posted; the data itself is not logged. */
  static void log() {
    if (enabled) {
      Log.d(TAG, "report posted");
    }
  }
}
