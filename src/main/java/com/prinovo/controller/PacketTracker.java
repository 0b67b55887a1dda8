package com.prinovo.controller;

/**
 * Remembers the last command that the reader started in the current exchange, so that
 * transmitPacket can tell a new command from a repeated one.
 */
final class PacketTracker {
  /** No command tracked; equal to no byte. */
  static final int NONE = Integer.MIN_VALUE;

  private int lastCommand = NONE;

  /** One tracker serves the one controller. */
  PacketTracker(PrinoVoController controller) {
  }

  /** Starts a fresh exchange: the reader's next command counts as new. */
  synchronized void reset() {
    lastCommand = NONE;
  }

  synchronized int getLastCommand() {
    return lastCommand;
  }

  synchronized void track(CommandPacket commandPacket) {
    lastCommand = commandPacket.getCommand();
  }
}
