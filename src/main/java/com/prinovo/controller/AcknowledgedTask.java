package com.prinovo.controller;

/** Calls the listener's onAcknowledged: the reader acknowledged the request. */
final class AcknowledgedTask implements Runnable {

  @Override
  public void run() {
    PrinoVoController.listener.onAcknowledged();
  }
}
