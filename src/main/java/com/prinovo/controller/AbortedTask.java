package com.prinovo.controller;

/** Calls the listener's onAborted: the reader aborted the operation. */
final class AbortedTask implements Runnable {

  @Override
  public void run() {
    PrinoVoController.listener.onAborted();
  }
}
