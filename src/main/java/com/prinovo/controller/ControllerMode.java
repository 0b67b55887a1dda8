package com.prinovo.controller;

/** The link the controller talks to the reader over. NONE until a link is started. */
public enum ControllerMode {
  NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL
}
