package com.prinovo.controller;

/** Calls the listener's onStatusFlag: a status flag with its message. */
final class StatusFlagTask implements Runnable {
  private final boolean flag;
  private final String message;

  StatusFlagTask(boolean flag, String message) {
    this.flag = flag;
    this.message = message;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onStatusFlag(flag, message);
  }
}
