package com.prinovo.controller;

/**
 * A command that starts an exchange: the controller's request to the reader, or a request that
 * the reader starts, such as its request for the amount.
 */
public class CommandPacket extends Packet {

  public CommandPacket(byte command, byte[] data) {
    this(command, (byte) 0x00, data);
  }

  /** The status is non-zero when the reader repeats its last command. */
  CommandPacket(byte command, byte status, byte[] data) {
    super(command, status, data);
  }
}
