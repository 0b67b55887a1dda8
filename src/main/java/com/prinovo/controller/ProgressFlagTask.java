package com.prinovo.controller;

/** Calls the listener's onProgressFlag: a progress bar with a flag. */
final class ProgressFlagTask implements Runnable {
  private final int bar;
  private final boolean flag;

  ProgressFlagTask(int bar, boolean flag) {
    this.bar = bar;
    this.flag = flag;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onProgressFlag(bar, flag);
  }
}
