package com.prinovo.controller;

/**
 * The audio-jack link's members that the controller's AUDIO branches call. No public call of
 * this library enters ControllerMode.AUDIO, so no audio link is ever open: nothing is sent, and
 * no command waits for a reply.
 */
final class AudioLink {

  private AudioLink() {
  }

  static boolean send(Packet packet) {
    return false;
  }

  static int getPendingCommand() {
    return PacketTracker.NONE;
  }

  static void onAck() {
  }

  static void onResponse(ResponsePacket responsePacket) {
  }

  static void reset() {
  }
}
