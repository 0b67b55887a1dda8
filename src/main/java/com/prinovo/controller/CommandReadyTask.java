package com.prinovo.controller;

/** Calls the listener's onCommandReady: the reader is ready for the next command. */
final class CommandReadyTask implements Runnable {

  @Override
  public void run() {
    PrinoVoController.listener.onCommandReady();
  }
}
