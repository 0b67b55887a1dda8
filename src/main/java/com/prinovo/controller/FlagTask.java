package com.prinovo.controller;

/** Calls the listener's onFlag: a flag. */
final class FlagTask implements Runnable {
  private final boolean flag;

  FlagTask(boolean flag) {
    this.flag = flag;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onFlag(flag);
  }
}
