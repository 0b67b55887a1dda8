package com.prinovo.controller;

/** Calls the listener's onEnabled: an enabled state. */
final class EnabledTask implements Runnable {
  private final boolean isEnabled;

  EnabledTask(boolean isEnabled) {
    this.isEnabled = isEnabled;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onEnabled(isEnabled);
  }
}
