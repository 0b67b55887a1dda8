package com.prinovo.controller;

/** Calls the listener's onStep: the reader moved on a step. */
final class StepTask implements Runnable {

  @Override
  public void run() {
    PrinoVoController.listener.onStep();
  }
}
