package com.prinovo.controller;

/** Calls the listener's onParameter: a parameter code. */
final class ParamTask implements Runnable {
  private final ParamCode paramCode;

  ParamTask(ParamCode paramCode) {
    this.paramCode = paramCode;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onParameter(paramCode);
  }
}
