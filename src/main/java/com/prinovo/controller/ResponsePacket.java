package com.prinovo.controller;

/** The answer to a command, with a status that handleResponse reads. */
public class ResponsePacket extends Packet {

  public ResponsePacket(byte command, byte status) {
    this(command, status, new byte[0]);
  }

  ResponsePacket(byte command, byte status, byte[] data) {
    super(command, status, data);
  }
}
