package com.prinovo.controller;

/** Calls the listener's onStateReset: the controller's state was reset. */
final class StateResetTask implements Runnable {

  @Override
  public void run() {
    PrinoVoController.listener.onStateReset();
  }
}
