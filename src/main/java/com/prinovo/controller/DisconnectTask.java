package com.prinovo.controller;

/** Calls the listener's onDisconnected: the link to the reader closed. */
final class DisconnectTask implements Runnable {

  /** The controller that closed the link; its static listener is the one told. */
  DisconnectTask(PrinoVoController controller) {
  }

  @Override
  public void run() {
    PrinoVoController.listener.onDisconnected();
  }
}
