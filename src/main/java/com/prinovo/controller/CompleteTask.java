package com.prinovo.controller;

/** Calls the listener's onComplete: the operation is complete. */
final class CompleteTask implements Runnable {

  @Override
  public void run() {
    PrinoVoController.listener.onComplete();
  }
}
