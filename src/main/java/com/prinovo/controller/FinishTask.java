package com.prinovo.controller;

/** Calls the listener's onFinish: the reader finished. */
final class FinishTask implements Runnable {

  @Override
  public void run() {
    PrinoVoController.listener.onFinish();
  }
}
