package com.prinovo.controller;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A packet between the controller and the reader, in either direction. On the wire it is one
 * kind byte ('C' for a command, 'R' for a response), the command, the status, the data length as
 * two bytes high byte first, then the data.
 */
public abstract class Packet {
  private static final byte COMMAND_KIND = 'C';
  private static final byte RESPONSE_KIND = 'R';
  private static final int HEADER_LENGTH = 5;

  private final byte command;
  private final byte status;
  private final byte[] data;

  Packet(byte command, byte status, byte[] data) {
    this.command = command;
    this.status = status;
    this.data = data;
  }

  public final byte getCommand() {
    return command;
  }

  public final byte getStatus() {
    return status;
  }

  public final byte[] getData() {
    return data.clone();
  }

  /** The packet as it goes on the wire. */
  public final byte[] toBytes() {
    byte[] bytes = new byte[HEADER_LENGTH + data.length];
    bytes[0] = this instanceof CommandPacket ? COMMAND_KIND : RESPONSE_KIND;
    bytes[1] = command;
    bytes[2] = status;
    bytes[3] = (byte) (data.length >> 8);
    bytes[4] = (byte) data.length;
    System.arraycopy(data, 0, bytes, HEADER_LENGTH, data.length);
    return bytes;
  }

  /**
   * Reads the next whole packet from the stream, blocking until it has arrived.
   *
   * @throws java.io.EOFException when the stream ends first.
   * @throws IOException when the stream fails or the kind byte is neither 'C' nor 'R'.
   */
  public static Packet read(InputStream in) throws IOException {
    DataInputStream stream = new DataInputStream(in);
    byte[] header = new byte[HEADER_LENGTH];
    stream.readFully(header);
    byte[] data = new byte[((header[3] & 0xff) << 8) | (header[4] & 0xff)];
    stream.readFully(data);
    if (header[0] == COMMAND_KIND) {
      return new CommandPacket(header[1], header[2], data);
    } else if (header[0] == RESPONSE_KIND) {
      return new ResponsePacket(header[1], header[2], data);
    }
    throw new IOException("Not a packet: kind " + header[0]);
  }
}
