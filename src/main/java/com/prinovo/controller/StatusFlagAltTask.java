package com.prinovo.controller;

/** Calls the listener's onStatusFlagAlternate: the alternate status flag with its message. */
final class StatusFlagAltTask implements Runnable {
  private final boolean flag;
  private final String message;

  StatusFlagAltTask(boolean flag, String message) {
    this.flag = flag;
    this.message = message;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onStatusFlagAlternate(flag, message);
  }
}
