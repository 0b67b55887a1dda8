package com.prinovo.controller;

/** Calls the listener's onAckReceived: the reader acknowledged a packet. */
final class AckReceivedTask implements Runnable {

  @Override
  public void run() {
    PrinoVoController.listener.onAckReceived();
  }
}
