package com.prinovo.controller;

/** Calls the listener's onReadyForInput: the reader is ready for input. */
final class ReadyForInputTask implements Runnable {

  @Override
  public void run() {
    PrinoVoController.listener.onReadyForInput();
  }
}
