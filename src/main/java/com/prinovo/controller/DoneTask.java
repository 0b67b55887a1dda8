package com.prinovo.controller;

/** Calls the listener's onDone: the reader is done. */
final class DoneTask implements Runnable {

  @Override
  public void run() {
    PrinoVoController.listener.onDone();
  }
}
