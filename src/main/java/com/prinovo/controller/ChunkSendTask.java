package com.prinovo.controller;

/**
 * Sends one chunk of sendEncryptedData's data as a command packet. It runs on a thread of its
 * own; the link's onAck moves on to the next chunk once the reader acknowledges this one.
 */
final class ChunkSendTask implements Runnable {
  /** Command of a packet that carries one chunk of encrypted data. */
  static final byte COMMAND = 0x4a;

  private final PrinoVoController controller;
  private final byte[] chunk;

  /** maxLen is the link's chunk size; size, the length of this chunk. */
  ChunkSendTask(PrinoVoController controller, int maxLen, byte[] chunk, int size) {
    this.controller = controller;
    this.chunk = chunk;
  }

  @Override
  public void run() {
    if (!controller.sendPacket(new CommandPacket(COMMAND, chunk))) {
      controller.notifyError(ErrorCode.DEVICE_BUSY);
    }
  }
}
